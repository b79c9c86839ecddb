/*
 * Runs a connection attempt to one scanned accessory through the service. On success it first asks
 * the service to read firmware update state, then tells the optional outer callback.
 */
package me.jalnerel.jalnerel.homekitclient.networking

internal class ConnectToAccessoryRunnable(
    private val service: HubConnectionService,
    private val accessoryScanResult: AccessoryScanResult,
    private val accessoryConnectionCallback: AccessoryConnectionCallback?
) : Runnable {
    override fun run() {
        // The wrapper callback always does the firmware read itself, so a null outer callback
        // skips only the notification.
        service.tryConnectToDevice(
            accessoryScanResult,
            object : AccessoryConnectionCallback {
                override fun onConnected(accessoryConnection: AccessoryConnection) {
                    service.readFirmwareUpdate(accessoryConnection)
                    accessoryConnectionCallback?.onConnected(accessoryConnection)
                }

                override fun onDisconnected(exception: Exception?) {
                    accessoryConnectionCallback?.onDisconnected(exception)
                }
            }
        )
    }
}
