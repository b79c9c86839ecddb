/*
 * Success callback for the legacy rhythm mode update that keeps the chosen mode in a shared
 * IntRef. On the UI thread it applies that mode and runs the optional follow-up callback.
 */
package me.jalnerel.jalnerel.devicesetting.activities

import kotlin.jvm.internal.Ref

internal class UpdateRhythmLegacyModeCallback(
    internal val activity: DeviceSettingActivity,
    internal val newRhythmMode: Ref.IntRef,
    internal val callback: (()->Unit)?
) : () -> Unit {
    override fun invoke() {
        activity.runOnUiThread(UpdateRhythmLegacyModeRunnable(this))
    }
}
