/*
 * Forwards hub connection events to MainActivity and runs the UI work on the main thread. A
 * connected accessory posts a GotConnectionRunnable. A finished controller fetch starts an
 * accessory lookup for that uuid, and a firmware check refreshes the firmware count. Remote add,
 * remove and update events are ignored.
 */
package me.jalnerel.jalnerel.activities.dashboard

import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryConnection
import me.jalnerel.jalnerel.homekitclient.networking.HubConnectionService
import me.jalnerel.jalnerel.models.Remote

class MainActivityConnectionsListener(internal val activity: MainActivity): HubConnectionService.ConnectionsListener {
    override fun startConnecting(connection: AccessoryConnection) {
        super.startConnecting(connection)
    }

    override fun gotConnection(connection: AccessoryConnection) {
        // A connection that reports itself not connected is dropped here.
        if (connection.isConnected) {
            activity.runOnUiThread(GotConnectionRunnable(this))
        }
    }

    override fun unreachableConnection(connection: AccessoryConnection) {
        JalnerelLog.d("MainActivity", "Unreachable connection: ${connection.accessoryPairingId()}")
        // connectionReady is set true for unreachable connections too, so it marks that an attempt
        // finished, not that it succeeded.
        activity.runOnUiThread { activity.vm.connectionReady.value = true }
    }

    override fun remoteAdded(remote: Remote) {

    }

    override fun remoteRemoved(remote: Remote) {

    }

    override fun remoteUpdated(remote: Remote) {

    }

    override fun checkedRemoteForUpdates() {
        activity.getFirmwareCount()
    }

    override fun fetchControllerDataComplete(uuid: String) {
        JalnerelLog.d("MainActivity", "Fetching completed for: $uuid")

        activity.findAccessoriesOnConnection(uuid)
    }

}
