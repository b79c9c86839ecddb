/*
 * Recounts pending firmware updates into the shared counter. Each valid accessory whose
 * update-available characteristic is true adds one, and each remote in the current home that
 * reports an available update adds one. For counted accessories with no usable next version, it
 * schedules a read whose result is written back into that characteristic and saved. The counter is
 * a Ref.IntRef, so the caller sees the total after invoke returns.
 */
package me.jalnerel.jalnerel.firmwareupdate.activities

import android.os.Handler
import kotlin.jvm.internal.Ref
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Characteristic
import me.jalnerel.jalnerel.models.dao.RemoteDAO

internal class RefreshFirmwareUpdateAction(private val activity: FirmwareUpdatesActivity, private val firmwareCount: Ref.IntRef, private val accessory: Accessory) : Function0<Unit> {
    override fun invoke() {
        // Reset first so repeated runs don't add up; for example, two flagged accessories and one
        // flagged remote give 3.
        firmwareCount.element = 0
        for ((_, value) in activity.pendingFirmwareUpdates) {
            val nextVersionCharacteristic: Characteristic?
            val entryAccessory = value.accessory

            // Null or invalid accessories are neither counted nor read.
            if (entryAccessory == null || !entryAccessory.isValid) {
                continue
            }

            val updateAvailableCharacteristic = entryAccessory.getCharacteristic("A18E1901-CFA1-4D37-A10F-0071CEEEEEBD", "A18E1904-CFA1-4D37-A10F-0071CEEEEEBD")

            if (updateAvailableCharacteristic != null && updateAvailableCharacteristic.booleanValue) {
                firmwareCount.element++
                nextVersionCharacteristic = if (entryAccessory.getCharacteristic("A18E1901-CFA1-4D37-A10F-0071CEEEEEBD", "A18E1905-CFA1-4D37-A10F-0071CEEEEEBD") == null)
                    entryAccessory.getCharacteristic("A18E1901-CFA1-4D37-A10F-0071CEEEEEBD", "37")
                else
                    entryAccessory.getCharacteristic("A18E1901-CFA1-4D37-A10F-0071CEEEEEBD", "A18E1905-CFA1-4D37-A10F-0071CEEEEEBD")

                // Null, empty and "N/A" all count as unknown and trigger a read; any other value
                // is kept as is.
                if (nextVersionCharacteristic?.stringValue != null && nextVersionCharacteristic.stringValue != "" && nextVersionCharacteristic.stringValue != "N/A") {

                } else {
                    val currentNextVersionCharacteristic = nextVersionCharacteristic
                    // Handler() with no argument uses the calling thread's looper, so invoke has
                    // to run on a looper thread.
                    Handler().postDelayed(Runnable {
                        activity.readController.readNextFirmwareVersion(entryAccessory, { characteristic ->
                            currentNextVersionCharacteristic?.setStringValueAndSave(characteristic?.stringValue)
                        })
                    }, (if (activity.readController == null) 400 else 0).toLong())
                }
            }
        }
        // Remotes are counted from a copy for the current home, whatever the accessory loop found.
        val remoteArrayList = RemoteDAO.remotesCopyForCurrentHome()
        for (remote in remoteArrayList) {
            if (remote.isUpdateAvailable) {
                firmwareCount.element++
            }
        }
        JalnerelLog.d("FirmwareUpdatesActivity", "Updated firmware count: " + firmwareCount.element)
    }
}
