/*
 * Failure callback for enabling Thread on an accessory. The failure reason it receives is ignored.
 * Every call logs an error with the accessory pairing id, then shows a short failure toast through
 * runOnUiThread, so any thread may call it.
 */
package me.jalnerel.jalnerel.activities.dashboard

import android.widget.Toast
import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.models.Accessory

private class EnableThreadFailureHandler(
        private val activity: MainActivity,
        private val accessory: Accessory
): Function1<Constants.FAILURE_REASON, Unit> {
    override fun invoke(it: Constants.FAILURE_REASON) {
        JalnerelLog.e("MainActivity", "Failed to enabled thread for accessory ${accessory.accessoryPairingId}")
        activity.runOnUiThread { Toast.makeText(activity, R.string.failed_to_enable_thread,
                Toast.LENGTH_SHORT).show() }
    }
}
