/*
 * Receives a Bluetooth scan result for a temporary connection. It restores the service as the
 * scanner listener, then builds a connection for the result. A TempConnectionCallback carrying
 * `created` is attached before a blocking connect. Each failure path seen here calls
 * created(false); reporting success is left to TempConnectionCallback.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.models.Accessory

internal class TempBluetoothScanHandler(private val hubService: HubConnectionService,
                               private val created: (connectionExists: Boolean) -> Unit,
                               private val accessory: Accessory) : (AccessoryScanResult?) -> Unit {

    override fun invoke(it: AccessoryScanResult?) {
        // This runs before the null check, so the listener is restored on every outcome.
        hubService.bluetoothScanner.accessoryScannerListener = hubService
        if (it == null) {
            JalnerelLog.d("HubConnectionService", "Failed to find BluetoothScanResult for temporary connection")
            return created(false)
        }
        JalnerelLog.d("HubConnectionService", "createTempBluetoothConnection - " +
                "Starting creating connection with $it")
        // When the accessory has no pairing id, the literal "invalid string" is passed instead.
        hubService.createConnectionForScanResult(it, accessory.accessoryPairingId ?: "invalid string")
                ?.also { connection ->
                    JalnerelLog.d("HubConnectionService", "createTempBluetoothConnection - " +
                            "Trying to connect to: ${accessory.accessoryPairingId}")
                    val callback = TempConnectionCallback(accessory, connection, created)

                    try {
                        // Callbacks are reset and this one is added before blockingConnect, so the
                        // connect outcome reaches TempConnectionCallback.
                        connection.removeAllAccessoryConnectionCallback()
                        connection.addAccessoryConnectionCallback(callback)
                        connection.blockingConnect()
                    } catch (e: Exception) {
                        JalnerelLog.e("HubConnectionService",
                                "createTempBluetoothConnection - ${e.message}")
                        created(false)
                    }
                }
                ?: run {
                    JalnerelLog.d("HubConnectionService", "createTempBluetoothConnection - " +
                            "failed to create for: ${accessory.accessoryPairingId}")
                    created(false)
                }
    }
}
