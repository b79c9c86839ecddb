package me.jalnerel.jalnerel.homekitclient.networking

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.WifiManager
import android.os.IBinder
import android.util.Log
import io.realm.Realm
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.homekitclient.networking.light_talk.LightTalkScanResult
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Home
import me.jalnerel.jalnerel.models.dao.AccessoryDAO
import org.json.JSONException
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap

class HubConnectionService : Service(), AccessoryScannerListener {

    /**
     * SupervisorJob keeps one failed launch from cancelling the other receiver registrations.
     */
    private val serviceJob: CompletableJob = SupervisorJob()
    private val serviceScope = CoroutineScope(Dispatchers.IO + serviceJob)
    private var isRunning = false
    private val connectionsListeners = ArrayList<ConnectionsListener>()
    private val accessoryScannerListeners: MutableList<AccessoryScannerListener> =
        Collections.synchronizedList(ArrayList<AccessoryScannerListener>())
    private val foundServicesHashMap = HashMap<String, AccessoryScanResult>()
    internal val retryConnectionRequestList = ArrayList<String>()

    private var startedScanningAt: Long? = null
    private var auroraCount = 0

    override fun onCreate() {
        super.onCreate()
        //Start the write controller singleton processing.
        writeController
        // Only the current, non-deleted home is counted. With no such home, auroraCount stays 0.
        val currentHome = realm.where(Home::class.java).equalTo("isCurrentHome", true)
            .equalTo("deleted", false)
            .findFirst()
        val allAccessories: List<Accessory> =
            currentHome?.let {
                realm.where(Accessory::class.java).equalTo("home.uuid", it.uuid)
                    .equalTo("deleted", false)
                    .findAll()
            } ?: emptyList()
        for (a in allAccessories) {
            if (a.isLightPanel) {
                auroraCount++
            }
        }
        // A JSONException from the default plugins is logged and service creation continues.
        try {
            setDefaultPlugins()
        } catch (e: JSONException) {
            Log.e(TAG, "Error getting default plugins", e)
        }
    }

    override fun onDestroy() {
        JalnerelLog.d(TAG, "destroy")
        // Cancelling first stops pending receiver registrations before teardown. Accessories are
        // then marked unreachable because no connection outlives the service.
        serviceJob.cancel()
        unsubscribeFromServices()
        AccessoryDAO.setAllUnreachable()
        writeController.stopWrites()
        writeController.clearQueuedWrites()
        writeController.clearQueuedReads()
        realm.close()
        super.onDestroy()
    }

    /**
     * Same queue teardown as onDestroy, but connections, receivers and scan results are kept.
     */
    fun clearQueues() {
        JalnerelLog.d(TAG, "Clearing queues")
        writeController.stopWrites()
        writeController.clearQueuedWrites()
        writeController.clearQueuedReads()
        realm.close()
    }

    override fun onBind(intent: Intent): IBinder? {
        isRunning = false;
        return binder
    }

    override fun onUnbind(intent: Intent): Boolean {
        JalnerelLog.d(TAG, "Unbound")
        AccessoryConnectionManager.disconnectConnections()
        connectionsListeners.clear()
        accessoryScannerListeners.clear()
        retryConnectionRequestList.clear()

        JalnerelLog.d("MQTT", "Unbound")
        mqttController.cleanUp()

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. Registration happens in background coroutines from clientBound, so unbinding
        // early can reach this point first.
        try {unregisterReceiver(wifiChangeReceiver)} catch (e: IllegalArgumentException) {JalnerelLog.d(TAG, "Could not unregister reciever", e)}
        try {unregisterReceiver(accessoryChangeReceiver)} catch (e: IllegalArgumentException) {JalnerelLog.d(TAG, "Could not unregister reciever", e)}
        try {unregisterReceiver(mqttChangeListener)} catch (e: IllegalArgumentException) {JalnerelLog.d(TAG, "Could not unregister reciever", e)}

        isRunning = false
        return super.onUnbind(intent)
    }

    fun listenForConnections(listener: ConnectionsListener) {
        // Each listener is added once and immediately receives every current connection.
        if (!connectionsListeners.contains(listener)) {
            JalnerelLog.d(TAG, "Added connection listener")
            connectionsListeners.add(listener)
            for (connection in AccessoryConnectionManager.getConnections()) {
                listener.gotConnection(connection)
            }
        }
    }

    fun stopListeningForConnections(listener: ConnectionsListener?): Boolean {
        // A null listener counts as removed and returns true.
        return if (listener == null) true else connectionsListeners.remove(listener)
    }

    @Synchronized
    fun addAccessoryScannerListener(accessoryScannerListener: AccessoryScannerListener) {
        if (!accessoryScannerListeners.contains(accessoryScannerListener)) {
            accessoryScannerListeners.add(accessoryScannerListener)
        }
    }

    @Synchronized
    fun removeAccessoryScannerListener(accessoryScannerListener: AccessoryScannerListener) {
        if (accessoryScannerListeners.contains(accessoryScannerListener)) {
            accessoryScannerListeners.remove(accessoryScannerListener)
        }
    }

    /**
     * Opens and closes its own Realm instance, separate from the service's realm.
     */
    fun isPairedWithBluetoothAccessories(): Boolean = Realm.getDefaultInstance().use { realm  ->
        realm.where(Accessory::class.java)
            .equalTo("deleted", false)
            .findAll().any {
                // Accessories with a null type count as non-Bluetooth.
                it.accessoryType?.let { type -> Accessory.IsBluetoothAccessoryType(type) } == true
            }
    }

    fun startScanningForLightTalkAccessories() {
        threadScanner.setAccessoryScannerListener(this)
        threadScanner.startScanning()
        bluetoothScanner.setAccessoryScannerListener(this)
        bluetoothScanner.startScanning()
    }

    fun stopScanningForLightTalkAccessories() {
        // The scanner listener is detached before each scanner is stopped.
        threadScanner.setAccessoryScannerListener(null)
        threadScanner.stopScanning()
        bluetoothScanner.setAccessoryScannerListener(null)
        bluetoothScanner.stopScanning()
    }

    fun getConnectionState(accessory: Accessory?): ConnectionState {
        val connection = AccessoryConnectionManager.getConnection(accessory)
        JalnerelLog.d(TAG, "GetConnectionState: " + accessory?.name + " started scanning at " + startedScanningAt)
        JalnerelLog.d(TAG, "GetConnectionState: Current time is " + System.currentTimeMillis())

        // Default to connecting until the connection state is known.
        var state = ConnectionState.Connecting

        if (connection != null) {
            JalnerelLog.d(TAG, "GetConnectionState: " + accessory?.name + " connection is not null")
            if (connection.isConnected) {
                state = ConnectionState.Connected
            } else if (connection.hasAttemptedConnection() && connection.isDisconnected) {
                state = ConnectionState.Unreachable
            }
        } else {
            // If not connection and it's been 15 second since we started scanning, consider it unreachable.
            if (startedScanningAt != null && System.currentTimeMillis() - startedScanningAt!! > 15000) {
                state = ConnectionState.Unreachable
            }
        }
        return state
    }

    enum class ConnectionState {
        Connecting,
        Connected,
        Unreachable
    }

    @Synchronized
    override fun onScanResultFound(accessoryScanResult: AccessoryScanResult?) {
        accessoryScanResult?.let { accessoryScanResult ->
            val serviceName = accessoryScanResult.name()
            addAccessoryScanResults(serviceName, accessoryScanResult)

            if (accessoryScanResult is LightTalkScanResult) {
                // Only LightTalk results mark an accessory reachable. Nothing here marks it
                // unreachable again.
                updateAccessoryReachability(accessoryScanResult.accessoryPairingId(), true)
            }
        }
        // Notify listeners
        accessoryScannerListeners.listIterator().forEach { it.onScanResultFound(accessoryScanResult) }
    }

    @Synchronized
    override fun onScanResultRemoved(accessoryScanResult: AccessoryScanResult?) {
        //NOTE: Found results are kept, only the listeners are notified.
        // Notify listeners
        accessoryScannerListeners.listIterator().forEach { it.onScanResultRemoved(accessoryScanResult) }
    }

    @Synchronized
    override fun onScanError(errorMessage: String?) {
        accessoryScannerListeners.listIterator().forEach { it.onScanError(errorMessage) }
    }

    /**
     * Update the reachability of the accessory with accessoryPairingId in the Realm
     */
    private fun updateAccessoryReachability(accessoryPairingId: String, isReachable: Boolean) {
        // Only the first matching non-deleted accessory is updated. No match means no write.
        Realm.getDefaultInstance().use {
            it.where(Accessory::class.java)
                .equalTo("accessoryPairingId", accessoryPairingId)
                .equalTo("deleted", false).findFirst()?.let { accessory ->
                    it.executeTransaction { accessory.isReachable = isReachable }
                }
        }
    }

    fun clientBound() {
        // Setup runs once per bind cycle. onBind and onUnbind reset isRunning, so the next
        // clientBound registers receivers and reconnects again.
        if (!isRunning) {
            isRunning = true
            // Existing connections are dropped before reconnecting, so each bind starts from a
            // fresh set.
            AccessoryConnectionManager.disconnectConnections()

            // Register changes to the wifi.
            serviceScope.launch {
                val wifiChangeListener = IntentFilter()
                wifiChangeListener.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                registerReceiver(wifiChangeReceiver, wifiChangeListener)
            }
            serviceScope.launch {
                val mqttChangeListener = IntentFilter()
                mqttChangeListener.addAction("me.jalnerel.jalnerel.MQTT_CONNECTION_PENDING")
                registerReceiver(this@HubConnectionService.mqttChangeListener, mqttChangeListener)
            }
            serviceScope.launch {
                val accessoryChangeListener = IntentFilter()
                accessoryChangeListener.addAction("me.jalnerel.jalnerel.ACCESSORY_REACHABILITY_CHANGED")
                registerReceiver(accessoryChangeReceiver, accessoryChangeListener)
            }

            mqttController.connectToMQTTBroker(
                { },
                { }
            )
            connectToUnconnectedDevices(null)
            subscribeToBonjourServices()
        }
    }

    private val binder = HubConnectionBinder()

    private val wifiChangeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            connectToUnconnectedDevices(null)
        }
    }

    private val mqttChangeListener = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            mqttController.connectToMQTTBroker({ }, { })
        }
    }

    private val accessoryChangeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            connectToUnconnectedDevices(null)
        }
    }

    @Synchronized
    fun addAccessoryScanResults(service: String, scanResult: AccessoryScanResult) {
        // A later result with the same service name replaces the earlier one.
        foundServicesHashMap[service] = scanResult
    }

    @Synchronized
    fun getAccessoryScanResult(service: String): AccessoryScanResult? {
        return if (foundServicesHashMap.containsKey(service)) {
            foundServicesHashMap[service]
        } else null
    }

    /**
     * HashMap.values is a live view. The lock covers only this getter, not later iteration.
     */
    @get:Synchronized
    val accessoryScanResults: Collection<AccessoryScanResult>
        get() = foundServicesHashMap.values

    @Synchronized
    fun clearAccessoryScanResults() {
        foundServicesHashMap.clear()
    }

    @Synchronized
    fun removeAccessoryScanResult(accessoryName: String) {
        foundServicesHashMap.remove(accessoryName)
    }

    companion object {
        private const val TAG = "HubConnectionService"
    }

}
