/*
 * Sets the shared calibration step to 0; UpdateReceiver posts it to the UI thread when calibration
 * reports an error.
 */
package me.jalnerel.jalnerel.devicesetting.activities

internal class CalibrationStep0Runnable(private val receiver: UpdateReceiver) : Runnable {
    override fun run() {
        receiver.activity.deviceSettingsViewModel.calibrationStep.value = 0
    }
}
