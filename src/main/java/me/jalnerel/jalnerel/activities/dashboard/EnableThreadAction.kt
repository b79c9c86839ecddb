/*
 * Success callback for enabling Thread on an accessory. It logs the accessory pairing id, then
 * shows a short toast through runOnUiThread, so it may be invoked from any thread.
 */
package me.jalnerel.jalnerel.activities.dashboard

import android.widget.Toast
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.models.Accessory

private class EnableThreadAction(
        private val activity: MainActivity,
        private val accessory: Accessory
): Function0<Unit> {
    override fun invoke() {
        JalnerelLog.d("MainActivity", "Thread enabled for accessory ${accessory.accessoryPairingId}")
        activity.runOnUiThread { Toast.makeText(activity, R.string.enabled_thread,
                Toast.LENGTH_SHORT).show() }
    }
}
