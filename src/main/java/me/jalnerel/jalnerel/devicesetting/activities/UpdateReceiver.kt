/*
 * Receives accessory broadcasts and routes each action to the DeviceSettingActivity it holds.
 * Touch config, brightness config and restore actions are posted to the UI thread as small
 * Runnables that write into the activity's view models. Brightness sensor progress and status
 * actions are handled inline. Progress is forwarded to the view model, while status selects the
 * calibration step and shows a long toast, cancelling any earlier app toast first.
 */
package me.jalnerel.jalnerel.devicesetting.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.widget.Toast

import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.R

/**
 * The activity is kept so that the posted Runnables can reach its view models through
 * receiver.activity.
 */
class UpdateReceiver(internal val activity: DeviceSettingActivity) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A null action, or one that matches no branch, falls through with no effect.
        when (intent.action) {
            "me.jalnerel.jalnerel.ACCESSORY_NEW_TOUCH_CONFIG" -> activity.runOnUiThread(TouchConfigRunnable(this, intent))
            "me.jalnerel.jalnerel.ACCESSORY_NEW_BRIGHTNESS_CONFIG" -> activity.runOnUiThread(ParseBrightnessConfigRunnable(this, intent))
            "me.jalnerel.jalnerel.ACCESSORY_RESTORE_PROGRESS_CHANGED" -> activity.runOnUiThread(RestoreProgressRunnable(this, intent))
            "me.jalnerel.jalnerel.ACCESSORY_RESTORE_PROGRESS_COMPLETED" -> activity.runOnUiThread(RestoreFinishedRunnable(this, intent))
            "me.jalnerel.jalnerel.ACCESSORY_BRIGHTNESS_SENSOR_PROGRESS_CHANGED" -> if (intent.extras != null) {
                // Called directly, before the progress value is posted to the UI thread.
                activity.updateBrightnessSensorInfo()
                // A missing progress tag yields 0.
                val progress = intent.getIntExtra("ACCESSORY_BRIGHTNESS_SENSOR_PROGRESS_TAG", 0)
                activity.runOnUiThread(BrightnessProgressRunnable(this, progress))
            }
            "me.jalnerel.jalnerel.ACCESSORY_BRIGHTNESS_SENSOR_STATUS_CHANGED" -> if (intent.extras != null) {
                // A missing status tag yields 0, so such an intent is handled as a success.
                val status = intent.getIntExtra("ACCESSORY_BRIGHTNESS_SENSOR_STATUS_TAG", 0)
                // Each known status posts a calibration step and picks a message: 0 gives step 2,
                // -1 gives step 3, and -2 gives step 0.
                val message = when (status) {
                    0 -> {
                        // Set at once on the receiving thread, whereas the step change is posted
                        // to the UI thread.
                        activity.deviceSettingsViewModel.isCalibrated = true
                        activity.runOnUiThread(CalibrationStep2Runnable(this))
                        activity.getString(R.string.calibrationSuccessful)
                    }
                    -1 -> {
                        activity.runOnUiThread(CalibrationStep3Runnable(this))
                        activity.getString(R.string.calibrationInterrupted)
                    }
                    -2 -> {
                        activity.runOnUiThread(CalibrationStep0Runnable(this))
                        activity.getString(R.string.calibrationError)
                    }
                    else -> {
                        ""
                    }
                }

                // Create toast
                JalnerelApplication.cancelToast()
                // A toast is built for every status once extras exist; an unknown status such as 5
                // produces an empty message.
                val toast =
                    Toast.makeText(
                        context,
                        message,
                        Toast.LENGTH_LONG
                    )
                // Display toast
                toast.show()
                // Stored as the application's current toast after it is shown.
                JalnerelApplication.setCurrentToast(toast)
            }
        }
    }
}
