/*
 * Receives connection events from the accessory connection layer and passes them to the UI thread.
 * onConnected posts a ConnectedRunnable and onDisconnected logs the error, then posts a
 * DisconnectedRunnable. Each runnable gets this callback so it can reach the activity and the scan
 * result being connected.
 */
package me.jalnerel.jalnerel.activities.pairing

import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryConnection
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryConnectionCallback
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryScanResult

class PairHubCallback(val activity: AddAccessoryActivity, val connectingService: AccessoryScanResult?) : AccessoryConnectionCallback {

    override fun onConnected(accessoryConnection: AccessoryConnection?) {
        activity.runOnUiThread(ConnectedRunnable(this, accessoryConnection))
    }

    /**
     * The exception may be null, in which case the log shows "null" as the message.
     */
    override fun onDisconnected(exception: Exception?) {
        JalnerelLog.d("AddAccessoryActivity", "Disconnected from Hub: " + exception?.message)
        activity.runOnUiThread(DisconnectedRunnable(this, exception))
    }

}
