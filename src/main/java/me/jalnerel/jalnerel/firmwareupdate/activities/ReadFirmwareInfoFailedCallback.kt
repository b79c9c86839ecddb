/*
 * Runs when reading an accessory's current firmware version fails. It logs the failure, ignores
 * the reason, and still fetches update availability and the next version so the list can show
 * them. Unlike the success path, it leaves reachability, the updating flag and the stored current
 * version untouched, and it does not reload the list itself; only the two read callbacks do.
 */
package me.jalnerel.jalnerel.firmwareupdate.activities

import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.models.Accessory

internal class ReadFirmwareInfoFailedCallback internal constructor(val activity: FirmwareUpdatesActivity, val accessory: Accessory) : Function1<Constants.FAILURE_REASON, kotlin.Unit> {
    override fun invoke(reason: Constants.FAILURE_REASON) {
        JalnerelLog.d("FirmwareUpdatesActivity", "Failed to read current version")
        activity.readController.readUpdateAvailable(accessory, { characteristic ->
            val update = activity.updateAdapter.data[accessory.uuid]
            val updateAccessory = update?.accessory
            if (updateAccessory != null) {
                val updateAvailableCharacteristic =
                    updateAccessory.getCharacteristic(
                        "A18E1901-CFA1-4D37-A10F-0071CEEEEEBD",
                        "A18E1904-CFA1-4D37-A10F-0071CEEEEEBD"
                    )
                // A missing reply is stored as false, so the row shows no update available.
                updateAvailableCharacteristic?.booleanValue = characteristic?.booleanValue?:false
                JalnerelLog.d(
                    "FirmwareUpdatesActivity", updateAccessory.name +
                            " has firmware update: " + updateAvailableCharacteristic?.booleanValue
                )
                updateAccessory.save()
            }

            activity.reloadFirmwareUpdates()
        })

        // Started right after the first read without waiting for it; each callback saves only its
        // own characteristic.
        activity.readController.readNextFirmwareVersion(accessory, { characteristic ->
            val update = activity.updateAdapter.data[accessory.uuid]
            val updateAccessory = update?.accessory
            if (updateAccessory != null) {
                val nextVersionCharacteristic =
                    updateAccessory.getCharacteristic(
                        "A18E1901-CFA1-4D37-A10F-0071CEEEEEBD",
                        "A18E1905-CFA1-4D37-A10F-0071CEEEEEBD"
                    )
                nextVersionCharacteristic?.stringValue = characteristic?.stringValue
                JalnerelLog.d(
                    "FirmwareUpdatesActivity", updateAccessory.name +
                            " next firmware is " + nextVersionCharacteristic?.stringValue
                )
                updateAccessory.save()
            }

            activity.reloadFirmwareUpdates()
        })
    }
}
