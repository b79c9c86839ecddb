/*
 * Looks up Accessory and Characteristic records in the default Realm and returns either detached
 * copies or plain values (counts, flags, strings). Each method opens its own Realm instance inside
 * use, so the instance is closed when the method returns. For that reason any record that is
 * returned is first passed through copyFromRealm. The two firmware properties take their records
 * from HomeDAO rather than querying Realm themselves, and are scoped to the current home.
 */
package me.jalnerel.jalnerel.models.dao

import io.realm.Realm
import io.realm.RealmResults
import kotlin.jvm.JvmStatic
import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Characteristic

object AccessoryRealmFinder {

    /**
     * Returns "N/A" only when the current home has no light panels; panels reporting "N/A" are
     * skipped. If every panel reports "N/A", the result is Constants.MIN_DEFAULT_AURORA_FIRMWARE,
     * not "N/A".
     */
    val highestAuroraFirmware: String
        @JvmStatic
        get() {
            val realmLightPanels = HomeDAO.lightPanelsForCurrentHome()
            if (realmLightPanels.isEmpty()) {
                return "N/A"
            }
            var highestFirmwareVersion = Constants.MIN_DEFAULT_AURORA_FIRMWARE
            for (lightPanel in realmLightPanels) {
                // A version replaces the running maximum only when
                // Helpers.versionGreaterThanOrEqualTo accepts it against that maximum, so the loop
                // keeps the largest accepted version seen so far.
                if (lightPanel.getFirmwareVersion() == "N/A" || !Helpers.versionGreaterThanOrEqualTo(lightPanel.getFirmwareVersion(), highestFirmwareVersion)) {
                    continue
                }
                highestFirmwareVersion = lightPanel.getFirmwareVersion()
            }

            return highestFirmwareVersion
        }

    /**
     * Mirrors highestAuroraFirmware for Canvas tiles: "N/A" only when there are no tiles, and the
     * Canvas default constant when every tile reports "N/A".
     */
    val highestCanvasFirmware: String
        @JvmStatic
        get() {
            val realmTiles = HomeDAO.canvasForCurrentHome()
            if (realmTiles.isEmpty()) {
                return "N/A"
            }
            var highestFirmwareVersion = Constants.MIN_DEFAULT_CANVAS_FIRMWARE
            for (tile in realmTiles) {
                if (tile.getFirmwareVersion() == "N/A" || !Helpers.versionGreaterThanOrEqualTo(tile.getFirmwareVersion(), highestFirmwareVersion)) {
                    continue
                }
                highestFirmwareVersion = tile.getFirmwareVersion()
            }

            return highestFirmwareVersion
        }

    fun findUnpairedCopyFromCloudID(cloudID: String): Accessory? {
        val realm = Realm.getDefaultInstance()
        realm.use {
            val realmResults = realm
                .where(Accessory::class.java)
                .equalTo("isPaired", false)
                .equalTo("cloudDeviceID", cloudID)
                .findFirst()

            // The match must be copied before use closes the Realm, because a managed object
            // cannot be read after that.
            return if (realmResults == null) {
                null
            } else realm.copyFromRealm(realmResults)
        }
    }

    /**
     * Counts unpaired records whose deleted flag is false, after loading them with findAll.
     */
    fun numUnpairedDevices(): Int {
        val realm = Realm.getDefaultInstance()
        realm.use {
            val realmResults = realm
                .where(Accessory::class.java)
                .equalTo("deleted", false)
                .equalTo("isPaired", false)
                .findAll()

            return realmResults.size
        }
    }

    fun numDevices(): Int {
        val realm = Realm.getDefaultInstance()
        realm.use {
            // count() runs in the database and returns a Long, which is narrowed to Int here.
            return realm.where(Accessory::class.java).equalTo("deleted", false).count().toInt()
        }
    }

    fun deviceNameIsPaired(deviceName: String): Boolean {
        val realm = Realm.getDefaultInstance()
        realm.use {
            val realmResults = realm
                .where(Accessory::class.java)
                .equalTo("isPaired", true)
                .equalTo("deleted", false)
                .findAll()

            // A record without the characteristic yields null through the safe call, and null
            // never equals the non-null deviceName, so that record does not match. any stops at
            // the first match.
            return realmResults.any {
                it.getCharacteristic("3E", "23")?.stringValue == deviceName
            }
        }
    }

    @JvmStatic
    fun findAllUnpairedCopy(): List<Accessory>{
        val realm = Realm.getDefaultInstance()
        realm.use {
            return realm.copyFromRealm(realm
                    .where(Accessory::class.java)
                    .equalTo("isPaired", false)
                    .findAll())
        }
    }

    fun findAllCopy(): List<Accessory> {
        val realm = Realm.getDefaultInstance()
        realm.use {
            return realm.copyFromRealm(realm.where(Accessory::class.java).findAll())
        }
    }

    @JvmStatic
    fun findAllCopyInCurrentHome(): List<Accessory> {
        val realm = Realm.getDefaultInstance()
        realm.use {
            return realm.copyFromRealm(realm
                .where(Accessory::class.java)
                .equalTo("home.uuid", HomeDAO.currentHomeID())
                .equalTo("deleted", false)
                .findAll())
        }
    }

    fun findAccessoryCopyFromDeviceID(serialID: String): Accessory? {
        val realm = Realm.getDefaultInstance()
        realm.use {
            // The first attempt treats serialID as a cloudDeviceID and skips deleted records.
            var realmDevice = realm.where(Accessory::class.java).equalTo("cloudDeviceID", serialID).equalTo("deleted", false).findFirst()
            val realmCharacteristics: RealmResults<Characteristic>
            if (realmDevice == null) {
                // fall back to the accessory owning a characteristic whose value is the part before ':'
                val serialIDArray2D = serialID.split(":")
                // Example: "ABC:7" splits to ["ABC", "7"], so characteristics whose stringValue is
                // "ABC" are searched. An input without ':' is used whole. An empty input splits to
                // [""], which fails the check, so the method returns null.
                if (serialIDArray2D.isNotEmpty() && serialIDArray2D[0].isNotEmpty()) {
                    realmCharacteristics = realm.where(Characteristic::class.java)
                            .equalTo("stringValue", serialIDArray2D[0])
                            .findAll()
                    for (characteristic in realmCharacteristics) {
                        if (characteristic != null && characteristic.accessoryUuid.isNotEmpty()) {
                            // The first characteristic whose accessoryUuid resolves to an
                            // Accessory ends the loop. This lookup does not check the deleted
                            // flag.
                            realmDevice = realm.where(Accessory::class.java).equalTo("uuid", characteristic.accessoryUuid).findFirst()
                            if (realmDevice != null) {
                                break;
                            }
                        }
                    }
                }
            }
            return if (realmDevice == null) {
                null
            } else realm.copyFromRealm(realmDevice)
        }
    }

    @JvmStatic
    fun findAccessoryCopyFromUUID(uuid: String): Accessory? {
        val realm = Realm.getDefaultInstance()
        realm.use {
            val realmResults = realm.where(Accessory::class.java).equalTo("uuid", uuid).equalTo("deleted", false).findFirst()

            return if (realmResults == null) {
                null
            } else realm.copyFromRealm(realmResults)
        }
    }

    fun findAccessoryCopiesFromUUIDsList(uuidsList: List<String>): List<Accessory> {
        val realm = Realm.getDefaultInstance()
        realm.use {
            // Returns one copy for each stored record whose uuid appears in the list and is not
            // deleted. Duplicate uuids in the list do not produce duplicate results.
            return realm.copyFromRealm(realm
                .where(Accessory::class.java)
                .`in`("uuid", uuidsList.toTypedArray())
                .equalTo("deleted", false)
                .findAll())
        }
    }

    @JvmStatic
    fun findAccessoryListCopyByPairingId(pairingID: String?): List<Accessory> {
        val realm = Realm.getDefaultInstance()
        realm.use {
            return realm.copyFromRealm(realm.where(Accessory::class.java).equalTo("accessoryPairingId", pairingID).findAll())
        }
    }


    /**
     * Matches characteristics whose uuid contains accessoryUUID as a substring and whose type is
     * "30", and returns a detached copy of the first one.
     */
    fun findSerialNumberCharacteristicByUuid(accessoryUUID: String): Characteristic? {
        val realm = Realm.getDefaultInstance()
        realm.use {
            return realm
                .where(Characteristic::class.java)
                .contains("uuid", accessoryUUID)
                .equalTo("type", "30")
                .findFirst()?.let { characteristic -> realm.copyFromRealm(characteristic) }
        }
    }

    @JvmStatic
    fun getFirmwareVersion(accessoryPairingId: String): String {
        val realm = Realm.getDefaultInstance()
        realm.use {
            val accessory =
                realm
                    .where(Accessory::class.java)
                    .equalTo("accessoryPairingId", accessoryPairingId)
                    .findFirst()

            // Both a missing accessory and a null firmware value fall back to "N/A".
            return accessory?.getFirmwareVersion() ?: "N/A"
        }
    }

    @JvmStatic
    fun getDeviceType(accessoryPairingId: String): String {
        val realm = Realm.getDefaultInstance()
        realm.use {
            val accessory =
                realm
                    .where(Accessory::class.java)
                    .equalTo("accessoryPairingId", accessoryPairingId)
                    .findFirst()

            // A missing accessory is mapped to INCOMPATIBLE_DEVICE. The overload below has no
            // branch for that type, so the result is "unknown".
            val type = accessory?.accessoryType ?: Accessory.TYPE.INCOMPATIBLE_DEVICE

            return getDeviceType(type)
        }
    }

    /**
     * Null and any type without a branch below fall through to "unknown". COLOR_LIGHT and LIGHT
     * share the label "light".
     */
    fun getDeviceType(type: Accessory.TYPE?): String {

        return when (type) {
            Accessory.TYPE.ELEMENTS -> "elements"
            Accessory.TYPE.ULP -> "ulp"
            Accessory.TYPE.CANVAS -> "canvas"
            Accessory.TYPE.AURORA -> "light panels"
            Accessory.TYPE.RHYTHM -> "light panels rhythm"
            Accessory.TYPE.REMOTE -> "remote"
            Accessory.TYPE.HUB -> "smarter hub"
            Accessory.TYPE.IVY -> "smarter ivy"
            Accessory.TYPE.DELETABLE_BRIDGED_ACCESSORY -> "deleted bridged accessory"
            Accessory.TYPE.COLOR_LIGHT,
            Accessory.TYPE.LIGHT -> "light"
            else -> "unknown"
        }
    }

    @JvmStatic
    fun getSerialNumber(accessoryPairingId: String): String {
        val realm = Realm.getDefaultInstance()
        realm.use {
            val accessory =
                realm
                    .where(Accessory::class.java)
                    .equalTo("accessoryPairingId", accessoryPairingId)
                    .findFirst()

            // The serial is produced by Accessory.getJalnerelId while the Realm is still open;
            // "N/A" when no accessory has this pairing id.
            return if (accessory != null) {
                Accessory.getJalnerelId(accessory)
            } else {
                "N/A"
            }
        }
    }

    @JvmStatic
    fun hasFirmwareUpdatesForEssentials() : Boolean {
        val realm = Realm.getDefaultInstance()
        realm.use {
            val accessories = realm
                .where(Accessory::class.java)
                .equalTo("deleted", false)
                .findAll()


            // Both conditions must hold: the accessory is marked essentials, and the
            // characteristic found by those two ids has a booleanValue of true. A missing
            // characteristic counts as false.
            val hasFirmwareUpdatesForEssentials = accessories.any { accessory:Accessory? ->
                accessory?.isEssentials == true && accessory.getCharacteristic("A18E1901-CFA1-4D37-A10F-0071CEEEEEBD", "A18E1904-CFA1-4D37-A10F-0071CEEEEEBD")?.booleanValue == true
            }
            return hasFirmwareUpdatesForEssentials
        }

    }

    @JvmStatic
    fun numberOfAccessoriesOnThreadNetworks(): Long {
        val realm = Realm.getDefaultInstance()
        realm.use {
            // No deleted filter is applied here, so every record whose linked thread network has a
            // non-null uuid is counted.
            return realm.where(Accessory::class.java).isNotNull("threadNetwork.uuid").count()
        }
    }
}
