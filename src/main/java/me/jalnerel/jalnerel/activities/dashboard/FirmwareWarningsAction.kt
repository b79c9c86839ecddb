/*
 * Reads the accessory's warnings, then refreshes them in the activity; does nothing while
 * readController is null.
 */
package me.jalnerel.jalnerel.activities.dashboard

import me.jalnerel.jalnerel.models.Accessory

private class FirmwareWarningsAction(
        private val activity: MainActivity,
        private val accessory: Accessory
): Runnable {
    override fun run() {
        activity.readController?.readWarnings(accessory) { activity.updateWarnings() }
    }
}
