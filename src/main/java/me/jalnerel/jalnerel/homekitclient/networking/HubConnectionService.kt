package me.jalnerel.jalnerel.homekitclient.networking

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.NetworkInfo
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Binder
import android.os.Bundle
import android.util.Log
import com.github.druk.rxdnssd.RxDnssd
import com.google.gson.Gson
import io.realm.Realm
import java.util.Collections
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.homekitclient.auroraNetworking.WACRequest
import me.jalnerel.jalnerel.homekitclient.networking.bluetooth.BluetoothScanner
import me.jalnerel.jalnerel.homekitclient.networking.ip.IPScanResult
import me.jalnerel.jalnerel.homekitclient.networking.thread.ThreadScanner
import me.jalnerel.jalnerel.homekitclient.networking.thread_border_router.NetworkManager
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Characteristic
import me.jalnerel.jalnerel.models.User
import me.jalnerel.jalnerel.mqtt.MQTTController
import org.koin.android.ext.android.inject
import rx.Subscription

/**
 * Bound service that tracks wifi changes, Bonjour discovery, MQTT status broadcasts and accessory
 * notifications. It also acts as its own AccessoryScannerListener.
 */
class HubConnectionService : Service(), AccessoryScannerListener {

    companion object {

        // Broadcast actions
        const val ACCESSORIES_CHANGED: String =
            "me.jalnerel.jalnerel.ACCESSORIES_CHANGED"

        const val ACCESSORY_BRIGHTNESS_SENSOR_PROGRESS_CHANGED: String =
            "me.jalnerel.jalnerel.ACCESSORY_BRIGHTNESS_SENSOR_PROGRESS_CHANGED"

        const val ACCESSORY_BRIGHTNESS_SENSOR_STATUS_CHANGED: String =
            "me.jalnerel.jalnerel.ACCESSORY_BRIGHTNESS_SENSOR_STATUS_CHANGED"

        const val ACCESSORY_NEW_BRIGHTNESS_CONFIG: String =
            "me.jalnerel.jalnerel.ACCESSORY_NEW_BRIGHTNESS_CONFIG"

        const val ACCESSORY_NEW_BRIGHTNESS_CONFIG_DATA: String =
            "me.jalnerel.jalnerel.ACCESSORY_NEW_BRIGHTNESS_CONFIG_DATA"

        const val ACCESSORY_NEW_TOUCH_CONFIG: String =
            "me.jalnerel.jalnerel.ACCESSORY_NEW_TOUCH_CONFIG"

        const val ACCESSORY_NEW_TOUCH_CONFIG_DATA: String =
            "me.jalnerel.jalnerel.ACCESSORY_NEW_TOUCH_CONFIG_DATA"

        const val ACCESSORY_PLUGINS_CHANGED: String =
            "me.jalnerel.jalnerel.ACCESSORY_PLUGINS_CHANGED"

        const val ACCESSORY_REACHABILITY_CHANGED: String =
            "me.jalnerel.jalnerel.ACCESSORY_REACHABILITY_CHANGED"

        const val ACCESSORY_RESTORE_PROGRESS_CHANGED: String =
            "me.jalnerel.jalnerel.ACCESSORY_RESTORE_PROGRESS_CHANGED"

        const val ACCESSORY_RESTORE_PROGRESS_COMPLETED: String =
            "me.jalnerel.jalnerel.ACCESSORY_RESTORE_PROGRESS_COMPLETED"

        const val ACCESSORY_RHYTHM_LEGACY_MODE_SET_COMPLETE: String =
            "me.jalnerel.jalnerel.ACCESSORY_RHYTHM_LEGACY_MODE_SET_COMPLETE"

        const val ACCESSORY_SCHEDULES_CHANGED: String =
            "me.jalnerel.jalnerel.ACCESSORY_SCHEDULES_CHANGED"

        // MQTT
        const val MQTT_CONNECTION_CHANGED: String =
            "me.jalnerel.jalnerel.MQTT_CONNECTION_CHANGED"

        const val MQTT_CONNECTION_PENDING: String =
            "me.jalnerel.jalnerel.MQTT_CONNECTION_PENDING"

        const val MQTT_CONNECTION_STATUS: String =
            "me.jalnerel.jalnerel.MQTT_CONNECTION_STATUS"

        const val MQTT_CONNECTION_STATUS_CONNECTED = 0

        /**
         * Also the default status whenever a broadcast carries no status extra.
         */
        const val MQTT_CONNECTION_STATUS_DISCONNECTED = -1

        const val MQTT_USER_NAME: String = "android"

        private val MQTT_BROKER_URL: String = "ssl://broker.example:1883"

        // Service types
        const val NSD_MANAGER_TAG: String = "nsdDiscover: Hub"

        private const val SERVICE_TYPE = "_nanoleafms._tcp"

        // General
        const val REMOTE_FIRMWARE_CHANGE: String =
            "me.jalnerel.jalnerel.REMOTE_FIRMWARE_CHANGE"

        const val TAG: String = "HubConnectionService"

        // Bluetooth
        private const val BLE_CONNECTION_LIMIT = 7
    }

    // region Lazy delegates

    private val jalnerelNetworking: JalnerelNetworking by inject()

    /**
     * Lazy, so the system service is requested after the service's context is attached. In a
     * property initializer it would run during construction, before attachment.
     */
    private val nsdManager: NsdManager by lazy { getSystemService(Context.NSD_SERVICE) as NsdManager }

    private val bluetoothScanner: BluetoothScanner by lazy {
        BluetoothScanner(BluetoothScanner.InitializeRxBleClient(applicationContext))
    }

    private val threadScanner: ThreadScanner by lazy { ThreadScanner(nsdManager, applicationContext) }

    private val gson: Gson by inject()

    private val writeController: WriteController by lazy { WriteController(this, this) }

    private val provisionRepository: ProvisionRepository by inject()

    private val provisioningAccessories = mutableListOf<String>()

    // endregion

    // region BroadcastReceivers

    private var currentSsid: String? = null

    /**
     * Monitors wifi state changes.
     */
    private val wifiChangeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == WifiManager.NETWORK_STATE_CHANGED_ACTION) {
                // A missing NetworkInfo extra gives null, which falls to the else branch and is
                // handled as a disconnect.
                val networkInfo: NetworkInfo? = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO)
                JalnerelLog.d(TAG, "Wifi State Change!")

                if (networkInfo?.isConnected == true) {
                    val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

                    val connectionInfo = wifiManager.connectionInfo

                    // A scan runs only when the SSID differs from the last one seen. A repeated
                    // connected broadcast for the same network only re-subscribes to Bonjour
                    // services.
                    if (connectionInfo.ssid != currentSsid) {
                        currentSsid = connectionInfo.ssid
                        JalnerelLog.d(TAG, "Wifi is avaiable, currentSsid: ${currentSsid!!}")

                        // Scan for and connect to devices on wifi
                        if (!WACRequest.WAC_IN_USE) {
                            // No connection attempt is made while a WAC request is in use, but
                            // Bonjour subscription below still happens.
                            connectToUnconnectedDevices(null)
                        }

                        subscribeToBonjourServices()
                    } else {
                        subscribeToBonjourServices()
                    }
                } else {
                    JalnerelLog.d(TAG, "Wifi is unavaiable")

                    // Set wifi to unreachable
                    setWifiUnreachable()

                    // Go shut down all bonjour request.
                    unsubscribeFromServices()

                    // Clearing the SSID makes the next connected broadcast count as a change, even
                    // for the same network, so a fresh scan runs after any drop.
                    currentSsid = null
                }

                if (User.isUserLoggedIn() && mqttController.isMQTTConnected()) {
                    JalnerelLog.d(TAG, "Client is already connected ???")
                }

            }
        }
    }

    private val mqttChangeListener = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            JalnerelLog.d(TAG, "mqttChangeListener: onReceive")

            val status: Int

            if (intent.action == MQTT_CONNECTION_PENDING) {
                // A pending connection with a disconnected status is dropped first.
                if (intent.extras != null) {
                    val bundle: Bundle? = intent.extras
                    // If the status extra is missing, the default is DISCONNECTED, so a pending
                    // broadcast without a status disconnects the client.
                    status = bundle!!.getInt(MQTT_CONNECTION_STATUS,
                        MQTT_CONNECTION_STATUS_DISCONNECTED)
                    if (status == MQTT_CONNECTION_STATUS_DISCONNECTED) {
                        mqttController.disconnectFromServer()
                    }
                }
            } else if (intent.action == MQTT_CONNECTION_CHANGED) {
                val status = if (intent.extras != null) intent.extras!!.getInt(MQTT_CONNECTION_STATUS,
                    MQTT_CONNECTION_STATUS_DISCONNECTED)
                else MQTT_CONNECTION_STATUS_DISCONNECTED
            }
        }
    }

    /**
     * For listening to the accessory notification changes and processing the message associated with it.
     */
    private val accessoryChangeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == ACCESSORY_REACHABILITY_CHANGED) {
                JalnerelLog.d(TAG, "Accessory was updated")
                if (intent.extras != null) {
                    val accessoryUUID: String? = intent.extras?.getString("ACCESSORY_UUID_KEY", "")
                    val characteristicUUID: String? = intent.extras?.getString("CHARACTERISTIC_UUID_KEY", "")
                    val messageData: String? = intent.extras?.getString("MESSAGE_DATA_KEY", "")

                    // Deleted accessories are excluded. A notification for one skips both parsing
                    // and the connection update below.
                    val accessory: Accessory? = realm.where(Accessory::class.java)
                        .equalTo("uuid", accessoryUUID)
                        .equalTo("deleted", false)
                        .findFirst()
                    val characteristic: Characteristic? = realm.where(Characteristic::class.java)
                        .equalTo("uuid", characteristicUUID)
                        .findFirst()

                    // Only messages of this characteristic type are parsed
                    if (messageData != null && accessory != null && characteristic != null && characteristic.type == "A18E690A-CFA1-4D37-A10F-0071CEEEEEBD") {
                        parseAccessoryNotification(accessory, messageData)
                    }

                    // Update associated connection
                    if (accessory?.accessoryPairingId != null) {
                        // An accessory with no pairing id has no connection to update.
                        val connection =
                            AccessoryConnectionManager.getConnection(accessory.accessoryPairingId!!)

                        // Unreachable takes priority over the connection's own flags, and
                        // connecting is checked before connected. If none apply, no listener is
                        // notified.
                        if (connection != null) {
                            // Update state of connection based on accessory's state
                            if (!accessory.isReachable)
                                notifyUnreachable(connection)
                            else if (connection.isConnecting)
                                notifyConnecting(connection)
                            else if (connection.isConnected)
                                notifyConnection(connection)
                        }
                    }
                }
            }
        }
    }

    // endregion

    // region Bonjour discovery

    private val discoveryListener = object : NsdManager.DiscoveryListener {
        override fun onDiscoveryStarted(regType: String) {
            Log.d(NSD_MANAGER_TAG, "Service discovery started")
        }

        override fun onServiceFound(newBonjourService: NsdServiceInfo) {
            Log.d(NSD_MANAGER_TAG, "Service discovery found: " + newBonjourService.serviceName)
            startResolveService(newBonjourService)
        }

        // The scan result is removed by service name. The IPScanResult is built only to pass to
        // the removal callback.
        override fun onServiceLost(newBonjourService: NsdServiceInfo) {
            Log.e(NSD_MANAGER_TAG, "service lost: $newBonjourService")
            val result = IPScanResult(newBonjourService)
            val id: String = newBonjourService.serviceName
            removeAccessoryScanResult(id)
            onScanResultRemoved(result)
        }

        override fun onDiscoveryStopped(serviceType: String) {
            Log.i(NSD_MANAGER_TAG, "Discovery stopped: $serviceType")
        }

        // stopServiceDiscovery throws IllegalArgumentException for a listener that is not
        // registered, which can be the case after a failed start. The exception is ignored so the
        // failure callback cannot crash.
        override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
            Log.e(NSD_MANAGER_TAG, "Discovery failed: Error code:$errorCode")
            try {
                nsdManager.stopServiceDiscovery(this)
            } catch (e: IllegalArgumentException) {
            }
        }

        override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
            Log.e(NSD_MANAGER_TAG, "Discovery failed: Error code:$errorCode")
            try {
                nsdManager.stopServiceDiscovery(this)
            } catch (e: IllegalArgumentException) {
            }
        }
    }

    /**
     * Read from the application on every access instead of being stored here.
     */
    private val bonjourServiceManager: RxDnssd
        get() = JalnerelApplication.getDnsListener(this)

    // endregion

    // region Listeners

    internal var devicesConnectionListener: AccessoryScannerListener? = null

    // endregion

    // region Binder

    inner class HubConnectionBinder : Binder() {

        /**
         * Returns the outer service itself, so clients bound in the same process call it directly.
         */
        val service: HubConnectionService
            get() = this@HubConnectionService
    }

    private val binder = HubConnectionBinder()

    // endregion

    // region Service Lifecycle

    var isRunning: Boolean = false
        private set

    // endregion

    // region Coroutines
    private val serviceJob: CompletableJob = SupervisorJob()
    /**
     * A var, so a new SupervisorJob can replace this one after it is cancelled. With a supervisor,
     * one failing discovery child does not cancel the others.
     */
    internal var serviceDiscoveryJob: CompletableJob = SupervisorJob()

    /**
     * Work runs on the IO dispatcher under a SupervisorJob, so a failing child does not cancel the
     * scope. Cancelling serviceJob cancels every coroutine started here.
     */
    internal val serviceScope = CoroutineScope(Dispatchers.IO + serviceJob)

    // endregion

    // region Realm

    private val realm: Realm by lazy { Realm.getDefaultInstance() }

    // endregion

    // region Delegates

    // MQTT
    val mqttController: MQTTController by lazy { MQTTController(this) }

    // Thread
    private var threadNetworkManager: NetworkManager = NetworkManager()

    // Other
    private val connectionsListeners = arrayListOf<ConnectionsListener>()

    // endregion

    // region Device Connection Manager properties

    private val bluetoothConnectionQueue: AccessoryConnectionQueue = AccessoryConnectionQueue()

    /**
     * List of objects that will be notified for device scanning
     */
    private val accessoryScannerListeners: MutableList<AccessoryScannerListener> =
        Collections.synchronizedList(mutableListOf<AccessoryScannerListener>())

    private val foundServicesHashMap = hashMapOf<String, AccessoryScanResult>()

    internal val retryConnectionRequestList = ArrayList<String>()

    private var ipv4ServiceSubscription: Subscription? = null

    val aurorasGottenAnimations = arrayListOf<String>()

    /**
     * Time at which scanning was started.
     */
    private var startedScanningAt: Long? = null

    private var auroraCount = 0

    // endregion

    // region Wifi

    fun isConnectedViaWifi(): Boolean {
        val manager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // With wifi disabled, the result is false without reading the connection info.
        if (manager.isWifiEnabled) {
            val wifiInfo: WifiInfo = manager.connectionInfo
            JalnerelLog.d(TAG, "Here is the linkspeed " + wifiInfo.linkSpeed.toString())
            // Both conditions must hold to report no connection. For example, networkId -1 with
            // linkSpeed 72 still returns true, and so does networkId 3 with linkSpeed 0.
            if (wifiInfo.networkId == -1 && wifiInfo.linkSpeed <= 0) {
                JalnerelLog.d(TAG, "Not connected")
                return false
            }
            JalnerelLog.d(TAG, "Connected")
            return true
        }
        JalnerelLog.d(TAG, "Not connected")
        return false
    }

    // endregion

}
