/*
 * Reacts to accessory scanner events for the service. A scan result the service accepts triggers a
 * connection attempt on the main thread, followed by a firmware read and notice to the optional
 * callback. A removed result marks its accessory unreachable, and scan errors are only logged.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import android.os.Handler
import android.os.Looper
import me.jalnerel.jalnerel.JalnerelLog

internal class ConnectToUnconnectedDevicesListener(
    private val service: HubConnectionService,
    private val accessoryConnectionCallback: AccessoryConnectionCallback?
) : AccessoryScannerListener {
    override fun onScanResultFound(accessoryScanResult: AccessoryScanResult) {
        JalnerelLog.d("HubConnectionService", "onScanResultFound: $accessoryScanResult")
        // The service decides which results are worth connecting to, so already connected or
        // ineligible accessories are skipped here.
        if (service.canConnectToAccessoryScanResult(accessoryScanResult)) {
            // The scan callback may arrive off the main thread, so the connection attempt is
            // posted to the main looper and runs later.
            Handler(Looper.getMainLooper()).post {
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
    }

    override fun onScanResultRemoved(accessoryScanResult: AccessoryScanResult?) {
        JalnerelLog.d("HubConnectionService", "onScanResultRemoved: $accessoryScanResult")
        // A null result or a result with no pairing id leaves reachability unchanged.
        accessoryScanResult?.accessoryPairingId()?.let {
            service.setUnreachable(it)
        }
    }

    override fun onScanError(errorMessage: String?) {
        JalnerelLog.e("HubConnectionService", "Failed to scan: $errorMessage")
    }
}
