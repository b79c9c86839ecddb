/*
 * Writes a single paired accessory's metadata into the Realm database from its scan result, making
 * sure the expected services and characteristics exist and filling in name, firmware, hardware and
 * model strings. syncAccessories runs the work on a new thread and reports through a callback,
 * while syncAccessoriesSynchronous opens Realm, calls syncAccessory inside one transaction and
 * returns a detached copy. The find-or-create helpers reuse any existing service or characteristic
 * of the same type, so repeated syncs update records instead of duplicating them.
 */
package me.jalnerel.jalnerel.homekitclient.networking.light_talk;

import io.realm.Realm;
import io.realm.RealmList;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.List;

import me.jalnerel.jalnerel.JalnerelLog;
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryMetaDataSync;
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryMetaDataSyncCallback;
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryScanResult;
import me.jalnerel.jalnerel.homekitclient.networking.thread.ThreadScanResult;
import me.jalnerel.jalnerel.models.Accessory;
import me.jalnerel.jalnerel.models.Characteristic;
import me.jalnerel.jalnerel.models.CharacteristicFormat;
import me.jalnerel.jalnerel.models.Service;
import me.jalnerel.jalnerel.models.helpers.CharacteristicHelper;
import me.jalnerel.jalnerel.models.helpers.ServiceHelper;

public class LightTalkMetaDataSync extends AccessoryMetaDataSync {

    /**
     * Range bounds written onto the hue, saturation and colour-temperature characteristics on
     * every sync, even when those characteristics already existed.
     */
    private static final long MaximumHueValue = 100L;
    private static final long MaximumSaturationValue = 100L;
    private static final long MaximumTemperatureValue = 6500L;
    private static final long MinimumHueValue = 0L;
    private static final long MinimumSaturationValue = 0L;
    private static final long MinimumTemperatureValue = 1200L;
    private static final String Tag = "BluetoothMetaDataSync";

    /**
     * Source of the pairing id used to look up the stored accessory and of every value written
     * during the sync.
     */
    private AccessoryScanResult accessoryScanResult;

    public LightTalkMetaDataSync(AccessoryScanResult accessoryScanResult) {
        this.accessoryScanResult = accessoryScanResult;
    }

    /**
     * Any exception, including one thrown by onSynced itself, ends in onSyncFailure with a new
     * exception, so the original cause is only logged, not passed to the callback.
     */
    @Override
    public void syncAccessories(final AccessoryMetaDataSyncCallback accessoryMetaDataSyncCallback) {
        new Thread() {
            @Override
            public void run() {
                try {
                    List<Accessory> accessories = syncAccessoriesSynchronous();
                    accessoryMetaDataSyncCallback.onSynced(accessories);
                } catch (Exception e) {
                    JalnerelLog.e(Tag, "Error syncing accessories: " + e.getMessage());
                    e.printStackTrace();

                    accessoryMetaDataSyncCallback.onSyncFailure(new BluetoothMetaDataSyncException());
                }
            }
        }.start();
    }

    /**
     * If the accessory is missing, AccessoryNotFoundException is raised but caught below and
     * rethrown as a plain BluetoothMetaDataSyncException, so callers never see the more specific
     * type.
     */
    public List<Accessory> syncAccessoriesSynchronous() throws BluetoothMetaDataSyncException {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();

            Accessory accessory = syncAccessory(realm);
            if (accessory == null)
                throw new AccessoryNotFoundException();

            // copyFromRealm gives an unmanaged copy, which stays readable after the Realm is
            // closed in the finally block.
            return Collections.singletonList(realm.copyFromRealm(accessory));
        } catch (Exception e) {
            // Cancels a transaction left open by syncAccessory when a step fails partway, so no
            // partial metadata is committed.
            if (realm != null && realm.isInTransaction())
                realm.cancelTransaction();
            JalnerelLog.e(Tag, "Error syncing accessories: " + e.getMessage());
            e.printStackTrace();

            throw new BluetoothMetaDataSyncException();
        } finally {
            if (realm != null)
                realm.close();
        }
    }

    /**
     * Only a paired, non-deleted accessory with the scan result's pairing id is matched; when none
     * exists nothing is written and null is returned. All find-or-create helpers below rely on the
     * transaction opened here, since they add managed objects to Realm.
     */
    private Accessory syncAccessory(Realm realm) {
        Accessory accessory = realm.where(Accessory.class)
                .equalTo("accessoryPairingId", accessoryScanResult.accessoryPairingId())
                .equalTo("deleted", false)
                .equalTo("isPaired", true)
                .findFirst();

        if (accessory != null) {
            realm.beginTransaction();

            // Only the three listed accessory types get the dashboard, reachability and
            // light-control characteristics; other types still get the information, firmware and
            // thread transport services.
            if ((accessoryScanResult.accessoryType() == Accessory.TYPE.LIGHT_STRIPS) || (accessoryScanResult.accessoryType() == Accessory.TYPE.A19) || (accessoryScanResult.accessoryType() == Accessory.TYPE.SECRETLABS_LIGHT_STRIPS))
                syncEssentialsAccessory(accessory, realm);

            syncAccessoryInfoServiceCharacteristics(accessory, realm);
            syncFirmwareUpdateCharacteristics(accessory, realm);
            syncAccessoryThreadTransportCharacteristics(accessory, realm);

            realm.copyToRealmOrUpdate(accessory);
            realm.commitTransaction();
        }

        return accessory;
    }

    /**
     * Ensures the service and its two characteristics exist without setting any values.
     */
    private void syncAccessoryThreadTransportCharacteristics(Accessory accessory, Realm realm) {
        Service service = findOrCreateService(accessory, "00000701-0000-1000-8000-0026BB765291", realm);

        findOrCreateCharacteristic(accessory, service, "00000704-0000-1000-8000-0026BB765291", CharacteristicFormat.TLV8.getFormat(), realm);

        findOrCreateCharacteristic(accessory, service, "00000703-0000-1000-8000-0026BB765291", CharacteristicFormat.UINT16.getFormat(), realm);
    }

    private void syncAccessoryInfoServiceCharacteristics(Accessory accessory, Realm realm) {
        Service service = findOrCreateService(accessory, "3E", realm);

        // Name, firmware and model values are overwritten from the scan result on every sync; a
        // null firmware version stores null.
        findOrCreateCharacteristic(accessory, service, "23", CharacteristicFormat.STRING.getFormat(), realm).setStringValue(accessoryScanResult.name());
        findOrCreateCharacteristic(accessory, service, "52", CharacteristicFormat.STRING.getFormat(), realm).setStringValue(accessoryScanResult.formattedFirmwareVersionString());
        Characteristic hardwareVCharacteristic = findOrCreateCharacteristic(accessory, service, "53", CharacteristicFormat.STRING.getFormat(), realm);
        // The exact-class check means only scan results whose class is precisely ThreadScanResult
        // keep the previous hardware value; every other class, subclasses included, has it
        // overwritten.
        if (accessoryScanResult.getClass() != ThreadScanResult.class) {
            hardwareVCharacteristic.setStringValue(accessoryScanResult.formattedHardwareVersionString());
        }
        findOrCreateCharacteristic(accessory, service, "21", CharacteristicFormat.STRING.getFormat(), realm).setStringValue(accessoryScanResult.modelName());
        // Created if missing but given no value.
        findOrCreateCharacteristic(accessory, service, "30", CharacteristicFormat.STRING.getFormat(), realm);
    }

    /**
     * Creates the firmware-update service and its four characteristics if missing, with no values
     * set.
     */
    private void syncFirmwareUpdateCharacteristics(Accessory accessory, Realm realm) {
        Service service = findOrCreateService(accessory, "A18E1901-CFA1-4D37-A10F-0071CEEEEEBD", realm);

        findOrCreateCharacteristic(accessory, service, "A18E1904-CFA1-4D37-A10F-0071CEEEEEBD", CharacteristicFormat.STRING.getFormat(), realm);
        findOrCreateCharacteristic(accessory, service, "A18E1905-CFA1-4D37-A10F-0071CEEEEEBD", CharacteristicFormat.STRING.getFormat(), realm);
        findOrCreateCharacteristic(accessory, service, "A18E1902-CFA1-4D37-A10F-0071CEEEEEBD", CharacteristicFormat.BOOL.getFormat(), realm);
        findOrCreateCharacteristic(accessory, service, "DE9F423B-3071-46E4-9850-5CF98668CFB7", CharacteristicFormat.INT.getFormat(), realm);
    }

    private void syncEssentialsAccessory(Accessory accessory, Realm realm) {
        // Every sync marks the accessory visible on the dashboard and reachable, overriding any
        // stored false values.
        accessory.setShowOnDashboard(true);
        accessory.setReachable(true);

        Service accessoryInformationService = findOrCreateService(accessory, "43", realm);
        Service profState = findOrCreateService(accessory, "A18E6901-CFA1-4D37-A10F-0071CEEEEEBD", realm);

        findOrCreateCharacteristic(accessory, accessoryInformationService, "25", CharacteristicFormat.BOOL.getFormat(), realm);
        findOrCreateCharacteristic(accessory, accessoryInformationService, "8", CharacteristicFormat.UINT16.getFormat(), realm);
        // The min and max are reapplied each time, so changing the constants above updates
        // accessories that already have these characteristics.
        Characteristic hueChar = findOrCreateCharacteristic(accessory, accessoryInformationService, "13", CharacteristicFormat.UINT16.getFormat(), realm);
        hueChar.setLongMinValue(MinimumHueValue);
        hueChar.setLongMaxValue(MaximumHueValue);
        Characteristic satChar = findOrCreateCharacteristic(accessory, accessoryInformationService, "2F", CharacteristicFormat.UINT16.getFormat(), realm);
        satChar.setLongMinValue(MinimumSaturationValue);
        satChar.setLongMaxValue(MaximumSaturationValue);
        Characteristic colorTemp = findOrCreateCharacteristic(accessory, accessoryInformationService, "A18E5901-CFA1-4D37-A10F-0071CEEEEEBD", CharacteristicFormat.UINT16.getFormat(), realm);
        colorTemp.setLongMinValue(MinimumTemperatureValue);
        colorTemp.setLongMaxValue(MaximumTemperatureValue);
        findOrCreateCharacteristic(accessory, accessoryInformationService, "100", CharacteristicFormat.BOOL.getFormat(), realm);
        findOrCreateCharacteristic(accessory, accessoryInformationService, "101", CharacteristicFormat.TLV8.getFormat(), realm);
        findOrCreateCharacteristic(accessory, accessoryInformationService, "103", CharacteristicFormat.DATA.getFormat(), realm);
        findOrCreateCharacteristic(accessory, accessoryInformationService, "102", CharacteristicFormat.DATA.getFormat(), realm);

        findOrCreateCharacteristic(accessory, accessoryInformationService, "143", CharacteristicFormat.DATA.getFormat(), realm);
        findOrCreateCharacteristic(accessory, accessoryInformationService, "A28E1902-CFA1-4D37-A10F-0071CEEEEEBD", CharacteristicFormat.DATA.getFormat(), realm);
        // This characteristic goes on the second service found or created above, unlike all the
        // others in this method.
        findOrCreateCharacteristic(accessory, profState, "A18E6902-CFA1-4D37-A10F-0071CEEEEEBD", CharacteristicFormat.STRING.getFormat(), realm);
        findOrCreateCharacteristic(accessory, accessoryInformationService, "00", CharacteristicFormat.BOOL.getFormat(), realm);
    }

    /**
     * Returns the first service whose type matches; a missing service list is replaced with an
     * empty RealmList so the new service can be appended.
     */
    private Service findOrCreateService(Accessory accessory, String serviceType, Realm realm) {
        Service service = null;

        // Find service
        if (accessory.getServices() != null) {
            for (Service s : accessory.getServices()) {
                if (s.getType() != null && s.getType().equals(serviceType)) {
                    service = s;
                    break;
                }
            }
        } else {
            accessory.setServices(new RealmList<Service>());
        }

        if (service == null) {
            // Create new service
            Service newService = new Service();
            // A random instance id is drawn for each new service and passed with the accessory's
            // ids to ServiceHelper to build its UUID.
            newService.setAccessoryServerInstanceId(new SecureRandom().nextLong());
            ServiceHelper.initializeUuid(newService, accessory.getAccessoryPairingId(), accessory.getAccessoryServerInstanceId());
            newService.setType(serviceType);
            // The managed object returned by copyToRealmOrUpdate, not the unmanaged one, is added
            // to the accessory's list.
            service = realm.copyToRealmOrUpdate(newService);
            accessory.getServices().add(service);
        }

        return service;
    }

    /**
     * Returns the first characteristic of the given type or null; as a side effect it gives the
     * service an empty list when it had none, which findOrCreateCharacteristic needs before adding
     * to it.
     */
    private Characteristic findCharacteristic(Service service, String characteristicType) {
        Characteristic characteristic = null;
        if (service.getCharacteristics() != null) {
            for (Characteristic c : service.getCharacteristics()) {
                if (c.getType() != null && c.getType().equals(characteristicType)) {
                    characteristic = c;
                    break;
                }
            }
        } else {
            service.setCharacteristics(new RealmList<Characteristic>());
        }

        return characteristic;
    }

    /**
     * An existing characteristic is returned unchanged, so the format argument only applies when
     * one is created; a type stored earlier with another format keeps the old format.
     */
    private Characteristic findOrCreateCharacteristic(Accessory accessory, Service service, String characteristicType, String format, Realm realm) {
        // Find characteristic
        Characteristic characteristic = findCharacteristic(service, characteristicType);

        if (characteristic == null) {
            // Create new characteristic
            Characteristic newCharacteristic = new Characteristic();

            newCharacteristic.setCharacteristicInstanceId(new SecureRandom().nextLong());
            // The UUID is derived from the accessory pairing id and the owning service's instance
            // id, so each characteristic is tied to its service.
            CharacteristicHelper.initializeUuid(newCharacteristic, accessory.getAccessoryPairingId(), service.getAccessoryServerInstanceId());
            newCharacteristic.setType(characteristicType);
            newCharacteristic.setFormat(format);

            characteristic = realm.copyToRealmOrUpdate(newCharacteristic);

            service.getCharacteristics().add(characteristic);
        }

        return characteristic;
    }

    /**
     * Non-static inner classes, so instances need an enclosing LightTalkMetaDataSync and are only
     * created from within it.
     */
    public class BluetoothMetaDataSyncException extends Exception {
    }

    public class AccessoryNotFoundException extends BluetoothMetaDataSyncException {
    }
}
