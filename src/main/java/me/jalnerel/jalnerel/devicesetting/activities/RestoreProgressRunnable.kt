/*
 * Copies the restore progress from the status extra into restoreVm.restoreProgress, storing -1
 * when the extra is absent.
 */
package me.jalnerel.jalnerel.devicesetting.activities

import android.content.Intent

internal class RestoreProgressRunnable(private val receiver: UpdateReceiver, private val intent: Intent) : Runnable {
    override fun run() {
        receiver.activity.restoreVm.restoreProgress.value =
            intent.getIntExtra("ACCESSORY_BRIGHTNESS_SENSOR_STATUS_TAG", -1)
    }
}
