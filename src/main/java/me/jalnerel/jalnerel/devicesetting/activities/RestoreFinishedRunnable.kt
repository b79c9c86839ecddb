/*
 * Copies the restore outcome from the intent's status extra into restoreVm.restoreFinishedStatus
 * on the UI thread.
 */
package me.jalnerel.jalnerel.devicesetting.activities

import android.content.Intent

internal class RestoreFinishedRunnable(private val receiver: UpdateReceiver, private val intent: Intent) : Runnable {
    override fun run() {
        // A status of 0 is stored as 0, and any other value that is present, such as 3, is stored
        // unchanged. Without the extra, the field keeps its old value.
        if (intent.getIntExtra("ACCESSORY_BRIGHTNESS_SENSOR_STATUS_TAG", -1) == 0) {
            receiver.activity.restoreVm.restoreFinishedStatus.value = 0
        } else if (intent.hasExtra("ACCESSORY_BRIGHTNESS_SENSOR_STATUS_TAG")) {
            receiver.activity.restoreVm.restoreFinishedStatus.value =
                intent.getIntExtra("ACCESSORY_BRIGHTNESS_SENSOR_STATUS_TAG", -1)
        }
    }
}
