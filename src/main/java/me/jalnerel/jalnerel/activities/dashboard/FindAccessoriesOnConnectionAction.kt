/*
 * Calls activity.getFirmwareCount on the UI thread, whichever thread invokes it.
 */
package me.jalnerel.jalnerel.activities.dashboard

private class FindAccessoriesOnConnectionAction(
        private val activity: MainActivity
): Function0<Unit> {
    override fun invoke() {
        activity.runOnUiThread { activity.getFirmwareCount() }
    }
}
