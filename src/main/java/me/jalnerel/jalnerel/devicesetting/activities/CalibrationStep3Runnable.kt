/*
 * Sets the shared calibration step to 3; UpdateReceiver posts it to the UI thread when calibration
 * reports an interruption.
 */
package me.jalnerel.jalnerel.devicesetting.activities

internal class CalibrationStep3Runnable(private val receiver: UpdateReceiver) : Runnable {
    override fun run() {
        receiver.activity.deviceSettingsViewModel.calibrationStep.value = 3
    }
}
