/*
 * Keeps characteristic uuids and values in Realm-backed models. A uuid takes the form
 * pairingId-aid-iid, which is both the lookup key and, through its first two parts, a route to the
 * parent accessory. Values come either already typed from an outgoing put request or as text from
 * a response, parsed by the characteristic's format.
 */
package me.jalnerel.jalnerel.models.helpers;

import android.util.Base64;
import android.util.Log;

import io.realm.Realm;

import java.nio.charset.StandardCharsets;

import me.jalnerel.jalnerel.homekitclient.networking.request_models.CharacteristicsPutRequest;
import me.jalnerel.jalnerel.homekitclient.networking.response_models.CharacteristicsPutResponse;
import me.jalnerel.jalnerel.models.Accessory;
import me.jalnerel.jalnerel.models.Characteristic;

public class CharacteristicHelper {

    public static String TAG = "CharacteristicHelper";

    public static void initializeUuid(Characteristic characteristic, String paringId, long aid) {
        if (characteristic.getUuid() == null) {
            characteristic.setUuid(paringId + "-" + aid + "-" + characteristic.getCharacteristicInstanceId());
        }
    }

    public static void copyToExistingCharacteristic(CharacteristicsPutRequest.CharacteristicRequest from, Characteristic to) {
        // A deleted or otherwise invalid Realm object is skipped rather than written.
        if (!to.isValid()) {
            return;
        }
        // Integer widths such as "uint8" all match "int" and share the long field; an unrecognised
        // format copies nothing.
        if (to.getFormat().equals("bool")) {
            to.setBooleanValue(from.isBooleanValue());
        } else if (to.getFormat().equals("string")) {
            to.setStringValue(from.getStringValue());
        } else if (to.getFormat().contains("int")) {
            to.setLongValue(from.getLongValue());
        } else if (to.getFormat().contains("float")) {
            to.setFloatValue(from.getFloatValue());
        } else if (to.getFormat().equals("data") || to.getFormat().equals("tlv8")) {
            to.setByteArrayValue(from.getByteArrayValue());
        }
    }

    public static void copyToExistingCharacteristic(CharacteristicsPutResponse.CharacteristicResponse from, Characteristic to) {
        try {
            // "0" ends as false and "1" as true; other text goes through Boolean.valueOf, so
            // "true" gives true and any other text false.
            if (to.getFormat().equals("bool")) {
                if (from.getValue().equals("0"))
                    to.setBooleanValue(false);
                if (from.getValue().equals("1"))
                    to.setBooleanValue(true);
                else
                    to.setBooleanValue(Boolean.valueOf(from.getValue()));
            } else if (to.getFormat().equals("string")) {
                to.setStringValue(from.getValue());
                to.setByteArrayValue(from.getValue().getBytes(StandardCharsets.UTF_8));
            } else if (to.getFormat().contains("int")) {
                to.setLongValue(Long.valueOf(from.getValue()));
            } else if (to.getFormat().contains("float")) {
                to.setFloatValue(Float.valueOf(from.getValue()));
            } else if (to.getFormat().equals("data") || to.getFormat().equals("tlv8")) {
                // Binary formats arrive Base64-encoded; a decode failure throws before either
                // field is set and is caught below.
                to.setByteArrayValue(Base64.decode(from.getValue(), Base64.DEFAULT));
                to.setStringValue(from.getValue());
            }
        } catch (Exception e) {
            Log.e(TAG, "Error processing characteristic value: ", e);
        }
    }

    public static Characteristic findCharacteristicByInstanceIds(long aid, long iid, String pairingId, Realm realm) {
        // Rebuilds the key in the same form as initializeUuid, so aid 2 and iid 10 under pairing
        // "P" look for "P-2-10"; findFirst gives null on no match.
        return realm.where(Characteristic.class).findAll().where().equalTo("uuid", pairingId + "-" + aid + "-" + iid).findFirst();
    }

    public static Accessory getAccessoryForCharacteristic(Realm realm, Characteristic characteristic) {
        Accessory accessory = null;
        if (characteristic != null) {
            accessory = characteristic.getAccessory();
            if (accessory == null) {
                // Falls back to the uuid: "P-2-10" yields accessory uuid "P-2", and only
                // accessories not marked deleted match.
                String[] ids = characteristic.getUuid().split("-");
                if (ids.length > 1) {
                    accessory = realm.where(Accessory.class).equalTo("uuid", ids[0] + "-" + ids[1]).equalTo("deleted", false).findFirst();
                }
            }
        }
        return accessory;
    }

    public static Accessory getAccessoryCopyForCharacteristic(Characteristic characteristic) {
        Accessory accessory = null;
        // The Realm closes when this block ends, so a managed result is copied out to stay
        // readable afterwards; an unmanaged one is returned as is.
        try (Realm realm = Realm.getDefaultInstance()) {
            if ((accessory = getAccessoryForCharacteristic(realm, characteristic)) != null && accessory.isManaged()) {
                accessory = realm.copyFromRealm(accessory);
            }
        }
        return accessory;
    }
}
