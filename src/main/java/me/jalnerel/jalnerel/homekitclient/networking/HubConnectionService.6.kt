package me.jalnerel.jalnerel.homekitclient.networking

import android.app.Service
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.github.druk.rxdnssd.BonjourService
import io.realm.Realm
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.homekitclient.networking.bluetooth.BluetoothConnection
import me.jalnerel.jalnerel.homekitclient.networking.bluetooth.BluetoothScanResult
import me.jalnerel.jalnerel.homekitclient.networking.ip.IPScanResult
import me.jalnerel.jalnerel.homekitclient.networking.thread.ThreadScanResult
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.CacheAuroraServiceInfo
import me.jalnerel.jalnerel.models.dao.AccessoryRealmFinder
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class HubConnectionService : Service(), AccessoryScannerListener {

    /**
     * This listener is where scan results are given to a callback.
     */
    internal var devicesConnectionListener: AccessoryScannerListener? = null
    private var ipv4ServiceSubscription: Subscription? = null
    private var startedScanningAt: Long? = null
    internal var serviceDiscoveryJob: CompletableJob = SupervisorJob()
    private val serviceScope = CoroutineScope(Dispatchers.IO + serviceJob)
    private val bluetoothConnectionQueue = AccessoryConnectionQueue()
    /**
     * Pairing ids waiting for their service to reappear. Each id is removed once it matches a
     * resolved record.
     */
    internal val retryConnectionRequestList = ArrayList<String>()
    /**
     * A single listener instance is reused for every discovery start.
     */
    private val discoveryListener: NsdManager.DiscoveryListener = ServiceDiscoveryListener(this)

    private fun subscribeToBonjourServicesAlt() {
        serviceScope.launch {
            // Wait for the previous discovery job to finish before replacing it, so only one job
            // is ever current.
            serviceDiscoveryJob.cancelAndJoin()
            serviceDiscoveryJob = SupervisorJob()
            try {
                JalnerelLog.d("nsdDiscover: Hub", "try start service discover")
                // NsdManager throws IllegalArgumentException when this same listener is already
                // registered, so a repeated call only logs and keeps the existing discovery
                // running.
                nsdManager.discoverServices("_nanoleafms._tcp", NsdManager.PROTOCOL_DNS_SD, discoveryListener)
            } catch (e: IllegalArgumentException) {
                JalnerelLog.d("nsdDiscover: Hub", "service discover already in use")
            }
        }
    }

    internal fun startResolveService(newBonjourService: NsdServiceInfo) {
        nsdManager.resolveService(newBonjourService, ServiceResolveListener(this))
    }

    private fun unsubscribeFromServices() {
        if (ipv4ServiceSubscription != null) {
            ipv4ServiceSubscription!!.unsubscribe()
            ipv4ServiceSubscription = null
        }

        // Removal callbacks run before the list is cleared, so listeners see every result that
        // goes away.
        for (result in accessoryScanResults) {
            onScanResultRemoved(result)
        }
        clearAccessoryScanResults()

        JalnerelLog.d("HubConnectionService", "Stopping constant listener")
    }

    private fun subscribeToBonjourServicesRx() {
        // Drop the old subscription and all known results first, so a restart never leaves two
        // browses feeding the same list.
        unsubscribeFromServices()
        JalnerelLog.d("UnconfiguredAurora", "start scan")

        ipv4ServiceSubscription = bonjourServiceManager.browse("_nanoleafms._tcp", "local.")
            .compose(bonjourServiceManager.resolve())
            .compose(bonjourServiceManager.queryIPRecords())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ newBonjourService ->
                JalnerelLog.d("HubConnectionService", "Call Bonjour Service from hub! ${newBonjourService.hostname} ${newBonjourService.inetAddresses}")

                var resultToCheck: AccessoryScanResult = IPScanResult(newBonjourService)
                if (newBonjourService.isLost) {
                    val airServed = newBonjourService.serviceName
                    removeAccessoryScanResult(airServed)
                    onScanResultRemoved(resultToCheck)
                } else {
                    val airServed = newBonjourService.serviceName

                    Realm.getDefaultInstance().use { realm ->
                        val cacheAuroraServiceInfo = realm.where(CacheAuroraServiceInfo::class.java)
                            .equalTo("serviceName", airServed)
                            .findFirst()
                        // The cache is only updated for services already cached. An address
                        // missing from the new record never counts as a change; only a present one
                        // that differs from the cached value does.
                        if (cacheAuroraServiceInfo != null) {
                            var ipAddressChanged = false
                            if (newBonjourService.inet4Address?.hostAddress != null) {
                                if (newBonjourService.inet4Address.hostAddress != cacheAuroraServiceInfo.inet4AddressIp) {
                                    ipAddressChanged = true
                                }
                            }
                            if (newBonjourService.inet6Address?.hostAddress != null) {
                                if (newBonjourService.inet6Address.hostAddress != cacheAuroraServiceInfo.inet6AddressIp) {
                                    ipAddressChanged = true
                                }
                            }
                            if (ipAddressChanged) {
                                CacheAuroraServiceInfo(IPScanResult(newBonjourService)).save()
                            }
                        }
                    }

                    // If the new record has no IPv4 address but the stored result for the same
                    // service name has one, that address is carried into the result handed to
                    // listeners.
                    var resultInfo:BonjourService = newBonjourService
                    val currentAccessory = getAccessoryScanResult(airServed)
                    if (currentAccessory != null) {
                        val builder: BonjourService.Builder = BonjourService.Builder(resultInfo)
                        if (currentAccessory is IPScanResult && currentAccessory.inet4Address != null) {
                            if (resultInfo.inet4Address == null) {
                                JalnerelLog.d("HubConnectionService", "Reused Inet4 address! ${currentAccessory.inet4Address}")
                                builder.inet4Address(currentAccessory.inet4Address)
                            }
                        }
                        resultInfo = builder.build()
                    }
                    addAccessoryScanResults(airServed, resultToCheck)

                    for (accessoryId in retryConnectionRequestList) {
                        // Records without an "id" TXT entry can never match a retry request.
                        if (resultInfo.txtRecords.get("id") == null){
                            continue
                        }
                        // Only the first matching id is consumed. The break right after remove is
                        // what keeps the loop from iterating a list it just modified.
                        if (resultInfo.txtRecords.get("id") as String == accessoryId) {
                            JalnerelLog.d("HubConnectionService", "is in retryConnectionRequestList: ${newBonjourService.hostname}")
                            // The retry listener gets the result built before the IPv4 carry-over.
                            // The found callback below gets the merged one.
                            devicesConnectionListener?.onScanResultFound(resultToCheck)
                            retryConnectionRequestList.remove(accessoryId)
                            break
                        }
                    }
                    resultToCheck = IPScanResult(resultInfo)

                    // DNSSD sets MORE_COMING while more results are queued, so the found callback
                    // runs only once per batch, for the last record.
                    val moreComing = (resultInfo.flags and com.github.druk.dnssd.DNSSD.MORE_COMING) != 0
                    if (!moreComing) {
                        JalnerelLog.d("HubConnectionService", "Call back from hub! $resultToCheck")
                        onScanResultFound(resultToCheck)
                    } else {
                        JalnerelLog.d("HubConnectionService", "MORE COMING CHECK is false: ${newBonjourService.hostname}")
                    }
                }
            }, { error ->
                Log.e("HubConnectionService", "Resolve failed ", error)
                // On API level 24 (N) and above, an UnsupportedOperationException from this browse
                // switches to platform NsdManager discovery. Other errors end the scan without a
                // retry.
                if (error is UnsupportedOperationException && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    subscribeToBonjourServicesAlt()
                }
            })
    }

    internal fun tryConnectToDevice(accessoryScanResult: AccessoryScanResult, accessoryConnectionCallback: AccessoryConnectionCallback?) {
        JalnerelLog.d("HubConnectionService", "tryConnectToDevice: the accessory scan result is: $accessoryScanResult")
        // No pairing id means there is nothing to connect to, and the call is a no-op.
        if (accessoryScanResult.accessoryPairingId() != null) {
            val accessoryId = accessoryScanResult.accessoryPairingId()
            val currentConnection : AccessoryConnection? = AccessoryConnectionManager.getConnection(accessoryId!!)
            val updatingAccessories = AccessoryRealmFinder.findAccessoryListCopyByPairingId(accessoryScanResult.accessoryPairingId()).any { it.isUpdating() }
            JalnerelLog.d("HubConnectionService", "${accessoryScanResult.accessoryPairingId()} is updating : ${updatingAccessories}")
            val isThreadScanResult = accessoryScanResult is ThreadScanResult
            // A Thread result is ignored while any accessory with this pairing id is updating.
            if (isThreadScanResult && updatingAccessories) {
                JalnerelLog.d("HubConnectionService", "${accessoryScanResult.accessoryPairingId()} is updating so not going to connect")
                return
            } else if (currentConnection == null) {
                val existingAccessory =
                    Realm.getDefaultInstance().use { realm ->
                        realm.where(Accessory::class.java)
                            .equalTo("deleted", false)
                            .equalTo("accessoryPairingId", accessoryScanResult.accessoryPairingId())
                            .findFirst()
                    }
                // Connections are created only for accessories stored in Realm and not marked
                // deleted.
                if (existingAccessory != null) {
                    JalnerelLog.d("HubConnectionService", "tryConnectToDevice: start new connection for $existingAccessory")
                    // The accessory can also match an existing connection under another key. If it
                    // does, no second connection is made.
                    if (AccessoryConnectionManager.getConnection(existingAccessory) != null) return
                    JalnerelLog.d("HubConnectionService", "Starting connection!")

                    val currentConnect: AccessoryConnection? = createConnectionForScanResult(accessoryScanResult, accessoryScanResult.accessoryPairingId()!!)
                    if (currentConnect != null) {
                        notifyConnecting(currentConnect)
                        JalnerelLog.d("HubConnectionService", "Trying to connect to: " + accessoryScanResult.accessoryPairingId())
                        currentConnect.addAccessoryConnectionCallback(ConnectToDeviceCallback(this, currentConnect, accessoryScanResult, accessoryConnectionCallback))
                        JalnerelLog.d("HubConnectionService", "Current connection is $currentConnect")
                        // Bluetooth attempts go through the queue so they run one at a time. Other
                        // transports connect at once.
                        if (currentConnect is BluetoothConnection) {
                            bluetoothConnectionQueue.queueConnectionAttempt(currentConnect)
                        } else {
                            currentConnect.connect()
                        }
                    } else {
                        return
                    }
                } else {
                    return
                }
            } else {
                JalnerelLog.d("HubConnectionService", "There already is a connection for that id! ${currentConnection.accessoryPairingId()}")
                // A connection still waiting in the Bluetooth queue is left alone.
                if (!bluetoothConnectionQueue.isConnectionQueued(currentConnection)) {
                    // A disconnected connection is replaced, and so is a Bluetooth one when a
                    // Thread result arrives. The recursive call relies on the removal so that it
                    // takes the new-connection branch.
                    if (currentConnection.isDisconnected() || (currentConnection is BluetoothConnection && isThreadScanResult)) {
                        JalnerelLog.d("HubConnectionService", "Removing existing connection ${accessoryScanResult.accessoryPairingId()}")
                        AccessoryConnectionManager.removeAndDisconnectConnection(currentConnection.accessoryPairingId() as String)
                        tryConnectToDevice(accessoryScanResult, accessoryConnectionCallback)
                        // Replacing a connection may free room for Bluetooth accessories that were
                        // waiting.
                        connectToPendingBluetoothAccessories()
                    } else {
                        // fetch the accessories again if the accessory configuration has changed
                        getAccessoriesIfConfigChanged(accessoryScanResult, currentConnection, false, accessoryConnectionCallback)
                    }
                } else {
                    return
                }
            }
        } else {
            return
        }
    }

    /**
     * Only Bluetooth scan results are tried here, and only those whose connection is missing or
     * disconnected.
     */
    private fun connectToPendingBluetoothAccessories() {
        for (scanResult in accessoryScanResults) {
            if (scanResult is BluetoothScanResult) {
                val pairingId = scanResult.accessoryPairingId()

                val connection = AccessoryConnectionManager.getConnection(pairingId)
                if (connection != null && !connection.isDisconnected()) {
                    continue
                }
                if (canConnectToAccessoryScanResult(scanResult)) {
                    tryConnectToDevice(scanResult, null)
                }
            }
        }
    }

    fun connectToAccessory(accessoryPairingId: String?, accessoryConnectionCallback: AccessoryConnectionCallback?) {
        val result = accessoryScanResults.firstOrNull { it.accessoryPairingId() == accessoryPairingId }
        if (result != null) {
            // At 7 or more active Bluetooth connections, the least recently used one is dropped
            // before the new attempt. For example, 7 active minus 1 dropped plus this one gives 7
            // again.
            if (result is BluetoothScanResult && AccessoryConnectionManager.getActiveBluetoothConnectionCount() >= 7) {
                val connection = AccessoryConnectionManager.findLruBluetoothConnection()
                connection?.disconnect(accessoryPairingId, "Active bluetooth connection count exceeds connection limit")
            }
            if (canConnectToAccessoryScanResult(result)) {
                // The attempt is posted to the main looper, so it always starts on the main
                // thread.
                Handler(Looper.getMainLooper())
                    .post(ConnectToAccessoryRunnable(this, result, accessoryConnectionCallback))
            }
        }
    }

    fun connectToAccessory(accessory: Accessory, accessoryConnectionCallback: AccessoryConnectionCallback?) {
        connectToAccessory(accessory.accessoryPairingId, accessoryConnectionCallback)
    }

    fun connectToUnconnectedDevices(accessoryConnectionCallback: AccessoryConnectionCallback?) {
        // The queue thread must be running before results below can queue Bluetooth attempts.
        bluetoothConnectionQueue.startConnectionAttemptsThread()

        // The listener is created once. Later calls keep the first callback, and their own
        // callback is not used for the listener.
        if (devicesConnectionListener == null) {
            JalnerelLog.d("HubConnectionService", "Added connectToUnconnectedDevices listener")
            devicesConnectionListener = UnconnectedDevicesListener(this, accessoryConnectionCallback)
            addAccessoryScannerListener(devicesConnectionListener!!)
        }
        // Cached services are offered before the current scan results, so known hubs are tried
        // without waiting for discovery.
        Realm.getDefaultInstance().use { realm ->
            val auroraList = realm.where(CacheAuroraServiceInfo::class.java).findAll()
            for (auroraService in auroraList) {
                devicesConnectionListener?.onScanResultFound(IPScanResult(auroraService))
            }
        }

        for (result in accessoryScanResults) {
            JalnerelLog.d("HubConnectionService", "Try to reconnect ${result.name()} with null ${devicesConnectionListener == null}")
            devicesConnectionListener?.onScanResultFound(result)
        }
        if (isPairedWithBluetoothAccessories) {
            startScanningForLightTalkAccessories()
        }
        // Marks the start of this scan pass.
        startedScanningAt = System.currentTimeMillis()
    }

}
