package me.jalnerel.jalnerel.homekitclient.networking

import android.app.Service
import io.realm.Realm
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.homekitclient.networking.bluetooth.BluetoothConnection
import me.jalnerel.jalnerel.homekitclient.networking.bluetooth.BluetoothScanResult
import me.jalnerel.jalnerel.homekitclient.networking.ip.IPConnection
import me.jalnerel.jalnerel.homekitclient.networking.ip.IPMetaDataSync
import me.jalnerel.jalnerel.homekitclient.networking.ip.IPPairSetup
import me.jalnerel.jalnerel.homekitclient.networking.ip.IPScanResult
import me.jalnerel.jalnerel.homekitclient.networking.light_talk.LightTalkConnection
import me.jalnerel.jalnerel.homekitclient.networking.light_talk.LightTalkMetaDataSync
import me.jalnerel.jalnerel.homekitclient.networking.light_talk.LightTalkPairSetup
import me.jalnerel.jalnerel.homekitclient.networking.light_talk.LightTalkScanResult
import me.jalnerel.jalnerel.homekitclient.networking.requests.AccessoryServerRequest
import me.jalnerel.jalnerel.homekitclient.networking.thread.ThreadConnection
import me.jalnerel.jalnerel.homekitclient.networking.thread.ThreadScanResult
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Characteristic
import me.jalnerel.jalnerel.models.dao.AccessoryDAO
import me.jalnerel.jalnerel.models.dao.AccessoryRealmFinder
import me.jalnerel.jalnerel.utilities.ConnectionUtils
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers

class HubConnectionService : Service(), AccessoryScannerListener {
    private val connectionsListeners = ArrayList<ConnectionsListener>()

    /**
     * IP and Thread results need Wi-Fi. Bluetooth results are refused once 7 Bluetooth connections
     * are active.
     */
    internal fun canConnectToAccessoryScanResult(accessoryScanResult: AccessoryScanResult): Boolean {
        val shouldConnect = when (accessoryScanResult) {
            is IPScanResult, is ThreadScanResult -> ConnectionUtils.isWifiConnected(applicationContext)
            else -> true
        }

        if (!shouldConnect) {
            return false
        }

        // Limit the amount of bluetooth connections at any given time.
        if (accessoryScanResult is BluetoothScanResult &&
            AccessoryConnectionManager.getActiveBluetoothConnectionCount() >= 7
        ) {
            return false
        }

        return true
    }

    fun reloadAllChangesFromNewConnection(
        accessory: Accessory,
        accessoryConnectionCallback: AccessoryConnectionCallback? = null
    ) {
        // An invalid Accessory (deleted or from a closed realm) cannot be read, so nothing is
        // reloaded. A null uuid also skips everything.
        if (!accessory.isValid) {
            return
        }
        accessory.uuid?.let { uuid ->
            loadLatestAnimationsForAurora(
                uuid,
                accessoryConnectionCallback,
                true
            )
            writeController.readPluginFromAccessory(uuid)
            writeController.readRemotesFromAccessory(uuid)
        }
    }

    /**
     * LightTalk always syncs, IP syncs conditionally, and every other scan result type never
     * syncs.
     */
    private fun shouldSyncAccessoryMetaData(accessoryScanResult: AccessoryScanResult): Boolean {
        return when (accessoryScanResult) {
            is LightTalkScanResult -> {
                true
            }

            is IPScanResult -> {
                shouldSyncIPAccessoryMetaData(accessoryScanResult)
            }

            else -> {
                false
            }
        }
    }

    /**
     * Decides whether an IP accessory needs its metadata synced. The scanned config number
     * overwrites the stored one before the comparison, so a later failed sync must put the old
     * value back. If the scan has no c# or no id, both numbers stay 0 and the answer is always
     * true.
     */
    private fun shouldSyncIPAccessoryMetaData(accessoryScanResult: IPScanResult): Boolean {
        val cHash = accessoryScanResult.cHash
        val id = accessoryScanResult.id
        var configNumber = 0
        var oldConfigNumber = 0
        // The stored config number is replaced by the scanned one before comparing
        if (cHash != null && id != null) {
            configNumber = cHash.toInt()
            oldConfigNumber = SharedPreferenceHelpers.getConfigNumber(this, id)
            SharedPreferenceHelpers.putConfigNumber(this, id, configNumber)
        }

        // A stored 0 means nothing was recorded yet, so it counts as changed. For example, stored
        // 5 and scanned "6" give true, while stored 6 and scanned "6" give false.
        val configNumberHasChanged = oldConfigNumber == 0 || oldConfigNumber != configNumber

        // The first accessory row has the uuid "<pairingId>-1". If that row is missing, or it has
        // one service or fewer, a sync is forced even when the config number is unchanged.
        val hasMoreThanOneService = Realm.getDefaultInstance().use { realm ->
            realm.where(Accessory::class.java)
                .equalTo(
                    "uuid",
                    accessoryScanResult.accessoryPairingId() + "-1"
                )
                .equalTo("deleted", false)
                .findFirst()?.let { it.services!!.size > 1 } ?: false
        }

        return configNumberHasChanged || !hasMoreThanOneService
    }

    private fun buildAccessoryMetaDataSync(connection: AccessoryConnection): AccessoryMetaDataSync? {
        when (connection) {
            is LightTalkConnection -> {
                return LightTalkMetaDataSync(connection.lightTalkScanResult)
            }

            is IPConnection -> {
                // This realm is not closed here. The open instance is handed to IPMetaDataSync.
                val realm = Realm.getDefaultInstance()
                val homeUUID = Helpers.getHomeUuidForConnection(realm, connection)
                return IPMetaDataSync(realm, homeUUID, AccessoryServerRequest(connection))
            }
        }

        return null
    }

    internal fun getAccessoriesIfConfigChanged(
        accessoryScanResult: AccessoryScanResult,
        connection: AccessoryConnection,
        notifyConnectionEstablished: Boolean,
        accessoryConnectionCallback: AccessoryConnectionCallback?
    ) {
        // When the pairing ids differ, nothing is synced or notified and the callback is never
        // called.
        if (accessoryScanResult.accessoryPairingId() != connection.accessoryPairingId()) {
            return
        }
        // This must be read before shouldSyncAccessoryMetaData runs, because that call stores the
        // newly scanned number. The value read here is what onSyncFailure restores.
        val oldConfigNumber =
            SharedPreferenceHelpers.getConfigNumber(this, accessoryScanResult.accessoryPairingId())
        if (shouldSyncAccessoryMetaData(accessoryScanResult)) {
            JalnerelLog.d("HubConnectionService", "Hub connection get accessories, config changed: ${connection.accessoryPairingId()}")

            val sync = buildAccessoryMetaDataSync(connection)
            // buildAccessoryMetaDataSync returns null for connections that are neither LightTalk
            // nor IP. In that case neither callback runs, and notifyConnection and onConnected are
            // not called.
            sync?.syncAccessories(object : AccessoryMetaDataSyncCallback {
                override fun onSynced(accessories: List<Accessory>) {
                    JalnerelLog.d("HubConnectionService", "Got accessories")
                    broadcastAccessoryChanged()

                    if (notifyConnectionEstablished) {
                        notifyConnection(connection)
                        accessoryConnectionCallback?.onConnected(connection)
                    }
                }

                override fun onSyncFailure(exception: Exception?) {
                    exception?.let { throwable ->
                        JalnerelLog.d("HubConnectionService", "Failed to get accessories: ", throwable)
                    }

                    // Restoring the previous number lets the next scan see a change again and
                    // retry the sync.
                    SharedPreferenceHelpers.putConfigNumber(
                        this@HubConnectionService,
                        accessoryScanResult.accessoryPairingId(),
                        oldConfigNumber
                    )

                    // On failure the caller is still told it connected. notifyConnection is
                    // skipped, so reachability and the listeners are not updated.
                    if (notifyConnectionEstablished) {
                        accessoryConnectionCallback?.onConnected(connection)
                    }
                }
            })
        } else {
            if (notifyConnectionEstablished) {
                JalnerelLog.d("HubConnectionService", "notify connection")
                notifyConnection(connection)
                JalnerelLog.d("HubConnectionService", "after connecting connection established")
                accessoryConnectionCallback?.onConnected(connection)
            }
        }
    }

    private fun createConnectionForPairing(
        accessoryScanResult: AccessoryScanResult,
        accessoryPairSetup: AccessoryPairSetup,
        accessoryPairingId: String
    ): AccessoryConnection? {
        // Any existing connection for this pairing id is torn down first, so the manager holds at
        // most one connection per id. This happens even when no new connection is created below.
        AccessoryConnectionManager.removeAndDisconnectConnection(accessoryPairingId)
        val connection = when {
            // LightTalk reuses the connection already opened during pair setup. A scan result and
            // pair setup of different kinds produce null.
            accessoryScanResult is LightTalkScanResult && accessoryPairSetup is LightTalkPairSetup -> {
                accessoryPairSetup.lightTalkConnection
            }

            accessoryScanResult is IPScanResult && accessoryPairSetup is IPPairSetup -> {
                IPConnection(
                    accessoryPairingId,
                    Helpers.getHostAddresses(accessoryScanResult),
                    accessoryScanResult.port,
                    accessoryScanResult.serviceName + accessoryScanResult.regType,
                    this
                )
            }

            else -> {
                null
            }
        }
        connection?.let { AccessoryConnectionManager.addConnection(accessoryPairingId, it) }
        return connection
    }

    fun createConnectionForScanResult(
        accessoryScanResult: AccessoryScanResult,
        accessoryPairingId: String
    ): AccessoryConnection? {
        // The old connection is removed even when the result type is unsupported and null is
        // returned.
        AccessoryConnectionManager.removeAndDisconnectConnection(accessoryPairingId)
        val connection = when (accessoryScanResult) {
            is BluetoothScanResult -> {
                BluetoothConnection(accessoryScanResult)
            }

            is IPScanResult -> {
                IPConnection(
                    accessoryPairingId,
                    Helpers.getHostAddresses(accessoryScanResult),
                    accessoryScanResult.port,
                    accessoryScanResult.serviceName + accessoryScanResult.regType,
                    this
                )
            }

            is ThreadScanResult -> {
                ThreadConnection(
                    accessoryScanResult
                )
            }

            else -> {
                null
            }
        }

        connection?.let { connectionToAdd ->
            AccessoryConnectionManager.addConnection(accessoryPairingId, connectionToAdd)
            // Authentication is loaded only on this scan-result path. The pairing path does not
            // load it.
            loadConnectionAuthentication(connectionToAdd)
        }
        return connection
    }

    fun notifyConnection(connection: AccessoryConnection) {
        // The accessory is marked reachable before listeners are told, so listeners see the
        // updated state.
        setReachable(connection.accessoryPairingId())
        for (listener in connectionsListeners) {
            JalnerelLog.d("HubConnectionService", "Refreshing home")
            listener.gotConnection(connection)
        }

        Realm.getDefaultInstance()
            .where(Accessory::class.java)
            .equalTo("accessoryPairingId", connection.accessoryPairingId())
            .equalTo("deleted", false)
            .findAll()
            .filter { accessory -> accessory.isEssentials }
            .forEach { jalnerelNetworking.informCloudIfEssentialsAreUsingBLEorThread(connection is ThreadConnection) }
    }

    fun notifyConnecting(connection: AccessoryConnection) {
        for (listener in connectionsListeners) {
            listener.startConnecting(connection)
        }
    }

    internal fun notifyUnreachable(connection: AccessoryConnection) {
        JalnerelLog.d("HubConnectionService", "There are ${connectionsListeners.size} connection listeners")
        for (listener in connectionsListeners) {
            listener.unreachableConnection(connection)
        }
    }

    fun listenForCharacteristicChanges(accessoryConnection: AccessoryConnection) {
        val characteristics = ArrayList<Characteristic>()
        val accessories = Realm.getDefaultInstance()
            .use { realm ->
                realm.where(
                    Accessory::class.java
                )
                    .equalTo("accessoryPairingId", accessoryConnection.accessoryPairingId())
                    .equalTo("deleted", false).findAll()
            }

        accessories.forEach { accessory ->
            accessory.services!!.forEach { service ->
                service.characteristics!!.forEach { characteristic ->
                    if (characteristic.permissions!!.contains("ev")) {
                        characteristics.add(characteristic)
                    }
                }
            }
        }

        JalnerelLog.d("HubConnectionService", "EVENTS+++++++")
        characteristics.forEach { characteristic ->
            JalnerelLog.d(
                "HubConnectionService",
                "Event characteristic: ${characteristic.uuid}, ${characteristic.type}"
            )
        }

        // copyFromRealm returns an unmanaged copy, which the callback below can read later without
        // a live realm.
        val firstAccessory = accessories.firstOrNull()?.let { Realm.getDefaultInstance().copyFromRealm(it) }

        CharacteristicRequestHelper.buildCharacteristicRequestForConnection(accessoryConnection)?.registerForCharacteristicUpdates(
            characteristics,
            object : CharacteristicRequestCallback {
                override fun onSuccess(characteristicList: List<Characteristic>) {
                    JalnerelLog.d("HubConnectionService", "Did register for updates")
                    // Thread network setup is skipped while the accessory is updating.
                    firstAccessory?.let { notNullAccessory ->
                        if (!notNullAccessory.isUpdating) {
                            setupThreadNetworkForAccessory(
                                notNullAccessory,
                                accessoryConnection
                            )
                        }
                    }

                }

                override fun onFailure(exception: Exception) {
                    JalnerelLog.d("HubConnectionService", "Did fail to register for updates")
                }
            })

        // For Bluetooth and Thread, provisioning is also started right away, whatever the outcome
        // of the registration request.
        if (accessoryConnection is BluetoothConnection || accessoryConnection is ThreadConnection) {
            firstAccessory?.accessoryPairingId?.let { accessoryPairingId ->
                AccessoryRealmFinder.findAccessoryListCopyByPairingId(
                    accessoryPairingId
                ).first { !it.isDeleted }?.let { newAccessory ->
                    if (!newAccessory.isUpdating) {
                        JalnerelLog.d("HubConnectionService", "Trigger provisioning")
                        setupThreadNetworkForAccessory(newAccessory, accessoryConnection)
                    } else {
                        JalnerelLog.d("HubConnectionService", "Not provisioning because ${newAccessory.name} is updating")
                    }
                }
            }
        }
    }

    internal fun setUnreachable(accessoryId: String) {
        JalnerelLog.d("HubConnectionService", "Setting connection to unreachable: $accessoryId")
        // The connection is disconnected before the rows are changed. Every non-deleted accessory
        // sharing this pairing id is then marked unreachable.
        AccessoryConnectionManager.getConnection(accessoryId)?.disconnect(
            accessoryId,
            "Active bluetooth connection count exceeds connection limit"
        )

        JalnerelLog.d("HubConnectionService", "Before realm update")
        val accessories = Realm.getDefaultInstance()
            .where(Accessory::class.java)
            .equalTo("accessoryPairingId", accessoryId)
            .equalTo("deleted", false)
            .findAll()
        accessories.forEach { JalnerelLog.d("HubConnectionService", "${it.name} is reachable: ${it.isReachable}") }

        AccessoryDAO.setAllReachable(false, accessoryId)
        JalnerelLog.d("HubConnectionService", "After realm update")
        val accessories2 = Realm.getDefaultInstance()
            .where(Accessory::class.java)
            .equalTo("accessoryPairingId", accessoryId)
            .equalTo("deleted", false)
            .findAll()
        accessories2.forEach { JalnerelLog.d("HubConnectionService", "${it.name} is reachable: ${it.isReachable}") }
        // Pending writes for this device are dropped, so they are not sent after a reconnect.
        writeController.clearQueueForDevice(accessoryId)

        // The broadcast comes last, so receivers read the already-updated reachability.
        broadcastReachabilityChanged(accessoryId)
    }
}
