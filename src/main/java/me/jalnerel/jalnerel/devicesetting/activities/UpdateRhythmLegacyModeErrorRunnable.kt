/*
 * Runs the error callback's optional follow-up; a null callback makes this a no-op.
 */
package me.jalnerel.jalnerel.devicesetting.activities

internal class UpdateRhythmLegacyModeErrorRunnable(private val owner: UpdateRhythmLegacyModeErrorCallback): Runnable {
    override fun run() {
        owner.callback?.invoke()
    }
}
