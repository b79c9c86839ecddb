/*
 * Asks the activity's readController for the accessory's next firmware version and saves the
 * result's string value into the given characteristic.
 */
package me.jalnerel.jalnerel.activities.dashboard

import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Characteristic

private class FirmwareCountAction(
        private val activity: MainActivity,
        private val accessory: Accessory,
        private val nextFirmwareVersion: Characteristic
): Runnable {
    override fun run() {
        activity.readController!!.readNextFirmwareVersion(accessory) {
            // A null result saves a null string value.
            nextFirmwareVersion.setStringValueAndSave(it?.stringValue)
        }
    }
}
