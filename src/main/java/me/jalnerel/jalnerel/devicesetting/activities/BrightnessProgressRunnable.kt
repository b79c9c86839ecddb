/*
 * Posts a brightness calibration progress value, fixed at construction, into the shared view
 * model's calibrationProgress.
 */
package me.jalnerel.jalnerel.devicesetting.activities

internal class BrightnessProgressRunnable(private val receiver: UpdateReceiver, private val progress: Int) : Runnable {
    override fun run() {
        receiver.activity.deviceSettingsViewModel.calibrationProgress.value = progress
    }
}
