/*
 * Handles connection events after pairing. On connect it stores the connection's authentication,
 * saves the scan's service info when the result is an IP scan, detaches itself and calls
 * getAccessoriesIfConfigChanged with an AccessoryConnectedCallback built around it. On disconnect
 * it stops an IP connection, removes it from AccessoryConnectionManager, informs the wrapped
 * callback and posts SetUnreachableRunnable to the main looper.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import android.os.Handler
import android.os.Looper
import android.util.Log

import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.homekitclient.networking.ip.IPConnection
import me.jalnerel.jalnerel.homekitclient.networking.ip.IPScanResult
import me.jalnerel.jalnerel.models.CacheAuroraServiceInfo

/**
 * AccessoryConnectionCallback implementation used to handle connection and disconnection
 * events after pairing an accessory
 */
internal class PostPairingAccessoryConnectionCallback(
    val service: HubConnectionService,
    val accessoryScanResult: AccessoryScanResult,
    val accessoryConnection: AccessoryConnection,
    val accessoryConnectionCallback: AccessoryConnectionCallback
) : AccessoryConnectionCallback {

    /**
     * The argument and the constructor's accessoryConnection are kept apart: the argument supplies
     * the stored authentication, while the constructor's connection gives the pairing id, the
     * callback removal and the accessory request.
     */
    override fun onConnected(returnedAccessoryConnection: AccessoryConnection) {
        JalnerelLog.d("HubConnectionService", "connection established")
        service.storeConnectionAuthentication(returnedAccessoryConnection)
        if (accessoryScanResult is IPScanResult) {
            val cacheAuroraServiceInfo = CacheAuroraServiceInfo(accessoryScanResult)
            cacheAuroraServiceInfo.save()
            JalnerelLog.d(
                "HubConnectionService",
                " ${accessoryScanResult.id} ${accessoryConnection.accessoryPairingId()}"
            )
        }

        // remove this callback before requesting the accessories
        accessoryConnection.removeAccessoryConnectionCallback(this)
        service.getAccessoriesIfConfigChanged(
            accessoryScanResult, accessoryConnection, true, AccessoryConnectedCallback(this)
        )
    }

    override fun onDisconnected(exception: Exception?) {
        // stop the IP connection
        if (accessoryConnection is IPConnection) {
            accessoryConnection.stopConnection()
        }
        // remove from connection pool
        AccessoryConnectionManager.removeConnection(accessoryConnection.accessoryPairingId())
        // The wrapped callback is told before the unreachable work runs, since that work is only
        // posted to run later on the main thread.
        accessoryConnectionCallback.onDisconnected(exception)
        // post follow-up work to the main thread
        val h = Handler(Looper.getMainLooper())
        h.post (SetUnreachableRunnable(this))
        Log.e(HubConnectionService::class.simpleName, "##########REMOVED CONNECTIONS")
    }
}
