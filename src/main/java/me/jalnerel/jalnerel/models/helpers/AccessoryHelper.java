/*
 * Gives an accessory a uuid of its pairing id and server instance id joined by a hyphen, then
 * passes the pairing id and the raw instance id down to its services and their characteristics.
 */
package me.jalnerel.jalnerel.models.helpers;

import me.jalnerel.jalnerel.models.Accessory;
import me.jalnerel.jalnerel.models.Service;

public class AccessoryHelper {

    public static String TAG = "AccessoryDAO";

    public static void initializeUuid(Accessory accessory) {
        if (accessory.getUuid() == null) {
            // Instance 0 maps to 1, so pairing "AB" gives "AB-1" and instance 3 gives "AB-3"; a
            // uuid already set is kept.
            if (accessory.getAccessoryServerInstanceId() == 0) {
                accessory.setUuid(accessory.getAccessoryPairingId() + "-" + 1);
            } else {
                accessory.setUuid(accessory.getAccessoryPairingId() + "-" + accessory.getAccessoryServerInstanceId());
            }
        }
    }

    public static void initializeUuids(Accessory accessory) {
        initializeUuid(accessory);
        if (accessory.getServices() != null) {
            for (Service service : accessory.getServices()) {
                ServiceHelper.initializeUuids(service, accessory.getAccessoryPairingId(), accessory.getAccessoryServerInstanceId());
            }
        }
    }

}
