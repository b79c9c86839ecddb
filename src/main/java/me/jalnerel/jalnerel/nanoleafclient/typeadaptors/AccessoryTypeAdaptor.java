/*
 * Converts Accessory models to and from a JSON object with Gson. The serializer builds the object
 * from the accessory, its home and its characteristics. When the accessory has no room, it queries
 * Realm for a room of its home. The deserializer reads the same keys back into a new, unmanaged
 * Accessory. Essentials devices are handled apart in both directions: they carry an "EUI", get a
 * device ID built from serial number and aid, and get no characteristic instance IDs. Both
 * converters are inner classes, so they are built through an AccessoryTypeAdaptor instance.
 */
package me.jalnerel.jalnerel.nanoleafclient.typeadaptors;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import io.realm.Realm;
import io.realm.RealmList;

import java.lang.reflect.Type;
import java.util.List;

import me.jalnerel.jalnerel.homekitclient.crypto.Helpers;
import me.jalnerel.jalnerel.models.Accessory;
import me.jalnerel.jalnerel.models.Characteristic;
import me.jalnerel.jalnerel.models.Room;
import me.jalnerel.jalnerel.models.dao.HomeDAO;
import me.jalnerel.jalnerel.nanoleafclient.JsonHelpers;

public class AccessoryTypeAdaptor {

    public static final String TAG = "AccessoryTypeAdaptor";

    public class AccessorySerializer implements JsonSerializer<Accessory> {
        @Override
        public JsonElement serialize(Accessory src, Type typeOfSrc, JsonSerializationContext context) {
            // This instance serves only the room fallback queries below and is closed when this
            // method exits.
            Realm mRealm = Realm.getDefaultInstance();
            try {
            JsonObject result = new JsonObject();

            // The accessory's name is written under "name", which the deserializer reads back with
            // setName.
            String hk_id = src.getName();
            result.addProperty("name", hk_id);

            String jalnerelId = Accessory.getJalnerelId(src);
            // A non-Essentials device sends its cloud device ID when it has no Jalnerel ID, and
            // its local device ID otherwise.
            if (! (src.isEssentialsModel() || src.isEssentials()) ) {
                if (jalnerelId.length() == 0) {
                    result.addProperty("deviceID", src.getCloudDeviceID());
                } else {
                    result.addProperty("deviceID", src.getDeviceID());
                }
            }
            else {
                // An Essentials device with serial "S1" and aid 2 sends "S1:2". Without a serial
                // number it falls back to the cloud device ID.
                if ( (src.getSerialNumber() != null) ) {
                    result.addProperty("deviceID", src.getSerialNumber() + ":" + src.getAccessoryServerInstanceId());
                }
                else {
                    result.addProperty("deviceID", src.getCloudDeviceID());
                }
                result.addProperty("EUI", src.getEssentialEui());
            }

            result.addProperty("aid", src.getAccessoryServerInstanceId());

            result.addProperty("cloudID", src.getCloudID());
            // Without a linked home, the home currently selected in the app supplies the cloud ID.
            if(src.getHome() != null) {
                result.addProperty("homeID", src.getHome().getCloudID());
            } else {
                result.addProperty("homeID", HomeDAO.currentHomeCloudID());
            }
            result.addProperty("localUuid",src.getUuid());
            result.addProperty("deleted", src.isDeleted());


            // Only a paired accessory's characteristic looked up with "3E" and "21" can supply the
            // model. Otherwise, or if that lookup finds nothing, the model stored while unpaired
            // is sent.
            if (src.isPaired()) {
                Characteristic model = src.getCharacteristic("3E", "21");
                if(model != null) {
                    result.addProperty("model", model.getStringValue());
                } else {
                    result.addProperty("model", src.getUnpairedModel());
                }
            } else {
                result.addProperty("model", src.getUnpairedModel());
            }

            /**
             * Retrieve the room ID on the accessory, preferring the home's unpaired room.
             */
            Room thisRoom = src.getRoom();
            // Each fallback runs only while no room is found, and each is looser than the one
            // before. First it looks for the home's non-deleted unpaired room, then any
            // non-deleted room, then any room at all. Without a home, no query runs.
            if(thisRoom == null && src.getHome() != null) {
                thisRoom = mRealm.where(Room.class).equalTo("home.uuid", src.getHome().getUuid()).equalTo("unpairedRoom", true).equalTo("deleted", false).findFirst();
            }

            if(thisRoom == null && src.getHome() != null) {
                thisRoom = mRealm.where(Room.class).equalTo("home.uuid", src.getHome().getUuid()).equalTo("deleted", false).findFirst();
            }

            if(thisRoom == null && src.getHome() != null) {
                thisRoom = mRealm.where(Room.class).equalTo("home.uuid", src.getHome().getUuid()).findFirst();
            }

            // If every lookup fails, "roomID" is left out of the JSON, not sent as null.
            if(thisRoom != null) {
                result.addProperty("roomID", thisRoom.getCloudID());
            } else {
                Log.e(TAG, "room is null for accessory: " + src);
            }



            /**
             * Get characteristic instance IDs
             */
            JsonObject iids = new JsonObject();
            // Essentials devices still send "iids", but as an empty object.
            if (! (src.isEssentialsModel() || src.isEssentials())) {
                addCharacteristicIid(iids, "power", src, "25");
                addCharacteristicIid(iids, "brightness", src, "8");
                addCharacteristicIid(iids, "select", src, "A18E6902-CFA1-4D37-A10F-0071CEEEEEBD");
                addCharacteristicIid(iids, "hue", src, "13");
                addCharacteristicIid(iids, "sat", src, "2F");
                // The temperature type comes from the accessory, so if it returns null or empty,
                // the helper logs and "cct" is left out.
                addCharacteristicIid(iids, "cct", src, src.getTemperatureCharacteristicIiD());
                addCharacteristicIid(iids, "layout", src, "A18E7903-CFA1-4D37-A10F-0071CEEEEEBD");
                addCharacteristicIid(iids, "rotation", src, "A18E7904-CFA1-4D37-A10F-0071CEEEEEBD");
                addCharacteristicIid(iids, "animationList", src, "A18E6905-CFA1-4D37-A10F-0071CEEEEEBD");
                addCharacteristicIid(iids, "animationWrite", src, "A18E6903-CFA1-4D37-A10F-0071CEEEEEBD");
                addCharacteristicIid(iids, "animationRead", src, "A18E6904-CFA1-4D37-A10F-0071CEEEEEBD");
            }
            result.add("iids", iids);


            // Converts the Date's milliseconds to whole seconds by integer division, so 5,999 ms
            // becomes 5.
            result.addProperty("updated_at", src.getUpdatedAt().getTime() / 1000);

            Characteristic serenityVersion = src.getCharacteristic("3E", "52");
            if(serenityVersion != null) {
                result.addProperty("software_version", serenityVersion.getStringValue());
            }
            Characteristic firmwareVersion = src.getCharacteristic("3E", "53");
            if(firmwareVersion != null) {
                result.addProperty("hardware_version", firmwareVersion.getStringValue());
            }

            if(src.getHomeSyncAuthenticationToken() != null) {
                // The token goes out as lowercase hex, and the deserializer turns the "auth_token"
                // string back into bytes.
                result.addProperty("auth_token", Helpers.bytesToHexString(src.getHomeSyncAuthenticationToken()).toLowerCase() );
            }

            return result;
            } finally {
                // The finally block closes the Realm instance even when building the JSON throws.
                mRealm.close();
            }
        }
        /**
         * Writes the instance ID of the first characteristic of the given type under jsonKey. With
         * an invalid argument it only logs and writes nothing. When no characteristic of that type
         * exists, it writes 0. When there are several, it uses the first and logs.
         */
        private void addCharacteristicIid(JsonObject json, String jsonKey, Accessory accessory, String characteristicType) {
            if (json == null || jsonKey == null || jsonKey.length() <= 0 || accessory == null || characteristicType == null || characteristicType.length() <= 0) {
                Log.e(TAG, "addCharacteristicIid null check failed jsonObject: " + json + ", " + "jsonKey: " + jsonKey + ", accessory: " + accessory + ", characteristicType: " + characteristicType);
                return;
            }

            List<Characteristic> characteristics = accessory.getCharacteristics(characteristicType);
            if ((characteristics == null) || (characteristics.size() <= 0)) {
                json.addProperty(jsonKey, 0);
                Log.e(TAG, "addCharacteristicIid characteristicType: " + characteristicType + " not found in accessory uuid: " + accessory.getUuid());
                return;
            }
            json.addProperty(jsonKey, characteristics.get(0).getCharacteristicInstanceId());
            if( characteristics.size() > 1) {
                Log.e(TAG, "addCharacteristicIid multiple characteristicType: " + characteristicType + " found in accessory uuid: " + accessory.getUuid());
            }
        }
    }

    /**
     * Builds a new Accessory from the JSON. "name" must be present, because it is read directly
     * and a missing key throws. Every other field goes through JsonHelpers and falls back to null
     * or the given default.
     */
    public class AccessoryDeserializer implements JsonDeserializer<Accessory> {
        @Override
        public Accessory deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            Accessory accessory = new Accessory();

            if (!json.isJsonObject())
                throw new JsonParseException("Root was not an object.");

            JsonObject jsonObject = json.getAsJsonObject();

            accessory.setName(jsonObject.get("name").getAsString());
            // A missing "aid" becomes 0, which the Essentials branch below treats as instance 1.
            accessory.setAccessoryServerInstanceId(JsonHelpers.GetJsonLong(jsonObject, "aid", 0L));

            accessory.setCloudID(JsonHelpers.GetJsonString(jsonObject, "cloudID"));
            accessory.setHomeCloudID(JsonHelpers.GetJsonString(jsonObject, "homeID"));
            accessory.setRoomCloudID(JsonHelpers.GetJsonString(jsonObject, "roomID"));
            // The uuid starts as the sent device ID. For an Essentials device with an "EUI", it is
            // replaced below.
            accessory.setUuid(JsonHelpers.GetJsonString(jsonObject, "deviceID"));
            accessory.setDeleted(JsonHelpers.GetJsonBoolean(jsonObject, "deleted", false), false);

            accessory.setHkId(JsonHelpers.GetJsonString(jsonObject, "hk_id"));
            accessory.setUnpairedModel(JsonHelpers.GetJsonString(jsonObject, "model"));
            // The unpaired model must be set first, because these checks may depend on it.
            if (accessory.isEssentialsModel() || accessory.isEssentials()) {
                accessory.setCloudEUI(JsonHelpers.GetJsonString(jsonObject, "EUI"));
                String eui = JsonHelpers.GetJsonString(jsonObject, "EUI");
                if (eui != null) {
                // The EUI is uppercased and becomes the pairing ID. For example, EUI "ab12" with
                // aid 0 gives uuid "AB12-1", and with aid 3 gives "AB12-3".
                accessory.setAccessoryPairingId(eui.toUpperCase());
                if (accessory.getAccessoryServerInstanceId() == 0) {
                    accessory.setUuid(accessory.getAccessoryPairingId() + "-1");
                }
                else {
                    accessory.setUuid(accessory.getAccessoryPairingId() + "-" + accessory.getAccessoryServerInstanceId());
                }
                }
            }
            // The raw "deviceID" is kept here even when the uuid has been rebuilt from the EUI.
            accessory.setCloudDeviceID(JsonHelpers.GetJsonString(jsonObject, "deviceID"));
            if (accessory.getUnpairedModel() != null) {
                if (accessory.getUnpairedModel().equals("NL29") || accessory.getUnpairedModel().equals("NL22")) {
                    accessory.setShowOnDashboard(true);
                }
            }

            // The list is created even without an "f1" key, so getF1() is never null after
            // deserializing.
            accessory.setF1(new RealmList<Integer>());
            JsonArray panelIds = jsonObject.getAsJsonArray("f1");
            if(panelIds != null) {
                for (JsonElement idElem : panelIds) {
                    // Each "f1" element must be a number readable as an int, or Gson throws.
                    accessory.getF1().add(idElem.getAsInt());
                }
            }
            accessory.setUpdatedAt(JsonHelpers.GetJsonDate(jsonObject, "updated_at"));

            String authToken = JsonHelpers.GetJsonString(jsonObject, "auth_token");
            if(authToken != null) {
                accessory.setHomeSyncAuthenticationToken(Helpers.hexStringToByteArray(authToken));
            }

            return accessory;
        }
    }

}
