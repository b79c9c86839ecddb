/*
 * Runs the bound Android service that finds accessories through an Rx Bonjour subscription, an NSD
 * fallback, and Bluetooth and Thread scanners. It keeps the found scan results in one map keyed by
 * service name and turns them into connections held by AccessoryConnectionManager. Scan results
 * flow into onScanResultFound, which stores them and forwards them to registered listeners; one of
 * those listeners, devicesConnectionListener, drives tryConnectToDevice. Connection state is
 * mirrored into Realm reachability flags and announced to ConnectionsListener objects and as app
 * broadcasts, which the service also receives in order to parse accessory events. Clients must
 * bind and then call clientBound to register the receivers and start discovery; onUnbind undoes
 * that and drops all connections.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.NetworkRequest
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Base64
import android.util.Log
import com.github.druk.rxdnssd.BonjourService
import com.github.druk.rxdnssd.RxDnssd
import com.google.gson.Gson
import io.realm.Realm
import java.util.ArrayList
import java.util.Collections
import java.util.Date
import java.util.HashMap
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import me.jalnerel.jalnerel.BuildConfig
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.homekitclient.auroraNetworking.WACRequest
import me.jalnerel.jalnerel.homekitclient.crypto.HomekitUtils
import me.jalnerel.jalnerel.homekitclient.networking.bluetooth.BluetoothConnection
import me.jalnerel.jalnerel.homekitclient.networking.bluetooth.BluetoothConnectionExceptions
import me.jalnerel.jalnerel.homekitclient.networking.bluetooth.BluetoothPairRemove
import me.jalnerel.jalnerel.homekitclient.networking.bluetooth.BluetoothScanResult
import me.jalnerel.jalnerel.homekitclient.networking.bluetooth.BluetoothScanner
import me.jalnerel.jalnerel.homekitclient.networking.bluetooth.FirmwareUpgrade
import me.jalnerel.jalnerel.homekitclient.networking.ip.IPConnection
import me.jalnerel.jalnerel.homekitclient.networking.ip.IPMetaDataSync
import me.jalnerel.jalnerel.homekitclient.networking.ip.IPPairRemove
import me.jalnerel.jalnerel.homekitclient.networking.ip.IPPairSetup
import me.jalnerel.jalnerel.homekitclient.networking.ip.IPPairSetupException
import me.jalnerel.jalnerel.homekitclient.networking.ip.IPScanResult
import me.jalnerel.jalnerel.homekitclient.networking.light_talk.LightTalkConnection
import me.jalnerel.jalnerel.homekitclient.networking.light_talk.LightTalkMetaDataSync
import me.jalnerel.jalnerel.homekitclient.networking.light_talk.LightTalkPairSetup
import me.jalnerel.jalnerel.homekitclient.networking.light_talk.LightTalkScanResult
import me.jalnerel.jalnerel.homekitclient.networking.requests.AccessoryServerRequest
import me.jalnerel.jalnerel.homekitclient.networking.thread.ThreadConnection
import me.jalnerel.jalnerel.homekitclient.networking.thread.ThreadPairRemove
import me.jalnerel.jalnerel.homekitclient.networking.thread.ThreadScanResult
import me.jalnerel.jalnerel.homekitclient.networking.thread.ThreadScanner
import me.jalnerel.jalnerel.homekitclient.networking.thread_border_router.NetworkManager
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.CacheAuroraServiceInfo
import me.jalnerel.jalnerel.models.Characteristic
import me.jalnerel.jalnerel.models.Home
import me.jalnerel.jalnerel.models.Plugin
import me.jalnerel.jalnerel.models.Remote
import me.jalnerel.jalnerel.models.ThreadNetwork
import me.jalnerel.jalnerel.models.User
import me.jalnerel.jalnerel.models.dao.AccessoryDAO
import me.jalnerel.jalnerel.models.dao.AccessoryRealmFinder
import me.jalnerel.jalnerel.models.dao.AnimationDAO
import me.jalnerel.jalnerel.models.dao.RoomsDAO
import me.jalnerel.jalnerel.models.dao.SimpleSceneDAO
import me.jalnerel.jalnerel.models.helpers.AccessoryHelper
import me.jalnerel.jalnerel.mqtt.MQTTController
import me.jalnerel.jalnerel.nanoleafclient.JalnerelNetworking
import me.jalnerel.jalnerel.repository.ProvisionRepository
import me.jalnerel.jalnerel.utilities.ConnectionUtils
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers
import org.json.JSONException
import org.json.JSONObject
import org.koin.android.ext.android.inject
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * The HubConnectionService is responsible for all low level networking logic. This
 * class, and classes instantiated by it, maintain connections to the accessories and
 * pass on commands from the upper parts of the app to the proper files and connections
 * for things such as turning the accessory on and off.
 *
 * Only one instance of this service exists, even if multiple clients are
 * active.
 */
class HubConnectionService : Service(), AccessoryScannerListener {

    /**
     * Holds the broadcast action strings and extra keys shared with the rest of the app, plus the
     * pairing error text helpers and the Bluetooth count check, all usable without a running
     * service.
     */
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

        /**
         * These are the values of the MQTT_CONNECTION_STATUS extra. mqttChangeListener treats a
         * missing extra as DISCONNECTED (-1), and any value other than -1 starts a broker connect.
         */
        const val MQTT_CONNECTION_STATUS_CONNECTED = 0

        const val MQTT_CONNECTION_STATUS_DISCONNECTED = -1

        const val MQTT_USER_NAME: String = "android"

        // Service types
        const val NSD_MANAGER_TAG: String = "nsdDiscover: Hub"

        private const val SERVICE_TYPE = "_nanoleafms._tcp"

        // General
        const val REMOTE_FIRMWARE_CHANGE: String =
            "me.jalnerel.jalnerel.REMOTE_FIRMWARE_CHANGE"

        const val TAG: String = "HubConnectionService"

        // Bluetooth
        private const val BLE_CONNECTION_LIMIT = 7

        private const val BRIGHTNESS_SENSOR_PROGRESS_TAG = "ACCESSORY_BRIGHTNESS_SENSOR_PROGRESS_TAG"
        private const val BRIGHTNESS_SENSOR_STATUS_TAG = "ACCESSORY_BRIGHTNESS_SENSOR_STATUS_TAG"
        /**
         * Holds the same string as MQTT_CONNECTION_STATUS, so boardcastMQTTConnectionChange puts
         * its status under the key that mqttChangeListener reads.
         */
        private const val ACCESSORY_MQTT_CONNECTION_STATUS = "me.jalnerel.jalnerel.MQTT_CONNECTION_STATUS"
        private const val RHYTHM_LEGACY_MODE_SET_COMPLETE = "me.jalnerel.jalnerel.ACCESSORY_RHYTHM_LEGACY_MODE_SET_COMPLETE"
        private const val RHYTHM_LEGACY_MODE_TAG = "ACCESSORY_RHYTHM_LEGACY_MODE_TAG"
        /*
            When only the reachability of one connection changed, add the ACCESSORY_PAIRING_ID_KEY
         */
        const val ACCESSORY_MQTT_CONNECTION_CHANGED = "me.jalnerel.jalnerel.MQTT_CONNECTION_CHANGED"
        const val ACCESSORY_PAIRING_ID_KEY = "ACCESSORY_PAIRING_ID_KEY"

        /**
         * These carry the same action strings as ACCESSORY_BRIGHTNESS_SENSOR_PROGRESS_CHANGED and
         * ACCESSORY_BRIGHTNESS_SENSOR_STATUS_CHANGED, so a receiver registered under either name
         * gets these broadcasts.
         */
        const val BRIGHTNESS_SENSOR_PROGRESS_CHANGED = "me.jalnerel.jalnerel.ACCESSORY_BRIGHTNESS_SENSOR_PROGRESS_CHANGED"
        const val BRIGHTNESS_SENSOR_STATUS_CHANGED = "me.jalnerel.jalnerel.ACCESSORY_BRIGHTNESS_SENSOR_STATUS_CHANGED"

        /**
         * These match ACCESSORY_RESTORE_PROGRESS_CHANGED and ACCESSORY_RESTORE_PROGRESS_COMPLETED.
         * The restore broadcasts below carry their value under BRIGHTNESS_SENSOR_STATUS_TAG.
         */
        const val DEVICE_RESTORE_PROGRESS_CHANGED = "me.jalnerel.jalnerel.ACCESSORY_RESTORE_PROGRESS_CHANGED"
        const val DEVICE_RESTORE_PROGRESS_COMPLETED = "me.jalnerel.jalnerel.ACCESSORY_RESTORE_PROGRESS_COMPLETED"

        /**
         * broadcastRhythmLegacyModeSetComplete sends the accessory uuid under this extra key.
         */
        const val ACCESSORY_UUID_TAG = "ACCESSORY_UUID_TAG"

        /**
         * Names the status field inside the eventData object of a device restore completion event.
         */
        private const val EVENT_DATA_STATUS = "status"

        val MQTT_BROKER_URL: String = BuildConfig.MQTT_BROKER_URL

        /**
         * Picks the user-facing pairing error. The three Bluetooth exception types map straight to
         * messages, and any other exception with a message is read as a numeric TLV code. For
         * example, a message of "4" yields the max-peers text followed by "(Error code: 04)". A
         * message of "timeout", or no message at all, yields the unknown-error text.
         */
        fun getMessageForPairingException(context: Context, exception: Exception): String {
            var message = context.resources.getString(R.string.couldNotConnectUnknown)
            if (exception is BluetoothConnectionExceptions.NoMorePairingsAllowedException) {
                message = context.resources.getString(R.string.couldNotConnectMaxPeers)
            } else if (exception is BluetoothConnectionExceptions.InvalidAuthenticationException) {
                message = context.resources.getString(R.string.couldNotConnectAuthentication)
            } else if (exception is BluetoothConnectionExceptions.InvalidPasswordException) {
                message = context.resources.getString(R.string.couldNotConnectAuthentication)
            } else if (exception.message != null) {
                message = getTlvErrorMessage(context, exception.message!!)
            }
            return message
        }

        // Maps a numeric TLV error code to a user facing message
        fun getTlvErrorMessage(context: Context, errorCode: String): String {
            val flavorText = StringBuilder()

            // Text that is not a whole number becomes -1 and falls through to the unknown message.
            // Integer.valueOf accepts a leading sign, so "-3" parses but still lands in the else
            // branch.
            val errorInt = try {
                Integer.valueOf(errorCode)
            } catch (e: NumberFormatException) {
                -1
            }

            // Code 1 and anything outside 1..7 return the bare unknown text with no code suffix.
            // Codes 2 to 7 go on to get the suffix appended below.
            when (errorInt) {
                1 -> return context.resources.getString(R.string.couldNotConnectUnknown)
                2 -> flavorText.append(context.resources.getString(R.string.couldNotConnectAuthentication))
                3 -> flavorText.append(context.resources.getString(R.string.couldNotConnectBackoff))
                4 -> flavorText.append(context.resources.getString(R.string.couldNotConnectMaxPeers))
                5 -> flavorText.append(context.resources.getString(R.string.couldNotConnectMaxTries))
                6 -> flavorText.append(context.resources.getString(R.string.couldNotConnectAlreadyPaired))
                7 -> flavorText.append(context.resources.getString(R.string.couldNotConnectBusy))
                else -> return context.resources.getString(R.string.couldNotConnectUnknown)
            }

            // The literal "0" placed before the number gives a two-digit code for the single-digit
            // values that reach this line; for example, 5 becomes "(Error code: 05)".
            flavorText.append(" (").append("Error code: ").append("0").append(errorInt).append(")")
            return flavorText.toString()
        }

        /**
         * Counts non-deleted accessories whose type is a Bluetooth type and reports whether the
         * count has reached 8, so with exactly 8 paired it already returns true. The Realm opened
         * here is closed once the count is taken.
         */
        fun hasReachedBluetoothAccessoriesLimit(): Boolean {
            val realm = Realm.getDefaultInstance()
            val results = realm.where(Accessory::class.java).equalTo("deleted", false).findAll()

            val bluetoothAccessories = ArrayList<Accessory>()
            for (accessory in results) {
                val accessoryType = accessory.accessoryType
                if (accessoryType != null && Accessory.IsBluetoothAccessoryType(accessoryType))
                    bluetoothAccessories.add(accessory)
            }
            return (bluetoothAccessories.size >= BLUETOOTH_MAX_ACCESSORIES).also { realm.close() }
        }

        private const val BLUETOOTH_MAX_ACCESSORIES = 8

        /**
         * Sets up the shared Bluetooth client and asks for a Wi-Fi network tied to the SSID that
         * is current at call time; no running service instance is needed.
         */
        fun initialize(context: Context) {
            BluetoothScanner.InitializeRxBleClient(context)
            routeNetworkRequestsThroughWifiNetwork(context, Helpers.getNetworkSsid(context))
        }

        /*
        Requests a Wi-Fi network so that network calls can be routed through the
        Wi-Fi interface, even when that network has no Internet connectivity.
         */
        private fun routeNetworkRequestsThroughWifiNetwork(context: Context, ssid: String?) {
            // Binding happens only if a Wi-Fi network becomes available while the device is still
            // on the SSID that was read when the request was made. A null SSID means the process
            // is never bound.
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val builder = NetworkRequest.Builder()
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            val networkRequest = builder.build()
            connectivityManager.requestNetwork(
                networkRequest,
                object : ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: Network) {
                        if (ssid != null && ssid == Helpers.getNetworkSsid(context)) {
                            // bindProcessToNetwork routes the sockets this process opens through
                            // the given network until the binding is changed or the network goes
                            // away.
                            connectivityManager.bindProcessToNetwork(network)
                        }
                    }
                }
            )
        }
    }

    // region Lazy delegates

    private val jalnerelNetworking: JalnerelNetworking by inject()

    /**
     * The NSD fallback discovery and the Thread scanner share this one NsdManager instance, which
     * is created on first use.
     */
    private val nsdManager: NsdManager by lazy { getSystemService(Context.NSD_SERVICE) as NsdManager }

    /**
     * This scanner is built on first use from the shared Bluetooth client. Normal scanning and the
     * temporary BLE search both use it, each replacing its listener through
     * setAccessoryScannerListener.
     */
    val bluetoothScanner: BluetoothScanner by lazy {
        BluetoothScanner(BluetoothScanner.InitializeRxBleClient(applicationContext))
    }

    private val threadScanner: ThreadScanner by lazy { ThreadScanner(nsdManager, applicationContext) }

    private val gson: Gson by inject()

    /**
     * The write controller receives this service for both constructor arguments. Accessory reads
     * and writes, including provisioning, scene reads and remote reads, all go through it.
     */
    val writeController: WriteController by lazy { WriteController(this, this) }

    private val provisionRepository: ProvisionRepository by inject()

    /**
     * Lists the essential EUIs that have a provisioning run in progress. The synchronized list,
     * together with the synchronized block in provisionEssentialDevices, makes the check-and-claim
     * step atomic across overlapping runs.
     */
    private val provisioningAccessories: MutableList<String> = Collections.synchronizedList(mutableListOf())

    // endregion

    // region BroadcastReceivers

    private var currentSsid: String? = null

    /**
     * Monitors wifi state changes.
     */
    private val wifiChangeReceiver = object : BroadcastReceiver() {
        // On a connect with a new SSID, reconnects known devices (unless WAC is in use) and
        // restarts Bonjour. On a connect to the same SSID, it only restarts Bonjour. On any state
        // that is not connected, it marks accessories unreachable and stops discovery.
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == WifiManager.NETWORK_STATE_CHANGED_ACTION) {
                val networkInfo: NetworkInfo? = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO)
                JalnerelLog.d(TAG, "Wifi State Change!")

                if (networkInfo?.isConnected == true) {
                    val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

                    val connectionInfo = wifiManager.connectionInfo

                    // Keeping the SSID stops repeated connected broadcasts for the same network
                    // from rerunning the device reconnect pass.
                    if (connectionInfo.ssid != currentSsid) {
                        currentSsid = connectionInfo.ssid
                        JalnerelLog.d(TAG, "Wifi is avaiable, currentSsid: ${currentSsid!!}")

                        // Scan for and connect to devices on wifi
                        if (!WACRequest.WAC_IN_USE) {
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

                    // Clearing the SSID makes the next connected broadcast count as a change, so
                    // rejoining the same network reruns connectToUnconnectedDevices.
                    currentSsid = null
                }

                if (User.isUserLoggedIn && mqttController.isMQTTConnected()) {
                    JalnerelLog.d(TAG, "Client is already connected ???")
                }

            }
        }
    }

    private val mqttChangeListener = object : BroadcastReceiver() {
        // clientBound registers only the pending action for this receiver. A pending intent
        // without extras is ignored. With extras, a status of -1, or no status key at all,
        // disconnects from the broker; any other value starts a connect with empty callbacks.
        override fun onReceive(context: Context, intent: Intent) {
            JalnerelLog.d(TAG, "mqttChangeListener: onReceive")

            val status: Int

            if (intent.action == MQTT_CONNECTION_PENDING) {
                // A pending connection with a disconnected status is dropped first.
                if (intent.extras != null) {
                    val bundle: Bundle? = intent.extras
                    status = bundle!!.getInt(MQTT_CONNECTION_STATUS,
                        MQTT_CONNECTION_STATUS_DISCONNECTED)
                    if (status == MQTT_CONNECTION_STATUS_DISCONNECTED) {
                        mqttController.disconnectFromServer()
                    } else {
                        mqttController.connectToMQTTBroker({ }, { })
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
        // Runs for reachability broadcasts, including those this service sends itself. The
        // accessory and the characteristic are looked up in the shared Realm by the uuids in the
        // extras, and missing extras default to empty strings.
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == ACCESSORY_REACHABILITY_CHANGED) {
                JalnerelLog.d(TAG, "Accessory was updated")
                if (intent.extras != null) {
                    val accessoryUUID: String? = intent.extras?.getString("ACCESSORY_UUID_KEY", "")
                    val characteristicUUID: String? = intent.extras?.getString("CHARACTERISTIC_UUID_KEY", "")
                    val messageData: String? = intent.extras?.getString("MESSAGE_DATA_KEY", "")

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
                        // Re-notifies the connection's listeners to match the stored flag. Not
                        // reachable is checked first, then connecting, then connected; a
                        // connection in none of these states triggers nothing.
                        val connection =
                            AccessoryConnectionManager.getConnection(accessory.accessoryPairingId!!)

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

        // Each found service is passed to NsdManager for resolving, and its resolved result goes
        // to StartResolveServiceListener rather than straight into the map.
        override fun onServiceFound(newBonjourService: NsdServiceInfo) {
            Log.d(NSD_MANAGER_TAG, "Service discovery found: " + newBonjourService.serviceName)
            startResolveService(newBonjourService)
        }

        // Removal is keyed by the NSD service name, the same key the Rx pipeline stores results
        // under. Listeners get a new IPScanResult built from the lost service.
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

        // Stopping after a failed start clears this listener's registration. stopServiceDiscovery
        // throws IllegalArgumentException when the listener is not registered, and that exception
        // is ignored.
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
     * Fetched from the application on every access rather than cached in the service.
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
         * Lets a client bound in the same process call the service's methods directly.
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
     * Replaced with a new job each time the NSD fallback starts, after the previous job has been
     * cancelled and joined.
     */
    internal var serviceDiscoveryJob: CompletableJob = SupervisorJob()

    /**
     * Each coroutine launched here runs on the IO dispatcher under a SupervisorJob, so one failing
     * child does not cancel the others. onDestroy cancels the whole scope through serviceJob.
     */
    internal val serviceScope = CoroutineScope(Dispatchers.IO + serviceJob)

    // endregion

    // region Realm

    private var serviceRealm: Realm? = null

    /**
     * Reuses the service's Realm while it is open and otherwise opens a new default instance.
     * Because of this, clearQueues closing the Realm does not break later reads through this
     * property.
     */
    private val realm: Realm
        get() = serviceRealm?.takeIf { !it.isClosed } ?: Realm.getDefaultInstance().also { serviceRealm = it }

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

    /**
     * Holds pairing ids waiting for a scan result. retryConnection adds an id and drops it again
     * if a matching result is already cached. The Rx Bonjour handler drops an id when a service's
     * txt "id" record matches it.
     */
    internal val retryConnectionRequestList = ArrayList<String>()

    /**
     * Keeps the Rx Bonjour subscription so that unsubscribeFromServices can end it before a new
     * one starts.
     */
    private var ipv4ServiceSubscription: Subscription? = null

    /**
     * Holds the uuids recorded by loadLatestAnimationsForAurora when it is called with its
     * light-panel flag; unpairing a light panel removes its uuid.
     */
    val aurorasGottenAnimations = arrayListOf<String>()

    /**
     * Time at which scanning was started.
     */
    private var startedScanningAt: Long? = null

    /**
     * Counts the light-panel accessories in the current home, once, in onCreate.
     */
    private var auroraCount = 0

    // endregion

    // region Wifi

    fun isConnectedViaWifi(): Boolean {
        // Reports no connection only when Wi-Fi is off, or when the network id is -1 and the link
        // speed is 0 or less. For example, networkId -1 with a link speed of 72 still returns
        // true.
        val manager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        if (manager.isWifiEnabled) {
            val wifiInfo: WifiInfo = manager.connectionInfo
            JalnerelLog.d(TAG, "Here is the linkspeed " + wifiInfo.linkSpeed.toString())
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


    override fun onCreate() {
        super.onCreate()
        //Start the write controller singleton processing.
        writeController
        // Loads the current home's non-deleted accessories and counts its light panels. With no
        // current home the list is empty and the count stays 0.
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
        // setDefaultPlugins reads and parses the bundled asset inside an async Realm transaction,
        // on Realm's background thread.
        try {
            setDefaultPlugins()
        } catch (e: JSONException) {
            Log.e(TAG, "Error getting default plugins", e)
        }
    }

    override fun onDestroy() {
        JalnerelLog.d(TAG, "destroy")
        // Cancelling the scope first stops pending coroutines. Then discovery is stopped, every
        // accessory is marked unreachable, and queued reads and writes are dropped. The shared
        // Realm is closed only after all of that.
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
     * Performs the same write controller teardown as onDestroy, but the service keeps running; the
     * realm getter reopens the closed Realm on its next use.
     */
    fun clearQueues() {
        JalnerelLog.d(TAG, "Clearing queues")
        writeController.stopWrites()
        writeController.clearQueuedWrites()
        writeController.clearQueuedReads()
        realm.close()
    }

    /**
     * Resetting isRunning lets the following clientBound call register the receivers and start
     * discovery again.
     */
    override fun onBind(intent: Intent): IBinder? {
        isRunning = false;
        return binder
    }

    /**
     * Undoes clientBound: all connections are dropped, listeners and pending retries are cleared,
     * MQTT is cleaned up, and the three receivers are unregistered. Each unregister throws
     * IllegalArgumentException when that receiver was never registered, for example when
     * clientBound was not called, and the error is only logged.
     */
    override fun onUnbind(intent: Intent): Boolean {
        JalnerelLog.d(TAG, "Unbound")
        AccessoryConnectionManager.disconnectConnections()
        connectionsListeners.clear()
        accessoryScannerListeners.clear()
        retryConnectionRequestList.clear()

        JalnerelLog.d("MQTT", "Unbound")
        mqttController.cleanUp()

        try {unregisterReceiver(wifiChangeReceiver)} catch (e: IllegalArgumentException) {JalnerelLog.d(TAG, "Could not unregister reciever", e)}
        try {unregisterReceiver(accessoryChangeReceiver)} catch (e: IllegalArgumentException) {JalnerelLog.d(TAG, "Could not unregister reciever", e)}
        try {unregisterReceiver(mqttChangeListener)} catch (e: IllegalArgumentException) {JalnerelLog.d(TAG, "Could not unregister reciever", e)}

        isRunning = false
        return super.onUnbind(intent)
    }

    /**
     * A newly added listener at once gets gotConnection for every connection the manager already
     * holds. Adding the same listener twice does nothing, including no replay.
     */
    fun listenForConnections(listener: ConnectionsListener) {
        if (!connectionsListeners.contains(listener)) {
            JalnerelLog.d(TAG, "Added connection listener")
            connectionsListeners.add(listener)
            for (connection in AccessoryConnectionManager.getConnections()) {
                listener.gotConnection(connection)
            }
        }
    }

    /**
     * A null listener counts as removed; otherwise this returns whether the listener was in the
     * list.
     */
    fun stopListeningForConnections(listener: ConnectionsListener?): Boolean {
        return if (listener == null) true else connectionsListeners.remove(listener)
    }

    /**
     * Add and remove both lock on the service and skip duplicates or missing entries, so each
     * listener appears in the list at most once.
     */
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
     * Checks for any non-deleted accessory with a Bluetooth type, using a Realm that is opened and
     * closed around the query. connectToUnconnectedDevices uses this to decide whether to start
     * the LightTalk scanners.
     */
    fun isPairedWithBluetoothAccessories(): Boolean = Realm.getDefaultInstance().use { realm  ->
        realm.where(Accessory::class.java)
            .equalTo("deleted", false)
            .findAll().any {
                it.accessoryType?.let { type -> Accessory.IsBluetoothAccessoryType(type) } == true
            }
    }

    /**
     * Both scanners report back to this service, so their results pass through onScanResultFound
     * into the shared map before reaching other listeners.
     */
    fun startScanningForLightTalkAccessories() {
        threadScanner.setAccessoryScannerListener(this)
        threadScanner.startScanning()
        bluetoothScanner.setAccessoryScannerListener(this)
        bluetoothScanner.startScanning()
    }

    /**
     * Clearing the listeners before stopping means late results from either scanner are not
     * forwarded.
     */
    fun stopScanningForLightTalkAccessories() {
        threadScanner.setAccessoryScannerListener(null)
        threadScanner.stopScanning()
        bluetoothScanner.setAccessoryScannerListener(null)
        bluetoothScanner.stopScanning()
    }

    /**
     * If scanning never started (startedScanningAt is null), an accessory without a connection
     * stays Connecting indefinitely; once set, a query 16000 ms later returns Unreachable. With a
     * connection, Connected wins. A connection that is neither connected nor both attempted and
     * disconnected stays Connecting.
     */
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

    /**
     * Results are stored under their name(), so a later result with the same name replaces the
     * earlier one. LightTalk results also set the Realm reachable flag straight away. Listeners
     * are called even when the result is null.
     */
    @Synchronized
    override fun onScanResultFound(accessoryScanResult: AccessoryScanResult?) {
        accessoryScanResult?.let { accessoryScanResult ->
            val serviceName = accessoryScanResult.name()
            addAccessoryScanResults(serviceName, accessoryScanResult)

            if (accessoryScanResult is LightTalkScanResult) {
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
        // Only the first non-deleted row with the pairing id is updated. Other rows sharing the id
        // are left as they are, and an unknown id changes nothing.
        Realm.getDefaultInstance().use {
            it.where(Accessory::class.java)
                .equalTo("accessoryPairingId", accessoryPairingId)
                .equalTo("deleted", false).findFirst()?.let { accessory ->
                    it.executeTransaction { accessory.isReachable = isReachable }
                }
        }
    }

    /**
     * Runs once per binding, because the isRunning check turns further calls into no-ops until
     * onBind or onUnbind resets it. Existing connections are dropped first, so every device is
     * reconnected from scratch.
     */
    fun clientBound() {
        if (!isRunning) {
            isRunning = true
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
            // Cached results are replayed before Bonjour starts because
            // subscribeToBonjourServicesRx first calls unsubscribeFromServices, which empties the
            // scan result map.
            connectToUnconnectedDevices(null)
            subscribeToBonjourServices()
        }
    }

    @Synchronized
    fun addAccessoryScanResults(service: String, scanResult: AccessoryScanResult) {
        foundServicesHashMap[service] = scanResult
    }

    @Synchronized
    fun getAccessoryScanResult(service: String): AccessoryScanResult? {
        return if (foundServicesHashMap.containsKey(service)) {
            foundServicesHashMap[service]
        } else null
    }

    /**
     * Returns the map's values view rather than a copy, so the collection reflects later adds and
     * removes.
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



    /**
     * Returns null when the accessory has no connection, a fixed 180 for IP, and 0 for other
     * connection types. For Bluetooth it returns an estimate built from the firmware file
     * characteristic and the link MTU; a missing characteristic, a non-positive file value, or a
     * non-positive MTU gives 0.
     */
    fun estimateFirmwareUpdateDuration(accessory: Accessory): Int? {
        val accessoryConnection = AccessoryConnectionManager.getConnection(accessory) ?: return null
        return when (accessoryConnection) {
            is IPConnection -> {
                180
            }
            is BluetoothConnection -> {
                val firmwareFileCharacteristic = accessory.getCharacteristic("A18E1901-CFA1-4D37-A10F-0071CEEEEEBD", "DE9F423B-3071-46E4-9850-5CF98668CFB7")
                val mtu = accessoryConnection.mtu
                if (firmwareFileCharacteristic == null || firmwareFileCharacteristic.longValue <= 0 || mtu <= 0) {
                    return 0
                }

                val uploadDuration = FirmwareUpgrade.UploadDelayDurationMilliseconds(firmwareFileCharacteristic.longValue)
                val rebootDelayDuration = FirmwareUpgrade.RebootDelayDuration(firmwareFileCharacteristic.longValue)
                // Worked through with a file value of 1,000,000 and an MTU of 185: 1,000,000 /
                // 7.66 / 1024 * 247 / 185 is about 170.2, which truncates to 170. Doubling the MTU
                // roughly halves this term.
                val uploadPercent = (firmwareFileCharacteristic.longValue / 7.66 / 1024 * 247 / mtu).toInt()
                val uploadDurationOverhead = 70
                // Seconds: upload delay, transfer time scaled by the MTU, fixed overhead and reboot delay
                val totalSeconds = uploadDuration / 1000 + (uploadPercent + uploadDurationOverhead) + rebootDelayDuration
                totalSeconds.toInt()
            }
            else -> 0
        }
    }

    /**
     * IP results go to PairWithIpScanResultHandler with the current SSID and do not use the
     * authentication token. For other transports, the caller's callback is wrapped so a successful
     * connection first passes through readSerialNumber, which then reports onConnected; failures
     * pass straight through.
     */
    fun pairWithService(home: Home, accessoryScanResult: AccessoryScanResult, setupCode: String, deviceType: String, accessoryConnectionCallback: AccessoryConnectionCallback, authenticationTokenBytes: ByteArray? = null) {
        if (accessoryScanResult is IPScanResult) {
            pairWithIPScanResult(home, accessoryScanResult, setupCode, deviceType, accessoryConnectionCallback)
            return
        }

        executePairWithService(home, accessoryScanResult, setupCode, deviceType,
                object: AccessoryConnectionCallback {
                    override fun onConnected(accessoryConnection: AccessoryConnection) {
                        readSerialNumber(accessoryConnection, accessoryConnectionCallback)
                    }

                    override fun onDisconnected(exception: Exception?) {
                        accessoryConnectionCallback.onDisconnected(exception)
                    }
                },
                authenticationTokenBytes)
    }

    private fun pairWithIPScanResult(home: Home, accessoryScanResult: IPScanResult, setupCode: String, deviceType: String, accessoryConnectionCallback: AccessoryConnectionCallback) {
        JalnerelLog.d("HubConnectionService","Pair With Service Bonjour service: ${accessoryScanResult}, adrress: ${accessoryScanResult.inet4Address}")

        PairWithIpScanResultHandler(this, home, accessoryScanResult, setupCode, deviceType, accessoryConnectionCallback).invoke(Helpers.getNetworkSsid(this))
    }

    /**
     * Logs a started event and builds the transport's pair setup. For Bluetooth, when 7
     * connections are already active, it frees a slot by disconnecting the least recently used
     * one. An unsupported scan result type yields no pair setup, and the method returns without
     * calling the callback.
     */
    internal fun executePairWithService(home: Home, accessoryScanResult: AccessoryScanResult, setupCode: String, deviceType: String, accessoryConnectionCallback: AccessoryConnectionCallback, authenticationTokenBytes: ByteArray? = null) {
        if (accessoryScanResult is IPScanResult) {
            JalnerelLog.d("HubConnectionService", "Pair With Service Bonjour service: ${accessoryScanResult}, adrress: ${accessoryScanResult.inet4Address}")
        }
        val hashMap = HashMap<String, Any?>()
        hashMap["deviceType"] = deviceType
        // Casts through Any because the map allows null values while sendParseEvent takes non-null
        // ones; generics are erased, so nothing is checked at runtime.
        JalnerelApplication.mLoggingInstance.sendParseEvent((hashMap as Any) as HashMap<String, Any>, "DEVICE_PAIRING", "started")
        val homeId = home.uuid

        val accessoryPairSetup = buildAccessoryPairSetup(accessoryScanResult) ?: return

        if (accessoryScanResult is BluetoothScanResult && AccessoryConnectionManager.getActiveBluetoothConnectionCount() >= 7) {
            val connection = AccessoryConnectionManager.findLruBluetoothConnection()
            connection?.disconnect(accessoryScanResult.accessoryPairingId(), "Active bluetooth connection count exceeds connection limit")
        }

        val accessoryPairSetupCallback = object : AccessoryPairSetupCallback {
            // After pairing, the accessory row is written first, and then any old connection for
            // the id is replaced. For LightTalk the connection is the one the pair setup used. If
            // that connection is already connected, connect is skipped and the post-pairing
            // callback runs directly.
            override fun onPaired(accessoryPairingId: String) {
                Log.d("HubConnectionService", "Pairing successful: $accessoryPairingId")
                Log.d("HubConnectionService", "Pairing successful but service info is: ${accessoryScanResult.accessoryPairingId()}")
                addNewPairedAccessory(deviceType, accessoryPairingId, homeId, accessoryScanResult)
                val accessoryConnection = createConnectionForPairing(accessoryScanResult, accessoryPairSetup, accessoryPairingId)
                accessoryConnection?.let {
                    if (!it.isConnected()) {
                        it.addAccessoryConnectionCallback(postPairingAccessoryConnectionCallback(accessoryScanResult, it, accessoryConnectionCallback))
                        it.connect()
                    } else {
                        postPairingAccessoryConnectionCallback(accessoryScanResult, it, accessoryConnectionCallback).onConnected(it)
                    }
                }
            }

            // The caller hears of the failure before the failed event is logged. The event reuses
            // the started event's map, adding the error message and, for IP setup errors with a
            // network response, its status code. An IP result with an id is then marked
            // unreachable.
            override fun onPairFailure(exception: Exception?) {
                accessoryConnectionCallback.onDisconnected(exception)
                hashMap["deviceType"] = deviceType
                hashMap["errorMessage"] = exception?.message
                if (exception is IPPairSetupException) {
                    val networkResponse = exception.getNetworkResponse()
                    if (networkResponse != null) {
                        hashMap["errorCode"] = networkResponse.statusCode
                    }
                }
                JalnerelApplication.mLoggingInstance.sendParseEvent((hashMap as Any) as HashMap<String, Any>, "DEVICE_PAIRING", "failed")

                if (accessoryScanResult is IPScanResult) {
                    accessoryScanResult.id?.let {
                        setUnreachable(it)
                    }
                }
            }
        }

        // A stored authentication token is used only with LightTalk setups; every other case pairs
        // using the setup code.
        if (accessoryPairSetup is LightTalkPairSetup && authenticationTokenBytes != null) {
            accessoryPairSetup.pairWithAccessoryUsingAuthenticationToken(authenticationTokenBytes, accessoryPairSetupCallback)
        } else {
            accessoryPairSetup.pairWithAccessory(setupCode, accessoryPairSetupCallback)
        }
    }


    /**
     * Searches with the shared Bluetooth scanner for a result with the given pairing id and calls
     * back once: with the result on a match, or with null after 10 seconds. Setting this listener
     * replaces whatever listener the scanner had, including this service.
     */
    private fun scanForTempBLEConnection(accessoryPairingId: String?, foundScanTempResult: ((scanResult: AccessoryScanResult?) -> Unit)) {
        JalnerelLog.d("HubConnectionService", "Searching for ScanResult for $accessoryPairingId to create temporary ble connection")
        val timeout = Handler(Looper.getMainLooper())
        timeout.postDelayed(object : Runnable {
            override fun run() {
                bluetoothScanner.stopScanning()
                foundScanTempResult.invoke(null)
            }
        }, 10000)//Stop the scan in 10 seconds

        bluetoothScanner.setAccessoryScannerListener(object : AccessoryScannerListener {
            override fun onScanError(errorMessage: String) {
                super.onScanError(errorMessage)
                JalnerelLog.e("HubConnectionService", "Error scanning for Temporary BLE scan result: $errorMessage")
                Helpers.showErrorToast(R.string.error_scanning_for_BLE)
            }

            override fun onScanResultFound(accessoryScanResult: AccessoryScanResult?) {
                JalnerelLog.d("HubConnectionService", "Searching for $accessoryPairingId scan result, found ${accessoryScanResult?.accessoryPairingId()}")
                // On a match, the pending timeout is removed so the null callback cannot follow
                // the found one.
                if (accessoryScanResult?.accessoryPairingId().equals(accessoryPairingId)) {
                    timeout.removeCallbacksAndMessages(null)
                    bluetoothScanner.stopScanning()
                    foundScanTempResult.invoke(accessoryScanResult!!)
                }
            }

            override fun onScanResultRemoved(accessoryScanResult: AccessoryScanResult?) {
                TODO("Not yet implemented")
            }
        })

        bluetoothScanner.startScanning()
    }

    /**
     * Reports true at once when the accessory already has a Bluetooth connection. Otherwise it
     * stops normal LightTalk scanning and drops the cached scan result stored under the value of
     * the characteristic looked up with "3E" and "23", so that a fresh result is searched for.
     * TempBluetoothScanHandler receives the search outcome.
     */
    fun createTempBluetoothConnection(accessory: Accessory, created: ((Boolean) -> Unit)) {
        if (AccessoryConnectionManager.getConnection(accessory) is BluetoothConnection) {
            JalnerelLog.d("HubConnectionService", "No need to create temporary ble connection")
            created.invoke(true)
            return
        }

        stopScanningForLightTalkAccessories()

        removeAccessoryScanResult(accessory.getCharacteristic("3E", "23")?.stringValue
                ?: "invalid string")

        scanForTempBLEConnection(accessoryPairingId = accessory.accessoryPairingId, TempBluetoothScanHandler(this, created, accessory))
    }


    /**
     * Maps the scan result type to its pair setup. IP uses the host strings and port, while
     * Bluetooth and Thread both use LightTalkPairSetup around a new transport connection; other
     * types give null.
     */
    private fun buildAccessoryPairSetup(accessoryScanResult: AccessoryScanResult): AccessoryPairSetup? {
        return when (accessoryScanResult) {
            is IPScanResult -> IPPairSetup(Helpers.getHostStrings(accessoryScanResult), accessoryScanResult.port, this)
            is BluetoothScanResult -> LightTalkPairSetup(BluetoothConnection(accessoryScanResult), accessoryScanResult)
            is ThreadScanResult -> LightTalkPairSetup(ThreadConnection(accessoryScanResult), accessoryScanResult)
            else -> null
        }
    }

    /**
     * Builds the accessory row outside a transaction and saves it through AddNewPairedAccessory1.
     * The home is looked up by uuid and may be null, and the room is whatever
     * RoomsDAO.getCurrentRoom returns for the unassigned-devices name. HUB and IVY device types
     * are kept off the dashboard, while every other type is shown.
     */
    private fun addNewPairedAccessory(deviceType: String, accessoryPairingId: String, homeId: String?, accessoryScanResult: AccessoryScanResult) {
        val realm = Realm.getDefaultInstance()
        val accessory = Accessory()
        accessory.setPaired(true)
        accessory.setDeleted(false, false)
        accessory.accessoryPairingId = accessoryPairingId
        AccessoryHelper.initializeUuids(accessory)
        val uuid = accessory.uuid!!
        Log.e("HubConnectionService", "Created new accessory with uuid $uuid")
        accessory.home = realm.where(Home::class.java).equalTo("uuid", homeId).findFirst()
        accessory.room = RoomsDAO.getCurrentRoom(getString(R.string.unassignedDevices), accessory.home)
        accessory.name = accessoryScanResult.name()
        accessory.updatedAt = Date()
        JalnerelLog.d("HubConnectionService", "device Type is $deviceType")
        if (deviceType != AccessoryRealmFinder.getDeviceType(Accessory.TYPE.HUB) && deviceType != AccessoryRealmFinder.getDeviceType(Accessory.TYPE.IVY)) {
            accessory.showOnDashboard = true
        }
        realm.executeTransaction(AddNewPairedAccessory1(accessory))
        realm.close()
    }

    private fun postPairingAccessoryConnectionCallback(accessoryScanResult: AccessoryScanResult, accessoryConnection: AccessoryConnection, accessoryConnectionCallback: AccessoryConnectionCallback): AccessoryConnectionCallback {
        return PostPairingAccessoryConnectionCallback(this, accessoryScanResult, accessoryConnection, accessoryConnectionCallback)
    }

    /**
     * Skips accessories that have no essential EUI or that shared preferences already record as
     * provisioned. The run itself works in the service scope on an unmanaged copy looked up by
     * uuid.
     */
    fun provisionEssentialDevice(accessory: Accessory) {
        val essentialEui = accessory.getEssentialEui() ?: return
        if (SharedPreferenceHelpers.hasProvisionedDevice(applicationContext, essentialEui)) return
        serviceScope.launch(Dispatchers.IO) {
            val accessoryCopy = AccessoryRealmFinder.findAccessoryCopyFromUUID(accessory.uuid!!) ?: return@launch
            provisionEssentialDevices(listOf(accessoryCopy))
        }
    }



    /**
     * Provisions every essentials accessory in the current home in a single run.
     */
    fun provisionCurrentEssentialDevices() {
        serviceScope.launch(Dispatchers.IO) {
            AccessoryRealmFinder.findAllCopyInCurrentHome()
                .filter { it.isEssentials }
                .also { provisionEssentialDevices(it) }
        }
    }

    /**
     * One run asks the cloud for a challenge per EUI, writes each challenge to its bulb, and
     * forwards the answers together with the serials of the light panels or given gateways, which
     * act as proxies. When gateways are given, already-provisioned bulbs are first written to and
     * registered with those gateways. Confirmed EUIs are stored in shared preferences, and the
     * panels are sent the authorized list.
     */
    internal suspend fun provisionEssentialDevices(essentialDevices: List<Accessory>, gateways: List<Accessory> = listOf()) {
        val lightPanels: List<Accessory>
        val provisionedDevices = SharedPreferenceHelpers.getProvisionedDevices(this)
        //if no gateway found then look for any light panel in the house which will act as a proxy for the provisioning request
        if (gateways.isNotEmpty()){
            lightPanels = gateways
            val existingProvisionedAccessories = essentialDevices.filter { provisionedDevices.contains(it.getEssentialEui()) }
            notifyProvisionedDevices(lightPanels, existingProvisionedAccessories)
            addProvisionedDevicesToGateway(lightPanels, existingProvisionedAccessories)
        } else lightPanels = AccessoryRealmFinder.findAllCopyInCurrentHome().filter { it.isLightPanel }

        // Returning here happens before any EUI is claimed, so no cleanup is needed.
        if (lightPanels.isEmpty()) return

        // These EUIs are marked as in flight before the token read, so an overlapping run (a
        // panel's connect and the bulb's own each start one) filters them out here instead of
        // asking for the token too: its 0201 would replace this run's pending one (one queued write
        // per characteristic), and the run left unanswered would ask again after its 3 s wait and
        // provision the bulb a second time. Every exit below removes them again.
        val tempEssentialToProvision = synchronized(provisioningAccessories) {
            essentialDevices.filterNot {
                val essentialEui = it.getEssentialEui()
                provisioningAccessories.contains(essentialEui) || provisionedDevices.contains(essentialEui)
            }.also { claimed -> provisioningAccessories.addAll(claimed.mapNotNull { it.getEssentialEui() }) }
        }
        // Kept separately because the token check below may shrink the list, while every claimed
        // EUI still has to be released.
        val claimedEuis = tempEssentialToProvision.mapNotNull { it.getEssentialEui() }

        if (tempEssentialToProvision.isEmpty()) return

        // Only accessories with a provision auth token go on, taken from the list the check
        // returns. If the check throws, the claimed list is filtered by the tokens it already
        // holds. For example, three claimed bulbs of which one has a token lead to a single
        // challenge.
        val essentialToProvision = try{
            checkAuthTokenForProvisioning(tempEssentialToProvision).filter { it.provisionAuthToken != null }
        }catch (e: Exception){
            Log.e("HubConnectionService", "Failed to check for auth token for essential provisioning: ${e.message}")
            tempEssentialToProvision.filter { it.provisionAuthToken != null }
        }
        val essentialEuis = essentialToProvision.mapNotNull { it.getEssentialEui() }

        try{
            // A single network call covers all EUIs. The response maps each EUI to its challenge,
            // and bulbs without an entry are skipped below.
            val provisionResponses = provisionRepository.createChallenge(essentialEuis)
            if (provisionResponses.isEmpty()) {
                Log.d("HubConnectionService", "No provision challenges")
                provisioningAccessories.removeAll(claimedEuis)
                return
            }

            val provisionedAccessories = mutableMapOf<Accessory, String>()
            essentialToProvision.forEach { essentialAccessory ->
                val challenge = provisionResponses[essentialAccessory.getEssentialEui()] ?: return@forEach
                // A null result from the write means the bulb gave no response, which leaves it
                // out of the forwarded map.
                writeController.writeProvisionChallenge(essentialAccessory, challenge)?.let { provisionedAccessories[essentialAccessory] = it }
            }

            if (provisionedAccessories.isEmpty()) {
                Log.d("HubConnectionService", "No provision challenge responses")
                provisioningAccessories.removeAll(claimedEuis)
                return
            }

            // Panels without a serial number are dropped from the proxy list.
            val lightPanelSerials = lightPanels.mapNotNull { it.getSerialNumber() }

            val provisionedEssential = provisionRepository.forwardChallengeResponse(lightPanelSerials, provisionedAccessories)
            // Preferences are updated only when the cloud confirms at least one bulb; the panels
            // are then sent the whole essentialToProvision list.
            if (provisionedEssential.isNotEmpty()) {
                SharedPreferenceHelpers.addProvisionedDevices(applicationContext, provisionedEssential)
                notifyProvisionedDevices(lightPanels, essentialToProvision)
            }
        }catch (exception: Exception){
            // Any failure in the challenge, write or forward steps lands here, and the run then
            // falls through to the final release of the claimed EUIs.
            Log.e("HubConnectionService", "Failed to provision essential devices", exception)
            JalnerelApplication.mLoggingInstance.sendFirebaseEvent("ESSENTIAL_PROVISIONING", "creating provisioning challenge")
            JalnerelLog.wrapToBeTraceable(exception).printStackTrace()
        }

        provisioningAccessories.removeAll(claimedEuis)
    }

    /**
     * Writes the authorized device list to each gateway in turn, suspending for each write.
     */
    private suspend fun notifyProvisionedDevices(gatewayAccessories: List<Accessory>, provisionedAccessories: List<Accessory>){
        gatewayAccessories.forEach { gateway ->
            writeController.changeAuthorizedDevices(gateway, provisionedAccessories, true)
        }
    }


    /**
     * Registers the given EUIs in the cloud under each gateway's serial. Gateways without a serial
     * number are skipped, and every accessory passed in is expected to have an EUI.
     */
    suspend fun addProvisionedDevicesToGateway(gatewayAccessories: List<Accessory>, provisionedAccessories: List<Accessory>) {
        val provisionedEssentialAccessoryUUIDs = provisionedAccessories.map { it.getEssentialEui()!! }
        gatewayAccessories.forEach { gateway ->
            gateway.getSerialNumber()?.let {provisionRepository.addProvisionedEssentialsToGateway(it, provisionedEssentialAccessoryUUIDs) }
        }
    }

    /**
     * Returns the list that CheckAuthTokenForProvisioningBlock fills, not the input.
     * coroutineScope waits for any children the block launches before that list is returned, and
     * an empty input is returned unchanged.
     */
    suspend fun checkAuthTokenForProvisioning(accessories: List<Accessory>) : List<Accessory> {

        if(accessories.isEmpty()) return accessories  //quit function if list is empty
        val gatewayAccessories: MutableList<Accessory> = mutableListOf()

        coroutineScope {
            CheckAuthTokenForProvisioningBlock(this@HubConnectionService, accessories, gatewayAccessories).run { checkAuthToken() }
        }
        return gatewayAccessories
    }

    /**
     * Sends the added or removed accessory to every light panel in the current home, one write per
     * panel, in a service coroutine.
     */
    fun changeAuthorizedDeviceForGateways(changedAccessory: Accessory,
                                                  isAdding: Boolean) {
        serviceScope.launch(Dispatchers.IO) {
            val gateways: List<Accessory> = AccessoryRealmFinder.findAllCopyInCurrentHome().filter { it.isLightPanel }
            gateways.forEach {
                writeController.changeAuthorizedDevices(it, listOf(changedAccessory), isAdding)
            }
        }
    }

    /**
     * Registers the id for the Bonjour handler to pick up. If a matching result is already cached,
     * the id is dropped again and that result is replayed through devicesConnectionListener. For
     * example, retrying an id whose service was found earlier reconnects at once, while an id not
     * yet seen waits for its service to resolve.
     */
    fun retryConnection(accessoryPairingId: String) {

        retryConnectionRequestList.add(accessoryPairingId)
        val existingServices = accessoryScanResults

        for (service in existingServices) {
            JalnerelLog.d("HubConnectionService", "existing service: " + service)
            if (service.accessoryPairingId() != null &&
                    service.accessoryPairingId() == accessoryPairingId) {
                JalnerelLog.d("HubConnectionService", "Retrying connection: " + service.accessoryPairingId())
                retryConnectionRequestList.remove(accessoryPairingId)
                devicesConnectionListener?.onScanResultFound(service)
                break
            }
        }
    }

    /**
     * Collects each distinct pairing id among the home's non-deleted accessories, since several
     * rows can share one id, and unpairs each through its live connection. Ids without a
     * connection are only logged, so their rows stay in Realm.
     */
    fun unPairHome(home: Home?) {

        home?.let { it ->

            val accessoryResults = realm.where(Accessory::class.java).equalTo("home.uuid", it.uuid).equalTo("deleted", false).findAll()
            val accessoryPairingIds = mutableListOf<String>()
            accessoryResults.forEach { accessory ->

                accessory.accessoryPairingId?.let {pairingId ->
                    if (accessoryPairingIds.contains(pairingId).not()) accessoryPairingIds.add(pairingId)
                }
            }
            JalnerelLog.d("HubConnectionService", "Unpairing devices: " + accessoryPairingIds.size)
            accessoryPairingIds.forEach {accessoryPairingId ->
                JalnerelLog.d("HubConnectionService", "Accessory to unpair: " + accessoryPairingId)
                val connection: AccessoryConnection? = AccessoryConnectionManager.getConnection(accessoryPairingId)
                if (null != connection) {
                    // The pairing id is passed as bytes; unPairWithConnection decodes them back as
                    // UTF-8 to find the rows.
                    val ia = accessoryPairingId.toByteArray()
                    unPairWithConnection(connection, ia, null)
                } else {
                    JalnerelLog.d("HubConnectionService", "Connection unavialble for unpairing: $accessoryPairingId")
                }
            }
        }
    }

    /**
     * Unpair device with accessory connection object
     * Optionally call callback when unpaired with accessory
     */
    fun unPairWithConnection(connection: AccessoryConnection?, accessoryId: ByteArray, accessoryPairRemoveCallback: AccessoryPairRemoveCallback?) {
        // Local rows are deleted before the accessory confirms, so they go even when removal
        // fails. Light panels also have their connection dropped from the manager and their uuid
        // removed from aurorasGottenAnimations.
        connection?.let {
            val accessories: List<Accessory> = realm.where(Accessory::class.java).equalTo("accessoryPairingId", String(accessoryId, Charsets.UTF_8)).equalTo("deleted", false).findAll()
            accessories.forEach { accessory ->
                if (accessory.isLightPanel)  {
                    AccessoryConnectionManager.removeConnection(connection.accessoryPairingId())
                    aurorasGottenAnimations.remove(accessory.uuid)
                }
                accessory.uuid?.let {uuid ->
                    serviceScope.launch {
                        deleteAccessoryOnMain(uuid, this@HubConnectionService) }
                }
            }

            // Both outcomes disconnect, drop the stored credentials and broadcast a change, so the
            // app forgets the pairing either way; only the caller's callback differs. A connection
            // type without a pair remove helper gets none of this.
            val accessoryPairRemove = buildAccessoryPairRemove(connection, accessoryId)
            accessoryPairRemove?.removePairingWithAccessory(object : AccessoryPairRemoveCallback {
                override fun onPairRemoved() {
                    JalnerelLog.e("HubConnectionService", "Removed pairing")
                    connection.disconnect(connection.accessoryPairingId(), "Pairing with accessory removed")
                    removeConnectionAuthentication(connection)
                    accessoryPairRemoveCallback?.onPairRemoved()
                    broadcastAccessoryChanged()
                }

                override fun onPairRemoveFailure(exception: Exception) {
                    connection.disconnect(connection.accessoryPairingId(), "Failed to remove pairing with accessory")
                    removeConnectionAuthentication(connection)
                    accessoryPairRemoveCallback?.onPairRemoveFailure(exception)
                    broadcastAccessoryChanged()
                }
            })

        }
    }

    /**
     * The deletion runs on Realm's background thread, and the caller is not told when it finishes.
     */
    fun deleteRemoteForRemote(remoteUUID: String) {
        realm.executeTransactionAsync(DeleteRemoteTransaction(remoteUUID))
    }

    /**
     * Reads animations through the write controller. The uuid is recorded in
     * aurorasGottenAnimations only when loadPlugonsFromLightPanel is true, and the connection
     * callback gets onConnected(null) from the read's callback. A null uuid does nothing.
     */
    fun loadLatestAnimationsForAurora(accessoryUUID: String?,
                                      accessoryConnectionCallback: AccessoryConnectionCallback? = null,
                                      loadPlugonsFromLightPanel: Boolean = false,
                                      calback: (() -> Unit)? = null) {
        val controller = writeController
        accessoryUUID?.let {
            controller.readAnimationsFromAccessory(it) {
                if(loadPlugonsFromLightPanel ) aurorasGottenAnimations.add(it)
                calback?.invoke()
                accessoryConnectionCallback?.onConnected(null)
            }
        }
    }


    /**
     * Reconciles stored scenes with the ids the device reports, then reads each reported id that
     * is missing locally, rebuilding the stored list for every id. For example, device ids "3" and
     * "7" with only scene 3 stored lead to one readSceneById for "7". Group scenes are refreshed
     * and onConnected(null) follows even when the device reports nothing.
     */
    fun loadLatestSimpleSceneForEssentials(accessory: Accessory,
                                           accessoryConnectionCallback: AccessoryConnectionCallback? = null,
                                           callback: ((List<String>) -> Unit)? = null) {

            writeController.readAllSimpleSceneId(accessory, {

                it?.let {
                    SimpleSceneDAO.matchDeviceScenes(it, accessory.uuid)
                }
                it?.forEach {
                    JalnerelLog.d("HubConnectionService", it)
                    val existingSceneIDList = SimpleSceneDAO.getAllSimpleScenesCopy("${accessory.uuid}").map { it.sceneId }
                    // read scenes the accessory reports but that are not stored locally yet
                    if(existingSceneIDList.find { existinID -> existinID == it.toInt() } == null) writeController.readSceneById(accessory, it, { })
                }

                (application as JalnerelApplication).updateExistingGroupScenes()
                accessoryConnectionCallback?.onConnected(null)
            }, { })
        }

    /**
     * Discovery always starts with the Rx path. The NSD path is used only when Rx reports
     * UnsupportedOperationException.
     */
    private fun subscribeToBonjourServices() {

        subscribeToBonjourServicesRx()
    }



    /**
     * Cancels and waits for the previous discovery job before replacing it. discoverServices
     * throws IllegalArgumentException if this listener is already registered, and that exception
     * is logged and ignored.
     */
    private fun subscribeToBonjourServicesAlt() {
        serviceScope.launch {
            serviceDiscoveryJob.cancelAndJoin()
            serviceDiscoveryJob = SupervisorJob()
            try {
                JalnerelLog.d("nsdDiscover: Hub", "try start service discover")
                nsdManager.discoverServices("_nanoleafms._tcp", NsdManager.PROTOCOL_DNS_SD, discoveryListener)
            } catch (e: IllegalArgumentException) {
                JalnerelLog.d("nsdDiscover: Hub", "service discover already in use")
            }
        }
    }

    internal fun startResolveService(newBonjourService: NsdServiceInfo) {
        nsdManager.resolveService(newBonjourService, StartResolveServiceListener(this))
    }

    /**
     * Ends both discovery paths, then tells listeners that every cached result is gone before
     * emptying the map. Callers that need the cached results must use them before this runs.
     */
    private fun unsubscribeFromServices() {
        if (ipv4ServiceSubscription != null) {
            ipv4ServiceSubscription!!.unsubscribe()
            ipv4ServiceSubscription = null
        }
        try {
            nsdManager.stopServiceDiscovery(discoveryListener)
        } catch (e: IllegalArgumentException) {
        }

        for (result in accessoryScanResults) {
            onScanResultRemoved(result)
        }
        clearAccessoryScanResults()

        JalnerelLog.d("HubConnectionService", "Stopping constant listener")
    }

    /**
     * Restarts Bonjour from scratch. The old subscription and cache are cleared, then each browsed
     * service is resolved and its IP records are queried on an IO thread, with results handled on
     * the main thread.
     */
    private fun subscribeToBonjourServicesRx() {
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
                // A lost service is removed by service name and announced; nothing else is
                // updated.
                if (newBonjourService.isLost) {
                    val airServed = newBonjourService.serviceName
                    removeAccessoryScanResult(airServed)
                    onScanResultRemoved(resultToCheck)
                } else {
                    val airServed = newBonjourService.serviceName

                    // The cached service info is rewritten only for services already in the cache
                    // whose IPv4 or IPv6 address has changed; services not in the cache are not
                    // added here.
                    Realm.getDefaultInstance().use { realm ->
                        val cacheAuroraServiceInfo = realm.where(CacheAuroraServiceInfo::class.java)
                            .equalTo("serviceName", airServed)
                            .findFirst()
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

                    // When the new record lacks an IPv4 address, the address from the earlier
                    // cached result with the same name is carried over.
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
                    // The map gets the result built from the raw record here. The merged record is
                    // passed to onScanResultFound below, which stores it under its name().
                    addAccessoryScanResults(airServed, resultToCheck)

                    // Matches the txt "id" record against pending retry ids. The first match is
                    // replayed to devicesConnectionListener and removed, and the loop stops right
                    // after the removal so the changed list is not iterated further.
                    for (accessoryId in retryConnectionRequestList) {
                        if (resultInfo.txtRecords.get("id") == null){
                            continue
                        }
                        if (resultInfo.txtRecords.get("id") == accessoryId) {
                            JalnerelLog.d("HubConnectionService", "is in retryConnectionRequestList: ${newBonjourService.hostname}")
                            devicesConnectionListener?.onScanResultFound(resultToCheck)
                            retryConnectionRequestList.remove(accessoryId)
                            break
                        }
                    }
                    resultToCheck = IPScanResult(resultInfo)

                    // DNS-SD sets MORE_COMING while further results are queued in the same batch.
                    // Only the last result of a batch reaches onScanResultFound; earlier ones just
                    // sit in the map.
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
                // Falls back to NsdManager discovery only on Android N and later when the Rx stack
                // reports the operation as unsupported. Any other error simply ends the
                // subscription.
                if (error is UnsupportedOperationException && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    subscribeToBonjourServicesAlt()
                }
            })
    }

    /**
     * Decides, per scan result, whether to start, restart or only resync a connection. Results
     * without a pairing id are ignored, and a Thread result for an accessory that is updating is
     * skipped. With no connection, one is created only for an id that has a non-deleted accessory
     * row. Bluetooth connections go through the connection queue, while other types connect at
     * once.
     */
    internal fun tryConnectToDevice(accessoryScanResult: AccessoryScanResult, accessoryConnectionCallback: AccessoryConnectionCallback?) {
        JalnerelLog.d("HubConnectionService", "tryConnectToDevice: the accessory scan result is: $accessoryScanResult")
        if (accessoryScanResult.accessoryPairingId() != null) {
            val accessoryId = accessoryScanResult.accessoryPairingId()
            val currentConnection : AccessoryConnection? = AccessoryConnectionManager.getConnection(accessoryId!!)
            val updatingAccessories = AccessoryRealmFinder.findAccessoryListCopyByPairingId(accessoryScanResult.accessoryPairingId()).any { it.isUpdating }
            JalnerelLog.d("HubConnectionService", "${accessoryScanResult.accessoryPairingId()} is updating : ${updatingAccessories}")
            val isThreadScanResult = accessoryScanResult is ThreadScanResult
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
                if (existingAccessory != null) {
                    JalnerelLog.d("HubConnectionService", "tryConnectToDevice: start new connection for $existingAccessory")
                    if (AccessoryConnectionManager.getConnection(existingAccessory) != null) return
                    JalnerelLog.d("HubConnectionService", "Starting connection!")

                    val currentConnect: AccessoryConnection? = createConnectionForScanResult(accessoryScanResult, accessoryScanResult.accessoryPairingId()!!)
                    if (currentConnect != null) {
                        notifyConnecting(currentConnect)
                        JalnerelLog.d("HubConnectionService", "Trying to connect to: " + accessoryScanResult.accessoryPairingId())
                        currentConnect.addAccessoryConnectionCallback(TryConnectToDeviceCallback(this, currentConnect, accessoryScanResult, accessoryConnectionCallback))
                        JalnerelLog.d("HubConnectionService", "Current connection is $currentConnect")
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
                // When a connection already exists, a queued one is left alone. A disconnected
                // one, or a Bluetooth one whose id now shows up over Thread, is removed and the
                // method runs again; that second pass finds no connection and creates one from
                // this result. Any other live connection only gets a metadata sync check, with no
                // connection notifications.
                JalnerelLog.d("HubConnectionService", "There already is a connection for that id! ${currentConnection.accessoryPairingId()}")
                if (!bluetoothConnectionQueue.isConnectionQueued(currentConnection)) {
                    if (currentConnection.isDisconnected() || (currentConnection is BluetoothConnection && isThreadScanResult)) {
                        JalnerelLog.d("HubConnectionService", "Removing existing connection ${accessoryScanResult.accessoryPairingId()}")
                        AccessoryConnectionManager.removeAndDisconnectConnection(currentConnection.accessoryPairingId() as String)
                        tryConnectToDevice(accessoryScanResult, accessoryConnectionCallback)
                        // Removing a connection may free a Bluetooth slot, so pending Bluetooth
                        // results are tried next.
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
     * Retries cached Bluetooth results whose id has no connection or a disconnected one, as long
     * as the seven-connection limit leaves room.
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

    /**
     * Takes the first cached result with the given id; a null id matches a result without one. At
     * seven active Bluetooth connections, the least recently used one is disconnected before the
     * limit check, and the connection attempt is posted to the main thread.
     */
    fun connectToAccessory(accessoryPairingId: String?, accessoryConnectionCallback: AccessoryConnectionCallback?) {
        val result = accessoryScanResults.firstOrNull { it.accessoryPairingId() == accessoryPairingId }
        if (result != null) {
            if (result is BluetoothScanResult && AccessoryConnectionManager.getActiveBluetoothConnectionCount() >= 7) {
                val connection = AccessoryConnectionManager.findLruBluetoothConnection()
                connection?.disconnect(accessoryPairingId, "Active bluetooth connection count exceeds connection limit")
            }
            if (canConnectToAccessoryScanResult(result)) {
                Handler(Looper.getMainLooper())
                    .post(ConnectToAccessoryRunnable(this, result, accessoryConnectionCallback))
            }
        }
    }

    fun connectToAccessory(accessory: Accessory, accessoryConnectionCallback: AccessoryConnectionCallback?) {
        connectToAccessory(accessory.accessoryPairingId, accessoryConnectionCallback)
    }

    /**
     * Starts the Bluetooth queue thread and registers devicesConnectionListener if none exists. It
     * then feeds that listener every cached aurora service stored in Realm, followed by every
     * in-memory scan result, so known devices reconnect without waiting for discovery. A callback
     * passed while a listener already exists is not used. LightTalk scanning starts only when a
     * Bluetooth accessory is paired, and startedScanningAt is set for the timeout in
     * getConnectionState.
     */
    fun connectToUnconnectedDevices(accessoryConnectionCallback: AccessoryConnectionCallback?) {
        bluetoothConnectionQueue.startConnectionAttemptsThread()

        if (devicesConnectionListener == null) {
            JalnerelLog.d("HubConnectionService", "Added connectToUnconnectedDevices listener")
            devicesConnectionListener = ConnectToUnconnectedDevicesListener(this, accessoryConnectionCallback)
            addAccessoryScannerListener(devicesConnectionListener!!)
        }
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
        if (isPairedWithBluetoothAccessories()) {
            startScanningForLightTalkAccessories()
        }
        startedScanningAt = System.currentTimeMillis()
    }


    /**
     * IP and Thread results need Wi-Fi, Bluetooth results need fewer than seven active Bluetooth
     * connections, and any other type is allowed. For example, with seven Bluetooth links open, a
     * new Bluetooth result is refused while an IP result on Wi-Fi is accepted.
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

    /**
     * A Realm object that is no longer valid, such as a deleted one or one from a closed Realm, is
     * ignored. Otherwise the animations are re-read and recorded in aurorasGottenAnimations,
     * followed by plugins and remotes.
     */
    fun reloadAllChangesFromNewConnection(
        accessory: Accessory,
        accessoryConnectionCallback: AccessoryConnectionCallback? = null
    ) {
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
     * Sync is needed when the config number changed or was never stored, or when the accessory's
     * "-1" row has at most one service. A missing cHash or id leaves both numbers at 0, which
     * counts as changed. Example: a stored 5 and a scanned cHash of 5, with a "-1" row holding
     * three services, gives false, while a scanned 6 gives true. The new number is saved here, so
     * callers that may need to restore it must read the old value first.
     */
    private fun shouldSyncIPAccessoryMetaData(accessoryScanResult: IPScanResult): Boolean {
        val cHash = accessoryScanResult.getcHash()
        val id = accessoryScanResult.id
        var configNumber = 0
        var oldConfigNumber = 0
        // The stored config number is replaced by the scanned one before comparing
        if (cHash != null && id != null) {
            configNumber = cHash.toInt()
            oldConfigNumber = SharedPreferenceHelpers.getConfigNumber(this, id)
            SharedPreferenceHelpers.putConfigNumber(this, id, configNumber)
        }

        val configNumberHasChanged = oldConfigNumber == 0 || oldConfigNumber != configNumber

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

    /**
     * An IP sync gets a Realm opened here and handed to IPMetaDataSync together with the home uuid
     * for the connection; this method does not close it. Connection types other than LightTalk and
     * IP give null.
     */
    private fun buildAccessoryMetaDataSync(connection: AccessoryConnection): AccessoryMetaDataSync? {
        when (connection) {
            is LightTalkConnection -> {
                return LightTalkMetaDataSync(connection.lightTalkScanResult)
            }

            is IPConnection -> {
                val realm = Realm.getDefaultInstance()
                val homeUUID = Helpers.getHomeUuidForConnection(realm, connection)
                return IPMetaDataSync(realm, homeUUID, AccessoryServerRequest(connection))
            }
        }

        return null
    }

    /**
     * Syncs metadata when shouldSyncAccessoryMetaData asks for it and, if
     * notifyConnectionEstablished is set, reports the connection afterwards. The old config number
     * is read first because the check overwrites it. On sync failure the old number is written
     * back so the next scan tries again, and the caller still gets onConnected while listeners are
     * not notified. A result whose pairing id differs from the connection's does nothing.
     */
    internal fun getAccessoriesIfConfigChanged(
        accessoryScanResult: AccessoryScanResult,
        connection: AccessoryConnection,
        notifyConnectionEstablished: Boolean,
        accessoryConnectionCallback: AccessoryConnectionCallback?
    ) {
        if (accessoryScanResult.accessoryPairingId() != connection.accessoryPairingId()) {
            return
        }
        val oldConfigNumber =
            SharedPreferenceHelpers.getConfigNumber(this, accessoryScanResult.accessoryPairingId())
        if (shouldSyncAccessoryMetaData(accessoryScanResult)) {
            JalnerelLog.d("HubConnectionService", "Hub connection get accessories, config changed: ${connection.accessoryPairingId()}")

            val sync = buildAccessoryMetaDataSync(connection)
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

                    SharedPreferenceHelpers.putConfigNumber(
                        this@HubConnectionService,
                        accessoryScanResult.accessoryPairingId(),
                        oldConfigNumber
                    )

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

    /**
     * Any existing connection for the id is removed first. LightTalk pairings reuse the pair
     * setup's own connection, and IP pairings get a new connection named by the service name plus
     * the registration type. Mismatched pairs give null, and nothing is added.
     */
    private fun createConnectionForPairing(
        accessoryScanResult: AccessoryScanResult,
        accessoryPairSetup: AccessoryPairSetup,
        accessoryPairingId: String
    ): AccessoryConnection? {
        AccessoryConnectionManager.removeAndDisconnectConnection(accessoryPairingId)
        val connection = when {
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

    /**
     * Works like the pairing variant but always builds a new connection, then loads the stored
     * pairing code or token into it.
     */
    fun createConnectionForScanResult(
        accessoryScanResult: AccessoryScanResult,
        accessoryPairingId: String
    ): AccessoryConnection? {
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
            loadConnectionAuthentication(connectionToAdd)
        }
        return connection
    }

    /**
     * Marks the id reachable and tells the listeners. It then informs the cloud once for each
     * non-deleted essentials row sharing the id, passing whether the link is Thread.
     */
    fun notifyConnection(connection: AccessoryConnection) {
        setReachable(connection.accessoryPairingId())
        for (listener in connectionsListeners) {
            JalnerelLog.d("HubConnectionService", "Refreshing home")
            listener.gotConnection(connection)
        }

        Realm.getDefaultInstance().use { realm ->
            realm.where(Accessory::class.java)
                .equalTo("accessoryPairingId", connection.accessoryPairingId())
                .equalTo("deleted", false)
                .findAll()
                .filter { accessory -> accessory.isEssentials }
                .forEach { jalnerelNetworking.informCloudIfEssentialsAreUsingBLEorThread(connection is ThreadConnection) }
        }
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

    /**
     * Registers for events on every characteristic whose permissions include "ev", across all rows
     * with the connection's pairing id, and takes an unmanaged copy of the first row for the
     * callbacks. Thread network setup runs after a successful registration unless that accessory
     * is updating.
     */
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

        val firstAccessory = accessories.firstOrNull()?.let { Realm.getDefaultInstance().use { realm -> realm.copyFromRealm(it) } }

        CharacteristicRequestHelper.buildCharacteristicRequestForConnection(accessoryConnection)?.registerForCharacteristicUpdates(
            characteristics,
            object : CharacteristicRequestCallback {
                override fun onSuccess(characteristicList: List<Characteristic>) {
                    JalnerelLog.d("HubConnectionService", "Did register for updates")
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

        // Bluetooth and Thread connections also start Thread setup right away, from a new copy of
        // the first non-deleted row, without waiting for the registration result.
        if (accessoryConnection is BluetoothConnection || accessoryConnection is ThreadConnection) {
            firstAccessory?.accessoryPairingId?.let { accessoryPairingId ->
                AccessoryRealmFinder.findAccessoryListCopyByPairingId(
                    accessoryPairingId
                ).first { !it.isDeleted() }?.let { newAccessory ->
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

    /**
     * Disconnects the id, marks all its non-deleted rows unreachable, drops its queued writes, and
     * broadcasts the change with the pairing id. The two identical queries only log the flags
     * before and after the update.
     */
    internal fun setUnreachable(accessoryId: String) {
        JalnerelLog.d("HubConnectionService", "Setting connection to unreachable: $accessoryId")
        AccessoryConnectionManager.getConnection(accessoryId)?.disconnect(
            accessoryId,
            "Active bluetooth connection count exceeds connection limit"
        )

        JalnerelLog.d("HubConnectionService", "Before realm update")
        Realm.getDefaultInstance().use { realm ->
            val accessories = realm
                .where(Accessory::class.java)
                .equalTo("accessoryPairingId", accessoryId)
                .equalTo("deleted", false)
                .findAll()
            accessories.forEach { JalnerelLog.d("HubConnectionService", "${it.name} is reachable: ${it.isReachable}") }
        }

        AccessoryDAO.setAllReachable(false, accessoryId)
        JalnerelLog.d("HubConnectionService", "After realm update")
        Realm.getDefaultInstance().use { realm ->
            val accessories = realm
                .where(Accessory::class.java)
                .equalTo("accessoryPairingId", accessoryId)
                .equalTo("deleted", false)
                .findAll()
            accessories.forEach { JalnerelLog.d("HubConnectionService", "${it.name} is reachable: ${it.isReachable}") }
        }
        writeController.clearQueueForDevice(accessoryId)

        broadcastReachabilityChanged(accessoryId)
    }



    /**
     * A null id is ignored. Otherwise all rows with the id are marked reachable and a broadcast
     * carrying the id is sent.
     */
    private fun setReachable(accessoryPairingId: String?) {

        JalnerelLog.d("HubConnectionService", "Setting connection to reachable: $accessoryPairingId")
        accessoryPairingId?.run {
            AccessoryDAO.setAllReachable(true, accessoryPairingId)
        }

        accessoryPairingId?.run { broadcastReachabilityChanged(accessoryPairingId) }
    }

    /**
     * When Wi-Fi is really down, devicesConnectionListener is removed so scan results stop
     * triggering connects, and IP and Thread connections are dropped. In every case all
     * accessories are marked unreachable and one broadcast without a pairing id is sent.
     */
    private fun setWifiUnreachable() {
        if (!ConnectionUtils.isWifiConnected(applicationContext)) {
            if (devicesConnectionListener != null) {
                removeAccessoryScannerListener(devicesConnectionListener!!)
                devicesConnectionListener = null
                JalnerelLog.d("HubConnectionService", "Wifi unavailable, removing devicesConnectionCallback")
            }
            AccessoryConnectionManager.disconnectIpConnections()
            AccessoryConnectionManager.disconnectThreadConnections()
        }

        AccessoryDAO.setAllUnreachable()
        broadcastReachabilityChanged()
    }

    // MARK: - Broadcast

    private fun broadcastReachabilityChanged(accessoryPairingId: String?) {
        val intent = Intent()
        intent.putExtra(ACCESSORY_PAIRING_ID_KEY, accessoryPairingId)
        intent.action = "me.jalnerel.jalnerel.ACCESSORY_REACHABILITY_CHANGED"
        this.sendBroadcast(intent)
    }

    private fun broadcastReachabilityChanged() {
        val intent = Intent()
        intent.action = "me.jalnerel.jalnerel.ACCESSORY_REACHABILITY_CHANGED"
        this.sendBroadcast(intent)
    }

    private fun broadcastAccessoryChanged() {
        val intent = Intent()
        intent.action = "me.jalnerel.jalnerel.ACCESSORIES_CHANGED"
        this.sendBroadcast(intent)
    }

    internal fun broadcastSchedulesChanged() {
        val intent = Intent()
        intent.action = "me.jalnerel.jalnerel.ACCESSORY_SCHEDULES_CHANGED"
        this.sendBroadcast(intent)
    }

    private fun broadcastPluginsChanged() {
        val intent = Intent()
        intent.action = "me.jalnerel.jalnerel.ACCESSORY_PLUGINS_CHANGED"
        this.sendBroadcast(intent)
        AnimationDAO.updateInteractiveFilter()
    }

    private fun broadcastBrightnessSensorProgressChanged(progress: Int) {
        val intent = Intent()
        intent.action = BRIGHTNESS_SENSOR_PROGRESS_CHANGED
        intent.putExtra(BRIGHTNESS_SENSOR_PROGRESS_TAG, progress)
        sendBroadcast(intent)
    }

    fun broadcastNewTouchConfig(data: String) {
        val intent = Intent()
        intent.action = "me.jalnerel.jalnerel.ACCESSORY_NEW_TOUCH_CONFIG"
        intent.putExtra("me.jalnerel.jalnerel.ACCESSORY_NEW_TOUCH_CONFIG_DATA", data)
        sendBroadcast(intent)
    }

    fun boardcastRemoteFirmwareChange() {
        val intent = Intent()
        intent.action = "me.jalnerel.jalnerel.REMOTE_FIRMWARE_CHANGE"
        sendBroadcast(intent)
    }

    fun broadcastNewBrightnessConfig(data: String) {
        val intent = Intent()
        intent.action = "me.jalnerel.jalnerel.ACCESSORY_NEW_BRIGHTNESS_CONFIG"
        intent.putExtra("me.jalnerel.jalnerel.ACCESSORY_NEW_BRIGHTNESS_CONFIG_DATA", data)
        sendBroadcast(intent)
    }

    private fun broadcastBrightnessSensorStatusChanged(status: Int) {
        val intent = Intent()
        intent.action = BRIGHTNESS_SENSOR_STATUS_CHANGED
        intent.putExtra(BRIGHTNESS_SENSOR_STATUS_TAG, status)
        sendBroadcast(intent)
    }

    /**
     * Restore progress and completion values are put under the brightness sensor status key, so
     * receivers of restore broadcasts read BRIGHTNESS_SENSOR_STATUS_TAG.
     */
    private fun broadcastDeviceRestoreProgressChanged(status: Int) {
        val intent = Intent()
        intent.action = DEVICE_RESTORE_PROGRESS_CHANGED
        intent.putExtra(BRIGHTNESS_SENSOR_STATUS_TAG, status)
        sendBroadcast(intent)
    }

    private fun broadcastDeviceRestoreProgressCompleted(status: Int) {
        val intent = Intent()
        intent.action = DEVICE_RESTORE_PROGRESS_COMPLETED
        intent.putExtra(BRIGHTNESS_SENSOR_STATUS_TAG, status)
        sendBroadcast(intent)
    }

    private fun broadcastRhythmLegacyModeSetComplete(legacyMode: Int, accessoryId : String?) {
        val intent = Intent()
        intent.action = RHYTHM_LEGACY_MODE_SET_COMPLETE
        intent.putExtra(ACCESSORY_UUID_TAG, accessoryId)
        intent.putExtra(RHYTHM_LEGACY_MODE_TAG, legacyMode)
        sendBroadcast(intent)
    }

    /**
     * LightTalk connections lose their stored token and pairing code, and IP connections lose the
     * accessory's stored long-term public key. Other connection types keep no credentials here, so
     * nothing is removed for them.
     */
    private fun removeConnectionAuthentication(connection: AccessoryConnection) {
        when (connection) {
            is LightTalkConnection -> {
                SharedPreferenceHelpers.removeBluetoothConnectionAuthToken(this, connection.accessoryPairingId())
                SharedPreferenceHelpers.removePairingCode(this, connection.accessoryPairingId())
            }

            is IPConnection -> {
                val accessoryPairingId = connection.accessoryPairingId
                HomekitUtils.removeAccessoryLongTermPublicKey(accessoryPairingId.toByteArray(), this)
            }

            else -> {
            }
        }
    }

    /**
     * Stores whichever credential the connection uses: the pairing code, or the token when the
     * connection uses token authentication. A null token stores nothing.
     */
    internal fun storeConnectionAuthentication(connection: AccessoryConnection) {
        when (connection) {
            is LightTalkConnection -> {
                if (!connection.shouldUseAuthenticationToken()) {
                    val pairingCode = connection.pairingCode
                    val accessoryPairingId = connection.accessoryPairingId()
                    SharedPreferenceHelpers.putPairingCode(this, pairingCode, accessoryPairingId)
                } else {
                    val authenticationToken = connection.authenticationToken ?: return
                    SharedPreferenceHelpers.putBluetoothConnectionAuthToken(this, authenticationToken, connection.accessoryPairingId())
                }
            }

            else -> {
            }
        }
    }

    /**
     * The stored token is used only when the connection wants token authentication and a non-empty
     * token exists. Otherwise the stored pairing code is set, which may be null.
     */
    private fun loadConnectionAuthentication(connection: AccessoryConnection) {
        when (connection) {
            is LightTalkConnection -> {
                val authenticationToken = SharedPreferenceHelpers.getBluetoothConnectionAuthToken(this, connection.accessoryPairingId())
                if (connection.shouldUseAuthenticationToken() && authenticationToken != null && authenticationToken.isNotEmpty()) {
                    connection.authenticationToken = SharedPreferenceHelpers.getBluetoothConnectionAuthToken(this, connection.accessoryPairingId())
                } else {
                    connection.pairingCode = SharedPreferenceHelpers.getPairingCode(this, connection.accessoryPairingId())
                }
            }

            else -> {
            }
        }
    }

    // MARK: - Connection delegate
    internal fun boardcastMQTTConnectionChange(status: Int) {
        // Sent under ACCESSORY_MQTT_CONNECTION_CHANGED, which is the same action string as
        // MQTT_CONNECTION_CHANGED.
        val intent = Intent()
        intent.action = ACCESSORY_MQTT_CONNECTION_CHANGED
        intent.putExtra(ACCESSORY_MQTT_CONNECTION_STATUS, status)
        sendBroadcast(intent)
    }

    @Throws(JSONException::class)
    fun setDefaultPlugins() {
        // Reads and parses the bundled default_plugins.json inside an async transaction, so the
        // work runs on Realm's background thread. copyToRealmOrUpdate overwrites rows that have
        // the same primary key, so repeated service starts do not duplicate plugins.
        realm.executeTransactionAsync {
            val json = Helpers.loadDataFromAsset("default_plugins.json", this@HubConnectionService)
            val jsonObj = JSONObject(json)
            val jsonArr = jsonObj.getJSONArray("plugins")
            it.copyToRealmOrUpdate(Plugin.pluginsFromList(jsonArr, true))
        }
    }

    // MARK: - Helper functions
    private fun parseAccessoryNotification(accessory: Accessory, messageData: String) {
        // Decodes the Base64 payload into a JSON string and acts on its eventType; unknown or
        // missing event types are ignored. Only JSONException is caught here, so a missing
        // eventData field is logged while other exceptions reach the caller.
        try {
            val decodedBytes = Base64.decode(messageData, Base64.DEFAULT)
            val eventJSON = String(decodedBytes)
            JalnerelLog.d("HubConnectionService", "### Event JSON String: $eventJSON")
            val jsonObj = JSONObject(eventJSON)
            if (jsonObj.has("eventType")) {
                val eventTypeString = jsonObj.getString("eventType")
                val accessoryEventType = Accessory.EventType.findByName(eventTypeString)
                if (accessoryEventType != null) {
                    when (accessoryEventType) {
                        Accessory.EventType.REMOTE_ADDED -> {
                            JalnerelLog.d("HubConnectionService", "Remote Added!")
                            // An empty uuid is passed when the accessory has none.
                            writeController.readRemotesFromAccessory(accessory.uuid ?: "")
                        }

                        Accessory.EventType.REMOTE_DELETED -> {
                            val eventData = jsonObj.getJSONObject("eventData")
                            val remoteUid = eventData.getLong("remoteUid").toString()
                            JalnerelLog.d("HubConnectionService", "Remote removed with uid: $remoteUid")

                            val accessoryUuid = accessory.uuid

                            if (accessoryUuid != null) {
                                // Deletion and the remote re-read run in a service coroutine, so
                                // the receiver returns without waiting for them.
                                serviceScope.launch {
                                    deleteRemoteAndReadRemotes(accessoryUuid, remoteUid, this@HubConnectionService)
                                }
                            }
                        }

                        // Side changes, like the schedule events below, are only logged.
                        Accessory.EventType.REMOTE_SIDE_CHANGED -> {
                            val eventData = jsonObj.getJSONObject("eventData")
                            val remoteUid = eventData.getLong("remoteUid").toString()
                            val sideChange = eventData.getLong("side").toString()
                            JalnerelLog.d("HubConnectionService", "Remote: $remoteUid, changed side: $sideChange")
                        }

                        Accessory.EventType.REMOTE_META_DATA_UPDATED -> {
                            writeController.readRemotesFromAccessory(accessory.uuid ?: "")
                            JalnerelLog.d("HubConnectionService", "Remote: Metadata updated")
                        }

                        Accessory.EventType.SCHEDULE_ADDED, Accessory.EventType.SCHEDULE_REMOVED -> {
                            JalnerelLog.d("HubConnectionService", "Schedule: $eventTypeString")
                        }

                        Accessory.EventType.PLUGIN_ADDED -> {
                            val eventData = jsonObj.getJSONObject("eventData")
                            JalnerelLog.d("HubConnectionService", "Plugin: $eventData")
                            // The plugin is built with the second flag set to false, while the
                            // bundled defaults in setDefaultPlugins use true.
                            val plugin = Plugin(eventData, false)
                            plugin.save()
                            broadcastPluginsChanged()
                        }

                        Accessory.EventType.BRIGHTNESS_SENSOR_CALIBRATION_PROGRESS_UPDATED -> {
                            val eventData = jsonObj.getJSONObject("eventData")
                            val brightnessSensorCalibrationProgress = eventData.getInt("brightnessSensorCalibrationProgress")
                            broadcastBrightnessSensorProgressChanged(brightnessSensorCalibrationProgress)
                        }

                        Accessory.EventType.BRIGHTNESS_SENSOR_CALIBRATION_COMPLETED -> {
                            val eventData = jsonObj.getJSONObject("eventData")
                            val brightnessSensorCalibrationStatus = eventData.getInt("brightnessSensorCalibrationStatus")
                            broadcastBrightnessSensorStatusChanged(brightnessSensorCalibrationStatus)
                        }

                        Accessory.EventType.DEVICE_RESTORE_PROGRESS_UPDATED -> {
                            val eventData = jsonObj.getJSONObject("eventData")
                            val deviceRestoreProgress = eventData.getInt("deviceRestoreProgress")
                            broadcastDeviceRestoreProgressChanged(deviceRestoreProgress)
                        }

                        Accessory.EventType.DEVICE_RESTORE_COMPLETED -> {
                            val eventData = jsonObj.getJSONObject("eventData")
                            val deviceRestoreStatus = eventData.getInt(EVENT_DATA_STATUS)
                            broadcastDeviceRestoreProgressCompleted(deviceRestoreStatus)
                        }

                        Accessory.EventType.RHYTHM_LEGACY_MODE_SET_COMPLETED -> {
                            val eventData = jsonObj.getJSONObject("eventData")
                            val rhythmLegacyModeStatus = eventData.getInt("legacyMode")
                            broadcastRhythmLegacyModeSetComplete(rhythmLegacyModeStatus, accessory.uuid)
                        }

                        Accessory.EventType.THREAD_PARAMS_UPDATED -> {
                            val eventData = jsonObj.getJSONObject("eventData")
                            val threadNetworkData = eventData.toString()
                            // The eventData object is serialized back to text so that Gson can map
                            // it onto ThreadNetwork.
                            val threadNetwork = gson.fromJson<ThreadNetwork>(threadNetworkData, ThreadNetwork::class.java)

                            threadNetworkManager.updateThreadNetworkForAccessory(accessory, threadNetwork)
                        }

                        Accessory.EventType.BORDER_ROUTER_READY -> {
                            // A failed provisioning drops the failing accessory's connection and
                            // restarts both LightTalk scanners.
                            threadNetworkManager.setBorderRouterAvailableForProvisioning(writeController, object : NetworkManager.ProvisionCallback {
                                override fun onSuccess() {
                                    JalnerelLog.d("HubConnectionService", "ProvisionCallback onSuccess")
                                }

                                override fun onFailure(accessory: Accessory, exception: Exception) {
                                    exception.printStackTrace()
                                    JalnerelLog.e("HubConnectionService", "ProvisionCallback onFailure: provision failure " + exception.message)
                                    val accessoryPairingId = accessory.accessoryPairingId
                                    AccessoryConnectionManager.removeAndDisconnectConnection(accessoryPairingId ?: "invalid string")
                                    stopScanningForLightTalkAccessories()
                                    startScanningForLightTalkAccessories()
                                }
                            })
                        }

                        else -> {
                        }
                    }
                }
            }
        } catch (e: JSONException) {
            Log.e("HubConnectionService", "Error parsing JSON for: " + e.message)
        }
    }


    /**
     * IP removal goes through the connection's proxy host and port, Bluetooth and Thread use their
     * own remove helpers, and any other type gives null.
     */
    private fun buildAccessoryPairRemove(
        accessoryConnection: AccessoryConnection,
        accessoryId: ByteArray
    ): AccessoryPairRemove? {
        var accessoryPairRemove: AccessoryPairRemove? = null
        if (accessoryConnection is IPConnection) {
            val addresses = ArrayList<String>(1)
            addresses.add(accessoryConnection.proxyHost!!)
            accessoryPairRemove = IPPairRemove(
                addresses, accessoryId,
                accessoryConnection.proxyPort, this
            )
        } else if (accessoryConnection is BluetoothConnection) {
            accessoryPairRemove = BluetoothPairRemove(accessoryConnection)
        } else if (accessoryConnection is ThreadConnection) {
            accessoryPairRemove = ThreadPairRemove(accessoryConnection)
        }
        return accessoryPairRemove
    }


    /**
     * For LightTalk connections, reads the serial number from an unmanaged copy, then reads the
     * firmware update data whether the serial read succeeds or fails. onConnected is called after
     * the read has been started, for every connection type.
     */
    private fun readSerialNumber(
        accessoryConnection: AccessoryConnection,
        accessoryConnectionCallback: AccessoryConnectionCallback
    )
    {
        if(accessoryConnection is LightTalkConnection) {
            val accessory = Realm.getDefaultInstance().use { realm ->
                realm.copyFromRealm(
                    realm.where(Accessory::class.java)
                        .equalTo("accessoryPairingId", accessoryConnection.accessoryPairingId())
                        .equalTo("deleted", false)
                        .findFirst()
                )
            } ?: return

            writeController.readSerialNumber(accessory, {
                readFirmwareUpdate(accessoryConnection)
            }, {
                readFirmwareUpdate(accessoryConnection)
            })
        }
        accessoryConnectionCallback.onConnected(accessoryConnection)
    }

    /**
     * Only LightTalk connections read the firmware update characteristics; other connections do
     * nothing.
     */
    fun readFirmwareUpdate(accessoryConnection: AccessoryConnection)
    {
        if(accessoryConnection is LightTalkConnection) {
            val accessory = Realm.getDefaultInstance().use { realm ->
                realm.where(Accessory::class.java)
                    .equalTo("accessoryPairingId", accessoryConnection.accessoryPairingId())
                    .equalTo("deleted", false)
                    .findFirst()
            } ?: return
            writeController.readFirmwareUpdateCharacteristics(accessory)
        }
    }

    fun refreshSubscription(context: Context) {
    }

    /**
     * Only the three remote methods must be implemented; the connection callbacks default to doing
     * nothing.
     */
    interface ConnectionsListener {
        fun fetchControllerDataComplete(uuid: String) {}
        fun remoteUpdated(remote: Remote)
        fun remoteAdded(remote: Remote)
        fun remoteRemoved(remote: Remote)
        fun gotConnection(connection: AccessoryConnection) {}
        fun startConnecting(connection: AccessoryConnection) {}
        fun unreachableConnection(connection: AccessoryConnection) {}
        fun checkedRemoteForUpdates() {}
    }

    /**
     * Hands provisioning to the Thread network manager along with the write controller. Whether it
     * succeeds or fails, both LightTalk scanners are stopped and started again.
     */
    private fun setupThreadNetworkForAccessory(
        accessory: Accessory,
        accessoryConnection: AccessoryConnection
    ) {
        JalnerelLog.d("HubConnectionService", "setupThreadNetworkForAccessory ${accessory.accessoryPairingId}")

        threadNetworkManager.provisionToNetwork(accessory, accessoryConnection, writeController, applicationContext, object : NetworkManager.ProvisionCallback {
            override fun onSuccess() {
                JalnerelLog.d("HubConnectionService", "setupThreadNetworkForAccessory: Success")
                stopScanningForLightTalkAccessories()
                startScanningForLightTalkAccessories()
            }

            override fun onFailure(accessory: Accessory, exception: Exception) {
                exception.printStackTrace()
                JalnerelLog.e("HubConnectionService", "setupThreadNetworkForAccessory: provision failure ${exception.message}")
                stopScanningForLightTalkAccessories()
                startScanningForLightTalkAccessories()
            }
        })
    }
}
