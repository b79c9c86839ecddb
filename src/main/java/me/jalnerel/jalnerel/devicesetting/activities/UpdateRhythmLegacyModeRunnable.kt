/*
 * Writes the new rhythm mode into the activity's accessory copy, pushes that copy to the view
 * model, then runs the optional callback.
 */
package me.jalnerel.jalnerel.devicesetting.activities

internal class UpdateRhythmLegacyModeRunnable(private val owner: UpdateRhythmLegacyModeCallback): Runnable {
    override fun run() {
        // The IntRef is read when this runs, so a change to element made after the callback was
        // built is applied.
        owner.activity.accessoryCopy.rhythmLegacyMode = owner.newRhythmMode.element
        owner.activity.deviceSettingsViewModel.setAccessory(owner.activity.accessoryCopy)
        owner.callback?.invoke()
    }
}
