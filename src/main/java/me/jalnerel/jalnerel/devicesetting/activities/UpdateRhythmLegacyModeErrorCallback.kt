/*
 * Failure callback for the legacy rhythm mode update. It logs an error, ignores the reason and
 * still runs the optional follow-up callback on the UI thread.
 */
package me.jalnerel.jalnerel.devicesetting.activities

import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.JalnerelLog

internal class UpdateRhythmLegacyModeErrorCallback(private val activity: DeviceSettingActivity, internal val callback: (() -> Unit)?): (Constants.FAILURE_REASON) -> Unit {
    override fun invoke(err: Constants.FAILURE_REASON) {
        JalnerelLog.e("DeviceSetting", "Error updating rhythm mode")
        activity.runOnUiThread(UpdateRhythmLegacyModeErrorRunnable(this))
    }
}
