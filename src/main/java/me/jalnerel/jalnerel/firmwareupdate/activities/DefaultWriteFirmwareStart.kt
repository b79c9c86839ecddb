/*
 * Starts a firmware write: it flags the accessory as updating and saves it, zeroes the progress,
 * sets the state to UPDATING, reads firmware info and refreshes the whole list. Two minutes later
 * a block starts a self-rescheduling connection retry, reloads the accessory from the default
 * Realm using the pairing id captured at the start, clears and saves the updating flag, and
 * refreshes the list again.
 */
package me.jalnerel.jalnerel.firmwareupdate.activities

import io.realm.Realm
import io.realm.kotlin.where
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.PendingFirmwareUpdate

internal class DefaultWriteFirmwareStart(
    private val activity: FirmwareUpdatesActivity,
    private val inProgressFirmwareUpdate: PendingFirmwareUpdate
) : () -> Unit {

    override fun invoke() {
        val accessory = inProgressFirmwareUpdate.accessory
        // Read now, and only from a valid object, because the delayed block needs it two minutes
        // later, when the accessory may no longer be readable.
        val accessoryId = accessory?.takeIf { it.isValid }?.accessoryPairingId

        if (accessory != null && accessory.isValid) {
            activity.refreshFirmwareUpdateCharacteristic(accessory)
            accessory.isUpdating = true
            accessory.save()
        }

        inProgressFirmwareUpdate.progress = 0.0f
        activity.updateAdapter.accessoryVersionUpdated = true
        inProgressFirmwareUpdate.updateState = PendingFirmwareUpdate.UPDATE_STATE.UPDATING
        activity.readFirmwareInfo()
        activity.updateAdapter.notifyDataSetChanged()

        val handler = activity.handler
        // Runs once, 120000 ms (two minutes) after the write starts.
        handler.postDelayed({
            // Retry the connection every minute
            handler.post(object : Runnable {
                override fun run() {
                    if (activity.service != null) {
                        accessory?.let {
                            if (it.isValid) {
                                activity.service.retryConnection(it.accessoryPairingId!!)
                            }
                        }
                    }
                    handler.postDelayed(this, 60000)
                }
            })

            // Opened here and closed after the query; copyFromRealm gives the update an unmanaged
            // copy that stays readable once the instance is closed.
            val defaultInstance = Realm.getDefaultInstance()

            activity.readFirmwareInfo()
            val accessoryFromDB = defaultInstance.where<Accessory>()
                .equalTo("accessoryPairingId", accessoryId)
                .equalTo("deleted", false)
                .findFirst()

            accessoryFromDB?.let {
                inProgressFirmwareUpdate.accessory = defaultInstance.copyFromRealm(it)
                JalnerelLog.d(
                    "FirmwareUpdatesActivity",
                    "New firmware after update for ${it.name} is ${it.getCharacteristic(
                        "3E",
                        "52"
                    )?.stringValue}"
                )
            }

            defaultInstance.close()

            // Checked again because the object may have been deleted or its Realm closed during
            // the delay.
            if (accessory != null && accessory.isValid) {
                accessory.isUpdating = false
                accessory.save()
            }

            activity.updateAdapter.notifyDataSetChanged()
        }, 120000)
    }
}
