/*
 * Assigns a service the uuid pairingId-aid-its instance id and each of its characteristics
 * pairingId-aid-their instance id, keeping any uuid already set.
 */
package me.jalnerel.jalnerel.models.helpers;

import me.jalnerel.jalnerel.models.Characteristic;
import me.jalnerel.jalnerel.models.Service;

public class ServiceHelper {

    public static String TAG = "ServiceHelper";

    public static void initializeUuid(Service service, String paringId, long aid) {
        if (service.getUuid() == null) {
            service.setUuid(paringId + "-" + aid  + "-" + service.getAccessoryServerInstanceId());
        }
    }

    public static void initializeUuids(Service service, String paringId, long aid) {
        initializeUuid(service, paringId, aid);
        // A null characteristic list leaves only the service's own uuid assigned.
        if (service.getCharacteristics() != null) {
            for (Characteristic characteristic : service.getCharacteristics()) {
                CharacteristicHelper.initializeUuid(characteristic, paringId, aid);
            }
        }
    }
}
