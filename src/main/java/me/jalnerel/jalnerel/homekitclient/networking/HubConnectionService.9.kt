package me.jalnerel.jalnerel.homekitclient.networking

import android.app.Service
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.nsd.NsdManager
import android.os.Binder
import com.google.gson.Gson
import io.realm.Realm
import me.jalnerel.jalnerel.BuildConfig
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.homekitclient.networking.bluetooth.BluetoothConnection
import me.jalnerel.jalnerel.homekitclient.networking.bluetooth.BluetoothConnectionExceptions
import me.jalnerel.jalnerel.homekitclient.networking.bluetooth.BluetoothPairRemove
import me.jalnerel.jalnerel.homekitclient.networking.bluetooth.BluetoothScanner
import me.jalnerel.jalnerel.homekitclient.networking.ip.IPConnection
import me.jalnerel.jalnerel.homekitclient.networking.ip.IPPairRemove
import me.jalnerel.jalnerel.homekitclient.networking.light_talk.LightTalkConnection
import me.jalnerel.jalnerel.homekitclient.networking.thread.ThreadConnection
import me.jalnerel.jalnerel.homekitclient.networking.thread.ThreadPairRemove
import me.jalnerel.jalnerel.homekitclient.networking.thread.ThreadScanner
import me.jalnerel.jalnerel.homekitclient.networking.thread_border_router.NetworkManager
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Remote
import me.jalnerel.jalnerel.mqtt.MQTTController
import me.jalnerel.jalnerel.nanoleafclient.JalnerelNetworking
import me.jalnerel.jalnerel.repository.ProvisionRepository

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

    // Realm
    private val realm: Realm by lazy { Realm.getDefaultInstance() }

    // Gson
    private val gson: Gson by lazy { Gson() }

    // NsdManager (Thread)
    private val nsdManager: NsdManager by lazy { getSystemService(Context.NSD_SERVICE) as NsdManager }

    // ThreadScanner
    private val threadScanner: ThreadScanner by lazy { ThreadScanner() }
    private var threadNetworkManager = NetworkManager()

    val bluetoothScanner: BluetoothScanner by lazy { BluetoothScanner() }

    internal val jalnerelNetworking: JalnerelNetworking by lazy { JalnerelNetworking() }

    val writeController: WriteController by lazy { WriteController() }

    val mqttController: MQTTController by lazy { MQTTController() }

    private val provisionRepository: ProvisionRepository by lazy { ProvisionRepository() }

    companion object {
        val MQTT_BROKER_URL: String = BuildConfig.MQTT_BROKER_URL

        fun getMessageForPairingException(context: Context, exception: Exception): String {
            var message = context.resources.getString(R.string.couldNotConnectUnknown)
            // The typed Bluetooth exceptions take priority. Otherwise the exception message is
            // read as a TLV error code, and a null message keeps the generic text.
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

            // A message that is not an integer becomes -1, which falls through to the generic
            // message.
            val errorInt = try {
                Integer.valueOf(errorCode)
            } catch (e: NumberFormatException) {
                -1
            }

            // Code 1 and any unlisted value return the generic message with no code suffix; only 2
            // to 7 get a specific text plus the code.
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

            // Only codes 2 to 7 reach this line, so the literal "0" always pads a single digit:
            // "3" gives the backoff text followed by " (Error code: 03)".
            flavorText.append(" (").append("Error code: ").append("0").append(errorInt).append(")")
            return flavorText.toString()
        }

        /**
         * Counts only non-deleted accessories with a non-null Bluetooth type. Returns true once 8
         * or more exist.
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
            return bluetoothAccessories.size >= BLUETOOTH_MAX_ACCESSORIES
        }

        private const val BLUETOOTH_MAX_ACCESSORIES = 8

        /**
         * Sets up the BLE client and requests Wi-Fi routing for the SSID current at call time.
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
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val builder = NetworkRequest.Builder()
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            val networkRequest = builder.build()
            connectivityManager.requestNetwork(
                networkRequest,
                object : ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: Network) {
                        // Binds the whole process only if the SSID captured at request time is
                        // non-null and still current when the network appears.
                        if (ssid != null && ssid == Helpers.getNetworkSsid(context)) {
                            connectivityManager.bindProcessToNetwork(network)
                        }
                    }
                }
            )
        }
    }

    /**
     * Returns null for connection types other than IP, Bluetooth and Thread.
     */
    private fun buildAccessoryPairRemove(
        accessoryConnection: AccessoryConnection,
        accessoryId: ByteArray
    ): AccessoryPairRemove? {
        var accessoryPairRemove: AccessoryPairRemove? = null
        if (accessoryConnection is IPConnection) {
            // IP removal targets a single address, the connection's proxy host, on its proxy port.
            val addresses = ArrayList<String>(1)
            addresses.add((accessoryConnection as IPConnection?)!!.proxyHost)
            accessoryPairRemove = IPPairRemove(
                addresses, accessoryId,
                (accessoryConnection as IPConnection?)!!.proxyPort, this
            )
        } else if (accessoryConnection is BluetoothConnection) {
            accessoryPairRemove = BluetoothPairRemove(accessoryConnection)
        } else if (accessoryConnection is ThreadConnection) {
            accessoryPairRemove = ThreadPairRemove(accessoryConnection)
        }
        return accessoryPairRemove
    }


    private fun readSerialNumber(
        accessoryConnection: AccessoryConnection,
        accessoryConnectionCallback: AccessoryConnectionCallback
    )
    {
        // Only LightTalk connections read the serial number. The firmware update characteristics
        // are read after it whether the serial read succeeds or fails.
        if(accessoryConnection is LightTalkConnection) {
            // The copy stays usable after the Realm closes. If the lookup yields null, this
            // returns before onConnected is called.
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
        // Called without waiting for the serial number read, which finishes asynchronously.
        accessoryConnectionCallback.onConnected(accessoryConnection)
    }

    /**
     * Does nothing for non-LightTalk connections or when no non-deleted accessory has this pairing
     * id.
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
     * Hands bound clients the service instance itself, so they call its members directly.
     */
    inner class HubConnectionBinder : Binder() {
        val service: HubConnectionService
            get() = this@HubConnectionService
    }

    enum class ConnectionState {
        Connecting,
        Connected,
        Unreachable
    }

    /**
     * Only the remote callbacks must be implemented; the others default to no-ops.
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

    private fun setupThreadNetworkForAccessory(
        accessory: Accessory,
        accessoryConnection: AccessoryConnection
    ) {
        JalnerelLog.d("HubConnectionService", "setupThreadNetworkForAccessory ${accessory.accessoryPairingId}")

        // LightTalk scanning is restarted on success and on failure alike, so later scans run
        // after provisioning ends either way.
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
