/*
 * Tracks a connection attempt to a device in two stages. On the first connect it stores
 * authentication, notifies the service, caches IP service info and calls
 * getAccessoriesIfConfigChanged with an inner callback. That inner callback uses the stored
 * Accessory record to decide whether to report success to the optional caller callback, then
 * starts listening for characteristic changes. A disconnect in either stage reports the device as
 * unreachable.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import android.os.Handler
import android.os.Looper

import io.realm.Realm

import kotlin.io.use

import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.homekitclient.networking.ip.IPScanResult
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.CacheAuroraServiceInfo

internal class TryConnectToDeviceCallback(
    private val service: HubConnectionService,
    private val connection: AccessoryConnection,
    private val accessoryScanResult: AccessoryScanResult,
    private val accessoryConnectionCallback: AccessoryConnectionCallback?
) : AccessoryConnectionCallback {

    override fun onConnected(accessoryConnection: AccessoryConnection) {
        JalnerelLog.d(
            "HubConnectionService",
            "onConnected_1: connection established: ${connection.accessoryPairingId()}"
        )
        service.storeConnectionAuthentication(accessoryConnection)

        service.notifyConnection(accessoryConnection)

        if (accessoryScanResult is IPScanResult) {
            val cacheAuroraServiceInfo = CacheAuroraServiceInfo(accessoryScanResult)
            cacheAuroraServiceInfo.save()
        }

        service.getAccessoriesIfConfigChanged(accessoryScanResult, connection, true,
            object : AccessoryConnectionCallback {
                override fun onConnected(accessoryConnection: AccessoryConnection) {
                    JalnerelLog.d(
                        "HubConnectionService",
                        "onConnected_2: connection established: ${connection.accessoryPairingId()}"
                    )
                    service.storeConnectionAuthentication(accessoryConnection)

                    // use closes the Realm instance after the lookup, so accessoryInfo is read
                    // only inside this block.
                    Realm.getDefaultInstance().use {
                        val accessoryInfo =
                            it.where(Accessory::class.java)
                                .equalTo("accessoryPairingId", connection.accessoryPairingId())
                                .equalTo("deleted", false)
                                .findFirst()

                        // The caller is told of the connection when no undeleted record exists,
                        // the record is not a light panel, or the panel's uuid is already in
                        // aurorasGottenAnimations; otherwise it is not notified here.
                        if (accessoryInfo == null ||
                            !accessoryInfo.isLightPanel ||
                            service.aurorasGottenAnimations.contains(accessoryInfo.uuid)) {
                            accessoryConnectionCallback?.onConnected(connection)
                        }
                        service.listenForCharacteristicChanges(connection)
                    }
                }

                override fun onDisconnected(exception: Exception?) {
                    JalnerelLog.d("HubConnectionService", "onDisconnected_2: ${exception?.message}")

                    accessoryConnectionCallback?.onDisconnected(exception)
                    service.notifyUnreachable(connection)
                }
            })
    }

    override fun onDisconnected(exception: Exception?) {
        val message = exception?.message
        JalnerelLog.d("HubConnectionService", "onDisconnected_1: $message")

        // When the exception or its message is null, the caller is not told and the connection
        // stays in the manager; only notifyUnreachable runs.
        message?.let {
            accessoryConnectionCallback?.onDisconnected(exception)

            val h = Handler(Looper.getMainLooper())
            // setUnreachable is posted to the main looper rather than called on this thread.
            h.post {
                JalnerelLog.d(
                    "HubConnectionService",
                    "Running setUnreachable"
                )
                service.setUnreachable(connection.accessoryPairingId())
            }
            AccessoryConnectionManager.removeAndDisconnectConnection(connection.accessoryPairingId())
        }

        // notifyUnreachable runs on every first-stage disconnect, with or without a message.
        service.notifyUnreachable(connection)
    }
}
