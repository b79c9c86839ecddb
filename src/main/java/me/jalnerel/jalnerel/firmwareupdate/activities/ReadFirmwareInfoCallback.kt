/*
 * Handles a successful read of an accessory's current firmware version. It updates the adapter's
 * stored copy of that accessory, then starts two more reads: whether an update is available, and
 * the next version. Each read's callback writes its result into the stored accessory, saves it and
 * reloads the firmware list. The stored copy is looked up by uuid in the adapter's data at every
 * step, so a failed lookup skips the write but still refreshes the list.
 */
package me.jalnerel.jalnerel.firmwareupdate.activities

import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Characteristic

/**
 * fromReachability decides whether this read may mark a running non-essentials update as finished.
 */
internal class ReadFirmwareInfoCallback internal constructor(
    val activity: FirmwareUpdatesActivity,
    val accessory: Accessory,
    private val fromReachability: Boolean
) : Function1<Characteristic?, kotlin.Unit> {


    override fun invoke(characteristic: Characteristic?) {
        val update = activity.updateAdapter.data[accessory.uuid]
        val updateAccessory = update?.accessory
        if (updateAccessory != null) {
            // Any successful read marks the stored accessory reachable, even for essentials
            // accessories or when no update is running.
            updateAccessory.isReachable = true
            if (!updateAccessory.isEssentials) { //If the accessory is not an essentials type
                // AND the accessory is currently executing an update AND the call came from a reachability check
                if (updateAccessory.isUpdating && fromReachability) run {
                    JalnerelLog.d("FirmwareUpdatesActivity", "Marking LP update as complete")
                    updateAccessory.isUpdating = false


                    // The read value is stored into the "3E"/"52" characteristic only in this
                    // branch; otherwise it is only logged.
                    val versionCharacteristic =
                        updateAccessory.getCharacteristic("3E", "52")
                    versionCharacteristic?.stringValue = characteristic?.stringValue

                    // Raises the adapter's flag that an accessory's version changed; nothing here
                    // clears it.
                    activity.updateAdapter.accessoryVersionUpdated = true
                }
            }

            updateAccessory.save()
        }

        activity.updateAdapter.notifyDataSetChanged()
        JalnerelLog.d(
            "FirmwareUpdatesActivity", "Current firmware version for "
                    + accessory.name + " is " + characteristic?.stringValue
        )

        // This read and the next one are started together without waiting, so their callbacks may
        // finish in either order.
        activity.readController.readUpdateAvailable(accessory, {  characteristic ->
            val update = activity.updateAdapter.data[accessory.uuid]
            val updateAccessory = update?.accessory
            if (updateAccessory != null) {
                val updateAvailableCharacteristic =
                    updateAccessory.getCharacteristic(
                        "A18E1901-CFA1-4D37-A10F-0071CEEEEEBD",
                        "A18E1904-CFA1-4D37-A10F-0071CEEEEEBD"
                    )
                // A missing reply, or one with no boolean, is stored as false, meaning no update
                // available.
                updateAvailableCharacteristic?.booleanValue = characteristic?.booleanValue?:false
                JalnerelLog.d(
                    "FirmwareUpdatesActivity", updateAccessory.name +
                            " has firmware update: " + updateAvailableCharacteristic?.booleanValue
                )
                updateAccessory.save()
            }

            activity.reloadFirmwareUpdates()
        })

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
        // Reloads at once with the values written so far; each callback above reloads again when
        // it runs.
        activity.reloadFirmwareUpdates()
    }

}
