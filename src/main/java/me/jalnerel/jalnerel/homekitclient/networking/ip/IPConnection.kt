/*
 * Manages one IP connection to an accessory. It starts a local ProxyService aimed at one of the
 * accessory's addresses, runs pair verification through it, derives session read and write keys
 * with HKDF over SHA-512, and then builds a Retrofit AccessoryCalls client that talks to the local
 * proxy URL. currentStatus moves from NOT_YET_CONNECTED to STARTING and then to CONNECTED or
 * DISCONNECTED. Each failure goes through connectionLost, which retries on the main looper with a
 * growing delay and tries the host addresses in turn, up to MAX_CONNECTION_ATTEMPTS; after that it
 * notifies callbacks and stops. Reachability changes are written through AccessoryDAO and also
 * sent as a broadcast intent.
 */
package me.jalnerel.jalnerel.homekitclient.networking.ip

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.util.Log
import com.android.volley.Response
import com.android.volley.VolleyError
import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import io.realm.RealmObject
import java.net.InetAddress
import java.nio.charset.StandardCharsets
import java.util.ConcurrentModificationException
import java.util.Date
import java.util.HashMap
import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.homekitclient.crypto.ClientConnection
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryCalls
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryConnection
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryConnectionCallback
import me.jalnerel.jalnerel.homekitclient.networking.ProxyErrorListener
import me.jalnerel.jalnerel.homekitclient.networking.encryption_proxy.ProxyService
import me.jalnerel.jalnerel.homekitclient.networking.gson_adapters.AccessoriesTypeAdapter
import me.jalnerel.jalnerel.homekitclient.networking.gson_adapters.CharacteristicsPutRequestTypeAdapter
import me.jalnerel.jalnerel.homekitclient.networking.gson_adapters.CharacteristicsTypeAdapter
import me.jalnerel.jalnerel.homekitclient.networking.notifications.AccessoryEventServer
import me.jalnerel.jalnerel.homekitclient.networking.pairing.PairVerifier
import me.jalnerel.jalnerel.homekitclient.networking.request_models.CharacteristicsPutRequest
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Characteristic
import me.jalnerel.jalnerel.models.dao.AccessoryDAO
import me.jalnerel.jalnerel.models.dao.AccessoryRealmFinder
import org.bouncycastle.crypto.digests.SHA512Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.params.HKDFParameters
import retrofit.RequestInterceptor
import retrofit.RestAdapter
import retrofit.android.MainThreadExecutor
import retrofit.converter.GsonConverter

class IPConnection : AccessoryConnection {

    enum class STATUS {
        NOT_YET_CONNECTED,
        STARTING,
        CONNECTED,
        DISCONNECTED
    }

    companion object {

        private val TAG = "IPConnection"
        /**
         * Limits both the retry loop in connectionLost and the point at which setListener reports
         * a disconnect straight away.
         */
        private val MAX_CONNECTION_ATTEMPTS = 10
        const val ACCESSORY_PAIRING_ID_KEY = "ACCESSORY_PAIRING_ID_KEY"

        /**
         * addTimout reconnects when timeouts exceeds this value, so the fourth timeout inside one
         * cooldown window triggers it.
         */
        private val MAX_TIMEOUTS = 3
        /**
         * Length in milliseconds of the window in which addTimout counts timeouts.
         */
        private val TIMEOUT_COOLDOWN_TIME = 10 * 1000


        /**
         * Gson setup shared by the Retrofit converter. Fields declared on RealmObject itself are
         * skipped, so they are never serialized. Dates use a pattern with no time zone. Each
         * adapter is registered for an exact generic type built with a TypeToken, so it applies
         * only when Gson is asked for that exact type, such as ArrayList<Accessory>, and not for
         * other collections.
         */
        @JvmStatic
        fun getGson(): Gson {
            val accessoriesType = object : TypeToken<ArrayList<Accessory>>() {

            }.type
            val characteristicsType = object : TypeToken<ArrayList<Characteristic>>() {

            }.type
            val characteristicsPutRequestType = object : TypeToken<CharacteristicsPutRequest>() {

            }.type

            return GsonBuilder()
                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                    .setExclusionStrategies(object : ExclusionStrategy {
                        override fun shouldSkipField(f: FieldAttributes): Boolean {
                            return f.declaringClass == RealmObject::class.java
                        }

                        override fun shouldSkipClass(clazz: Class<*>): Boolean {
                            return false
                        }
                    })
                    .registerTypeAdapter(accessoriesType, AccessoriesTypeAdapter())
                    .registerTypeAdapter(characteristicsType, CharacteristicsTypeAdapter())
                    .registerTypeAdapter(characteristicsPutRequestType, CharacteristicsPutRequestTypeAdapter())
                    .create()
        }
    }

    var currentStatus: IPConnection.STATUS = STATUS.NOT_YET_CONNECTED
        private set
    /**
     * Counts failed attempts and also picks the host in runProxy. establishConnection does not
     * reset it, so retries keep rotating through accessoryHost.
     */
    private var connectionAttempts: Int = 0
    /**
     * Port of the proxy's event channel, handed to AccessoryEventServer. A negative value means
     * the proxy has not bound it yet, and zero counts as a failure.
     */
    private var eventProxyPort: Int = 0
    /**
     * Time of the last connectionLost, used to report timeOffline when the next connection
     * succeeds.
     */
    private var lastDisconnected: Date? = null
    private var timeouts: Int = 0
    /**
     * Start of the current timeout window, not the time of the latest timeout; addTimout sets it
     * only when it opens a new window.
     */
    private var lastTimeout: Date? = null
    /**
     * Resolved once in the constructor. It is passed to ProxyService.start and used as the metric
     * tag for proxy failures.
     */
    private val proxyFailedStr: String
    /**
     * Text of the last error. It is wrapped in the Exception given to callbacks when the
     * connection gives up or when setListener sees a stopped connection.
     */
    private var message: String? = null

    var call: AccessoryCalls? = null
    var proxyUrl: String? = null
        private set
    var proxyPort: Int = 0
        private set
    private var eventServer: AccessoryEventServer? = null


    val accessoryPairingId: String
    val accessoryHost: List<InetAddress>
    val accessoryPort: Int
    var proxyHost: String? = null
        private set

    private val hostName: String

    val defaultParams: Map<String, String> = emptyMap()

    private var proxyService: ProxyService? = null
    var context: Context

    interface ConnectionListener {

        /**
         *
         * @param connection the connection which is now established
         */
        fun connectionEstablished(connection: IPConnection)

        /**
         *
         * called on disconnect from the connection

         * @param message Optional message containing the error. Can be null
         *
         * @param metricLog String containing log to send to the reliability metrics.
         *
         */
        fun disconnected(message: String?, metricLog: String)
    }

    constructor(accessoryPairingId: String, accessoryHost: List<InetAddress>, accessoryPort: Int, hostName: String, context: Context) {

        currentStatus = STATUS.NOT_YET_CONNECTED
        this.accessoryPairingId = accessoryPairingId
        this.accessoryHost = accessoryHost
        this.accessoryPort = accessoryPort

        this.currentStatus = STATUS.NOT_YET_CONNECTED

        this.context = context

        this.hostName = hostName

        proxyFailedStr = context.getResources().getString(R.string.proxy_connection_failed)
    }

    /**
     * Restarts from scratch when a proxy already exists: it stops that proxy and clears the
     * client, status and timeout window, then starts a new proxy. connect and the delayed retry
     * both come in here.
     */
    fun establishConnection() {
        JalnerelLog.d(TAG, "$$$$$ Establish connection: " + this.accessoryPairingId)
        if (proxyService != null) {
            proxyService!!.stop()
            proxyPort = 0
            call = null
            currentStatus = STATUS.NOT_YET_CONNECTED
            timeouts = 0
            lastTimeout = null
        }
        runProxy()
    }

    /**
     * A listener added while CONNECTED is told right away and kept for later events. One added
     * after the connection gave up only gets the disconnect and is not stored. In every other
     * state it is stored and waits for the outcome.
     */
    fun setListener(accessoryConnectionCallback: AccessoryConnectionCallback) {
        if (currentStatus == STATUS.CONNECTED) {
            accessoryConnectionCallback.onConnected(this)
            this.addAccessoryConnectionCallback(accessoryConnectionCallback)
        } else if (currentStatus == STATUS.DISCONNECTED && connectionAttempts >= MAX_CONNECTION_ATTEMPTS) {
            accessoryConnectionCallback.onDisconnected(Exception(this.message))
        } else {
            this.addAccessoryConnectionCallback(accessoryConnectionCallback)
        }
    }

    /**
     * Synchronized so that it does not interleave with another stopConnection on this instance.
     * runProxy reads proxyService without that lock and handles it becoming null.
     */
    @Synchronized fun stopConnection() {

        // Raising attempts to the maximum stops pending retries and makes setListener report a
        // disconnect. currentStatus is set to DISCONNECTED.
        connectionAttempts = MAX_CONNECTION_ATTEMPTS
        currentStatus = STATUS.DISCONNECTED

        if (proxyService != null) {
            proxyService!!.stop()
            proxyService = null
        }

        if (eventServer != null) {
            eventServer!!.stopListeningForEvents()
        }

        // Clearing the callbacks means no event after the stop reaches listeners that were
        // registered earlier.
        accessoryConnectionCallbacks.clear()
    }

    /**
     * Counts a timeout only if it came from the current proxy port, so a request still pending on
     * a replaced proxy cannot trigger a reconnect. For example, timeouts at 0 s, 2 s, 4 s and 6 s
     * all fall inside the 10 s window opened at 0 s, and the fourth one (timeouts = 4 > 3) calls
     * establishConnection. A timeout at 11 s instead opens a new window with a count of 1.
     */
    fun addTimout(port: Int) {
        if (port == proxyPort) {
            if (lastTimeout == null || Date().getTime() - lastTimeout!!.getTime() > TIMEOUT_COOLDOWN_TIME) {
                lastTimeout = Date()
                timeouts = 0
            }
            ++timeouts
            if (this.tooManyTimouts()) {
                JalnerelLog.d(TAG, "Too many timeouts: " + this.accessoryPairingId)
                this.establishConnection()
            }
        }
    }

    fun tooManyTimouts(): Boolean {
        return timeouts > MAX_TIMEOUTS
    }


    /**
     * Needs proxyUrl to be set; startVerifying sets it just before calling this. The same
     * SerialExecutor instance goes to the HTTP client and to Retrofit's HTTP executor, and
     * callbacks are delivered on the main thread.
     */
    fun setRestAdapter() {

        val executor = SerialExecutor()
        val httpClient = HeaderLessClient()
        httpClient.setSerialExecutor(executor)

        var retrofitBuilder = RestAdapter.Builder()
                .setClient(httpClient)
                .setExecutors(executor, MainThreadExecutor())
                .setLogLevel(RestAdapter.LogLevel.FULL)
                .setConverter(GsonConverter(getGson()))
                .setRequestInterceptor(object : RequestInterceptor {
                    override fun intercept(requestFacade: RequestInterceptor.RequestFacade) {
                        requestFacade.addHeader("Host", hostName.replace(" ", "\\32", false))
                    }// Spaces in the host name are sent escaped as "\32"
                })

        val restAdapter = retrofitBuilder.setEndpoint(this.proxyUrl!!).build()
        call = restAdapter.create(AccessoryCalls::class.java)
    }

    /**
     * Clears the proxy's client connection first, so traffic during verification does not use keys
     * from an earlier session.
     */
    private fun startVerifying(proxyService: ProxyService) {
        val encryptionProxyServer = proxyService.encryptionProxyServer
        encryptionProxyServer.setClientConnection(null)

        val pairVerifier = PairVerifier(proxyService.proxyHost, proxyService.proxyPort, context)
        pairVerifier.sendRandomKeyPair(object : Response.Listener<ByteArray> {
            // Both 32-byte keys come from the same shared secret and salt and differ only in the
            // info string. The write key goes first and the read key second into ClientConnection.
            override fun onResponse(sharedSecret: ByteArray) {

                val writeKeyGenerator = HKDFBytesGenerator(SHA512Digest())
                writeKeyGenerator.init(HKDFParameters(sharedSecret, "Control-Salt".toByteArray(StandardCharsets.UTF_8), "Control-Write-Encryption-Key".toByteArray(StandardCharsets.UTF_8)))
                val writeKey = ByteArray(32)
                writeKeyGenerator.generateBytes(writeKey, 0, 32)

                val readKeyGenerator = HKDFBytesGenerator(SHA512Digest())
                readKeyGenerator.init(HKDFParameters(sharedSecret, "Control-Salt".toByteArray(StandardCharsets.UTF_8), "Control-Read-Encryption-Key".toByteArray(StandardCharsets.UTF_8)))
                val readKey = ByteArray(32)
                readKeyGenerator.generateBytes(readKey, 0, 32)

                proxyService.encryptionProxyServer.setClientConnection(ClientConnection(writeKey, readKey))

                // The proxy URL, port and REST client are set only after the keys are installed,
                // so no AccessoryCalls request can run before encryption is ready.
                proxyUrl = "http://" + proxyService.proxyHost + ":" + proxyService.proxyPort
                proxyPort = proxyService.proxyPort
                setRestAdapter()

                connectionEstablished()
            }
        }, object : ProxyErrorListener {
            override fun errorResponse(error: VolleyError?) {
                message = if( error != null ) error.message else "$$$$$ Unknown error $accessoryPairingId"
                connectionLost()
            }

            // Left empty; failures are handled in errorResponse.
            override fun onErrorResponse(error: VolleyError?) {}
        })
    }

    private fun runProxy() {
        currentStatus = STATUS.STARTING
        try {
            // The proxy reports later drops through this listener, and those run through
            // connectionLost just like startup failures.
            proxyService = ProxyService(object : ConnectionListener {
                override fun connectionEstablished(connection: IPConnection) {

                    JalnerelLog.d(TAG, "$$$$$ Connection establised with hub: " + accessoryPairingId)
                    this@IPConnection.connectionEstablished()
                }

                override fun disconnected(message: String?, metricLog: String) {
                    JalnerelLog.d(TAG, "$$$$$ runProxy Connection lost with proxy " + message + ", " + accessoryPairingId)
                    this@IPConnection.message = message
                    logReliabilityMetricForDisconnect(this@IPConnection.message, "disconnected")
                    connectionLost()
                }
            })

            // Picks the host by attempt number. With two addresses, attempts 0, 2 and 4 use the
            // first and attempts 1 and 3 use the second. An empty host list throws
            // ArithmeticException here, and the catch below treats that as a lost connection.
            val i = connectionAttempts % accessoryHost.size
            proxyService!!.start(accessoryHost[i], accessoryPort, proxyFailedStr)
            proxyHost = proxyService!!.proxyHost
            proxyPort = proxyService!!.proxyPort

            // Spins until the proxy reports a bound port or until stopConnection sets proxyService
            // to null.
            while (this.proxyPort < 0 && proxyService != null) {
                proxyPort = proxyService!!.proxyPort
            }

            // A port of 0 means the proxy never got one, so this attempt counts as a failure and
            // goes into the retry path.
            if (proxyPort == 0) {
                message = "unable to get proxy port"
                logReliabilityMetricForDisconnect(message, proxyFailedStr)
                connectionLost()
                return
            }

            eventProxyPort = proxyService!!.eventProxyPort

            while (this.eventProxyPort < 0 && proxyService != null) {
                eventProxyPort = proxyService!!.eventProxyPort
            }

            if (eventProxyPort == 0) {
                message = "unable to get proxy port"
                logReliabilityMetricForDisconnect(message, proxyFailedStr)
                connectionLost()
                return
            } else {
                // Verification and the event server both start only after both proxy ports are
                // known.
                startVerifying(proxyService!!)
                this.runEventService()
            }
        } catch (e: Exception) {
            // A NullPointerException can arise when a concurrent stopConnection sets proxyService
            // to null between checks. Such exceptions, and the empty-host ArithmeticException,
            // become a lost connection. Any other exception is rethrown.
            if (e is NullPointerException || e is ArithmeticException) {
                JalnerelLog.d(TAG, "Proxy service connection lost...")
                message = "Proxy service lost"
                logReliabilityMetricForDisconnect(message, proxyFailedStr)
                connectionLost()
            } else {
                throw e
            }
        }

    }

    /**
     * Stops the previous event server before replacing it, so only one of them listens for this
     * accessory.
     */
    private fun runEventService() {
        JalnerelLog.d(TAG,"$$$$$ Running event service: " + this.accessoryPairingId)
        eventServer?.stopListeningForEvents()
        eventServer = AccessoryEventServer(context, this.accessoryPairingId, this.proxyHost, this.eventProxyPort)
    }

    /**
     * Marks the accessory unreachable before retrying. The delay grows by one second per attempt,
     * for example 3000 ms after the third failure. With a maximum of 10, the waits run from 1 s to
     * 9 s, and the tenth failure notifies the callbacks and stops.
     */
    private fun connectionLost() {
        setUnreachable(accessoryPairingId)
        lastDisconnected = Date()
        attemptedConnection = true
        currentStatus = STATUS.DISCONNECTED
        if (message != null) {
            Log.e(TAG, "$$$$$ Connection lost: " + message + " " + accessoryPairingId)
        } else {
            Log.e(TAG, "$$$$$ Connection lost: null message -> unknown error" + accessoryPairingId)
        }
        connectionAttempts++
        if (connectionAttempts < MAX_CONNECTION_ATTEMPTS) {
            JalnerelLog.d("IPConnection", "$$$$$ Less then max connections, retrying: " + connectionAttempts + ", " + accessoryPairingId)
            // The delayed task checks the state again when it runs. A stopConnection or a
            // successful connect during the delay cancels that retry.
            Handler(context.getMainLooper()).postDelayed(object: Runnable {
                override fun run() {
                    if (currentStatus == STATUS.DISCONNECTED && connectionAttempts < MAX_CONNECTION_ATTEMPTS) {
                        JalnerelLog.d("IPConnection", "Establishing connection after attempt" + connectionAttempts)
                        establishConnection()
                    }
                }
            }, (1000 * connectionAttempts).toLong())
        } else {
            try {
                Log.e(TAG, "$$$$$ Connection lost. Too many attempts: " + connectionAttempts + ", for accessory: " + accessoryPairingId)
                // A ConcurrentModificationException raised while callbacks are notified is logged
                // and then dropped, so stopConnection still runs.
                onDisconnected(Exception(message))
            } catch (cme: ConcurrentModificationException) {
                Log.e(TAG, "Listeners list modified while notifiying!!")
            }

            stopConnection()
        }
    }

    /**
     * Reports a reachability event with timeOffline in milliseconds since the last loss, or 0 on
     * the first connection. The status becomes CONNECTED before onConnected runs, so listeners
     * added during the notification are called back immediately.
     */
    private fun connectionEstablished() {
        setReachable(accessoryPairingId)

        var paramsMap: MutableMap<String, Any?> = HashMap()
        paramsMap.put("deviceType", AccessoryRealmFinder.getDeviceType(accessoryPairingId))
        paramsMap.put("serialNumber", AccessoryRealmFinder.getSerialNumber(accessoryPairingId))
        paramsMap.put("firmwareVersion", AccessoryRealmFinder.getFirmwareVersion(accessoryPairingId))

        if (lastDisconnected == null) {
            paramsMap.put("timeOffline", 0)
        } else {
            paramsMap.put("timeOffline", Date().time - lastDisconnected!!.time)
        }

        JalnerelApplication.mLoggingInstance.sendParseEvent(paramsMap as HashMap<String, Any>, "DEVICE_REACHABILITY", "connected")
        lastConnected = Date()
        attemptedConnection = true
        currentStatus = STATUS.CONNECTED
        try {
            Log.d(TAG, "$$$$$ Connection established with: " + accessoryPairingId)
            onConnected(this)
        } catch (cme: ConcurrentModificationException) {
            Log.e(TAG, "Listeners list modified while notifiying!!")
        }
    }

    /**
     * A null id changes nothing and sends no broadcast; only the log line is written.
     */
    private fun setUnreachable(accessoryId: String?) {
        JalnerelLog.d(TAG, "Setting connection to unreachable: " + accessoryId)
        if( accessoryId != null ) {
            AccessoryDAO.setAllReachable(false, accessoryId)
            broadcastReachabilityChanged(accessoryId)
        }
    }

    private fun setReachable(accessoryId: String?) {
        JalnerelLog.d(TAG, "Setting connection to reachable: " + accessoryId)
        if( accessoryId != null ) {
            AccessoryDAO.setAllReachable(true, accessoryId)
            broadcastReachabilityChanged(accessoryId)
        }
    }

    /**
     * Receivers read the pairing id from the ACCESSORY_PAIRING_ID_KEY extra.
     */
    private fun broadcastReachabilityChanged(pairingId: String) {
        val intent = Intent()
        intent.action = "me.jalnerel.jalnerel.ACCESSORY_REACHABILITY_CHANGED"
        intent.putExtra(ACCESSORY_PAIRING_ID_KEY, pairingId)
        context.sendBroadcast(intent)
    }

    override fun connect() {
        establishConnection()
    }

    /**
     * The accessoryPairingId argument is not used; stopConnection acts on this connection's own
     * id.
     */
    override fun disconnect(accessoryPairingId: String?, message: String?) {
        stopConnection()

        logReliabilityMetricForDisconnect(message, "app set disconnected")
    }

    override fun isConnected(): Boolean {
        return currentStatus == STATUS.CONNECTED
    }

    /**
     * NOT_YET_CONNECTED also counts as connecting, so a new connection reports as connecting
     * before connect is called.
     */
    override fun isConnecting(): Boolean {
        return currentStatus == STATUS.NOT_YET_CONNECTED || currentStatus == STATUS.STARTING
    }

    override fun isDisconnected(): Boolean {
        return currentStatus == STATUS.DISCONNECTED
    }

    override fun accessoryPairingId(): String? {
        return accessoryPairingId
    }

    override fun getConnectionType(): AccessoryConnection.ConnectionType {
        return AccessoryConnection.ConnectionType.IpConnection
    }
}
