/*
 * Sets the shared calibration step to 2; UpdateReceiver posts it to the UI thread after
 * calibration reports success.
 */
package me.jalnerel.jalnerel.devicesetting.activities

internal class CalibrationStep2Runnable(private val receiver: UpdateReceiver) : Runnable {
    override fun run() {
        receiver.activity.deviceSettingsViewModel.calibrationStep.value = 2
    }
}
