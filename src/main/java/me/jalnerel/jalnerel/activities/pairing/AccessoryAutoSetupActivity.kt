/*
 * Runs the automatic setup screen for a new accessory. It turns a QR code, an NFC tag or a VIEW
 * intent into a PairingPayload, then looks for a device that matches it in three places: scan
 * results from the bound service, Wi-Fi scan broadcasts and cloud discovery. The view model's mode
 * LiveData decides which fragment or child activity is shown, and pairingStatus reports progress.
 * A matching service leads to pairHub, and a matching SSID opens AddAccessoryActivity to collect
 * credentials. Handlers, receivers and callbacks share flags such as leavingActivity and
 * isPairingHub so that each hand-off happens once.
 */
package me.jalnerel.jalnerel.activities.pairing

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.nfc.NdefMessage
import android.nfc.NfcAdapter
import android.nfc.NfcManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.android.volley.DefaultRetryPolicy
import com.android.volley.RequestQueue
import com.android.volley.RetryPolicy
import com.android.volley.VolleyError
import com.android.volley.toolbox.Volley

import io.realm.Realm

import java.util.ConcurrentModificationException

import kotlin.text.Charsets

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.activities.AuroraSetupActivity
import me.jalnerel.jalnerel.activities.EssentialsSetupActivity
import me.jalnerel.jalnerel.activities.ServiceBoundActivity
import me.jalnerel.jalnerel.activities.dashboard.MainActivity
import me.jalnerel.jalnerel.fragments.pairing.AutoSetupNFCFragment
import me.jalnerel.jalnerel.fragments.pairing.AutoSetupPairingFragment
import me.jalnerel.jalnerel.fragments.pairing.AutoSetupZXingQRFragment
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryScanResult
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryScannerListener
import me.jalnerel.jalnerel.homekitclient.networking.MetaDataRequest
import me.jalnerel.jalnerel.homekitclient.networking.ip.IPScanResult
import me.jalnerel.jalnerel.homekitclient.networking.pairing_payload.PairingPayload
import me.jalnerel.jalnerel.homekitclient.networking.pairing_payload.Version1NFCPayload
import me.jalnerel.jalnerel.homekitclient.networking.pairing_payload.Version1QRPayload
import me.jalnerel.jalnerel.homekitclient.networking.pairing_payload.Version2Payload
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.dao.AccessoryRealmFinder
import me.jalnerel.jalnerel.models.dao.HomeDAO
import me.jalnerel.jalnerel.nanoleafclient.JalnerelNetworking
import me.jalnerel.jalnerel.nanoleafclient.responsemodels.DiscoveredDeviceResponse
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers
import me.jalnerel.jalnerel.utilities.wifi.PairingUtils
import me.jalnerel.jalnerel.viewmodels.pairing.AutoSetupViewModel

import org.koin.android.ext.android.get

import retrofit.Callback
import retrofit.RetrofitError
import retrofit.client.Response

/**
 * Registers itself with the service as the AccessoryScannerListener so it receives scan results.
 * The MainScope delegation supplies the coroutine scope that cancel() ends in onDestroy.
 */
class AccessoryAutoSetupActivity : ServiceBoundActivity(), AccessoryScannerListener, CoroutineScope by MainScope() {

    /**
     * Set from a barcode, an NFC tag or a VIEW intent. initAutoSetup dereferences it with !!, so
     * it must be set before that call.
     */
    private var pairingPayload: PairingPayload? = null
    /**
     * Opened in onCreate and closed in onDestroy.
     */
    internal var realm: Realm? = null
    /**
     * True from the moment pairHub starts a pairing until showWifiChooseView hands off. While it
     * is set, the periodic Wi-Fi rescan stops and matchAndPairService does not start a second
     * pairing.
     */
    private var isPairingHub: Boolean = false
    private lateinit var wifiManager: WifiManager
    private var multicastLock: WifiManager.MulticastLock? = null
    private var nfcAdapter: NfcAdapter? = null
    private lateinit var cloudAssistantDiscoveryQueue: RequestQueue
    /**
     * Read only in onScanResultFound, where it and selectedSsid together turn on the check that an
     * IP result has an IPv4 address.
     */
    private var completedConfig = false
    /**
     * Set once control passes to another activity. It stops the 30-second rescan loop and keeps
     * showWifiChooseView, goToAuroraSetup and pairHub from acting twice. onActivityResult clears
     * it again when setup continues.
     */
    private var leavingActivity = false
    /**
     * Tracks whether wifiReceiver is registered, so initWifiSearch registers it only once and the
     * pause and destroy paths can reset it.
     */
    private var wifiRegistered = false
    private var product: Accessory.TYPE? = null
    private var selectedSsid: String? = null
    /**
     * Holds the last scan result that matched the payload. pairHub does nothing while it is null.
     */
    internal var auroraService: AccessoryScanResult? = null
    /**
     * True when returning from Wi-Fi configuration, or when the product is A19, LIGHT_STRIPS or
     * SECRETLABS_LIGHT_STRIPS. It makes initAutoSetup skip refreshSubscription and the Wi-Fi
     * search, and it selects DEVICE_CONFIGURED_CONTINUE as the status on a match.
     */
    internal var onActivityResult = false
    private lateinit var mConnectivityManager: ConnectivityManager
    /**
     * Kept so that it can be unregistered before a new network request and again in onDestroy.
     */
    private var wifiNetworkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Makes the permission check run only on the first onResume.
     */
    private var askedPermission = false
    /**
     * Lets pairHubTimedOut report TIMEOUT at most once per pairing attempt. pairHub clears it
     * before each attempt.
     */
    @Volatile private var hasSetErrorMessage = false

    internal lateinit var vm: AutoSetupViewModel

    /**
     * Registered in initWifiSearch and unregistered in onPause and onDestroy. It passes each
     * completed Wi-Fi scan to checkScanResults.
     */
    private val wifiReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                checkScanResults(wifiManager.scanResults)
            }
        }
    }

    /**
     * Replaced on every initAutoSetup call. Runnables posted to timeoutHandler run on this thread,
     * not the main thread.
     */
    internal var timeoutHandlerThread: HandlerThread? = null
    internal var timeoutHandler: Handler? = null
    /**
     * Lazy, so the same Runnable instance is both posted and removed; removeCallbacks only matches
     * that identical instance.
     */
    internal val waitForPairHubTimeOutRunnable : Runnable by lazy { Runnable { pairHubTimedOut() } }
    /**
     * Wrapped in runOnUiThread because auroraTimedOut sets LiveData through value, which must
     * happen on the main thread, while timeoutHandler runs on a background looper.
     */
    private val waitForAuroraTimeoutRunnable: Runnable by lazy { Runnable { runOnUiThread { auroraTimedOut() } } }


    companion object {
        private const val TAG = "AccessAutoSetupActivity"

        const val ACCESSORY_TYPE = "ACCESSORY_TYPE"
        const val PAIRING_TYPE = "PAIRING_TYPE"

        const val TYPE_PAIRING = "pairing"
        const val TYPE_MANUAL = "manual"
        const val TYPE_NFC = "nfc"
        const val TYPE_QR_CODE = "qr"
        const val TYPE_TROUBLE_SHOOT = "trouble"
        /**
         * Delay in milliseconds, 10 seconds, before the hub-pairing timeout fires. pairHub posts
         * it.
         */
        private const val WIFI_SCAN_TIME_OUT: Long = 10000

        /**
         * Matched against the request code in onRequestPermissionsResult.
         */
        private const val WIFI_PERMISSION_REQUEST_CODE = 56
        const val WIFI_PERMISSION_GRANTED = 1
    }

    // starts the service search once the hub connection service becomes available
    private val listener = AccessoryAutoSetupServiceListener(this)

    /**
     * Every child activity here is started with request code 52. RESULT_OK passes success on and
     * finishes. RESULT_CANCELED finishes as well. RESULT_CONTINUE_AUTO_SETUP keeps the activity
     * open and clears the hand-off flags, so that a later scan match can pair again.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        JalnerelLog.d(TAG, "onActivityResult $requestCode $resultCode $data")
        if (requestCode == 52) {
            if (resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK)
                finish(data)
            }else if (resultCode == Activity.RESULT_CANCELED) {
                finish(data)
            }
            if(resultCode == AddAccessoryActivity.RESULT_CONTINUE_AUTO_SETUP) {
                onActivityResult = true
                leavingActivity = false
                isPairingHub = false
                JalnerelLog.d(TAG, "call back from wifi config on ${Helpers.getNetworkSsid(this)}")
                vm.pairingStatus.value = AutoSetupViewModel.DEVICE_CONFIGURED_CONTINUE
                // The phone is now on the network chosen during configuration, so discovery is
                // bound to whatever Wi-Fi network is current.
                routeNetworkRequestsThroughWifi(Helpers.getNetworkSsid(this))
            }
        }
    }

    /**
     * Keeps at most one Wi-Fi network request alive by unregistering the previous callback first.
     * When Wi-Fi becomes available, the process is bound to it before cloudDiscovery runs, so the
     * discovery and metadata HTTP calls travel over that network.
     */
    private fun routeNetworkRequestsThroughWifi(ssid: String) {
        mConnectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        wifiNetworkCallback?.let { mConnectivityManager.unregisterNetworkCallback(it) }
        mConnectivityManager.requestNetwork(
            with(NetworkRequest.Builder()) {
                addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build()
            }, object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    JalnerelLog.d(TAG, "wifi network available for $ssid")
                    createNetworkRoute(network)
                    cloudDiscovery()
                }
            }.also { wifiNetworkCallback = it }
        )
    }


    /**
     * Returns the result of the binding call. On API 23 and later it uses bindProcessToNetwork. On
     * API 21 and 22 it uses the static setProcessDefaultNetwork. On anything older it stays false.
     */
    internal fun createNetworkRoute(network: Network) : Boolean?{
        var result : Boolean? = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = mConnectivityManager.bindProcessToNetwork(network)
        } else {
            //This method was deprecated in API level 23
            if (Build.VERSION.SDK_INT in Build.VERSION_CODES.LOLLIPOP..Build.VERSION_CODES.LOLLIPOP_MR1) {
                result = ConnectivityManager.setProcessDefaultNetwork(network)
            }
        }
        JalnerelLog.d(TAG, "create newtork route result $result")
        return result
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // onCreate already runs on the UI thread, so runOnUiThread runs this block at once and
        // realm is set before the next line.
        runOnUiThread {
            realm = Realm.getDefaultInstance()
        }
        nfcAdapter = (applicationContext.getSystemService(Context.NFC_SERVICE) as NfcManager).defaultAdapter
        cloudAssistantDiscoveryQueue = Volley.newRequestQueue(this)
        initUI()
        initViewModel()

        // An explicit PAIRING_TYPE extra takes precedence. An ACCESSORY_TYPE extra only records
        // product and leaves mode unset. With neither extra, an NDEF_DISCOVERED action selects NFC
        // mode and any other launch selects QR mode.
        if(intent.hasExtra(PAIRING_TYPE)) {
            vm.mode.value = intent.getStringExtra(PAIRING_TYPE)
        }else if (intent.hasExtra(ACCESSORY_TYPE)) {
            // product must be set before the mode becomes MANUAL or NFC, since both branches read
            // it. A tag's own launch has none until its payload is read.
            if (intent.getSerializableExtra(ACCESSORY_TYPE) != null) {
                product =
                    intent.getSerializableExtra(ACCESSORY_TYPE) as Accessory.TYPE
            }
        } else {
            // check NFC
            if (NfcAdapter.ACTION_NDEF_DISCOVERED == intent.action) {
                vm.mode.value = TYPE_NFC
            } else {
                vm.mode.value = TYPE_QR_CODE
            }
        }
    }

    /**
     * Replaces the stored intent so that parseIntent reads the newly delivered tag or URI rather
     * than the original launch intent.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)
        parseIntent()
    }

    /**
     * onResume also calls parseIntent, so one return to the foreground can parse the same intent
     * twice.
     */
    override fun onStart() {
        super.onStart()
        parseIntent()
    }


    private fun initUI() {
        setContentView(R.layout.activity_auto_setup)
        setupToolbar()
        findViewById<TextView>(R.id.toolbarTitle)?.visibility = View.GONE
        findViewById<TextView>(R.id.troubleshoot).setOnClickListener {
            troubleshootHandler()
        }
    }

    private fun initViewModel() {
        // The mode observer is the single switch between screens. Setting mode.value runs it
        // synchronously on the main thread, while postValue defers it to the next main-loop pass.
        vm = ViewModelProvider(this).get(AutoSetupViewModel(application)::class.java)
        vm.mode.observe(this, Observer {
            when (it) {
                TYPE_PAIRING -> {
                    JalnerelLog.d(TAG, "PAIRING MODE")
                    supportFragmentManager.beginTransaction().replace(
                        R.id.auto_setup_activity_frame,
                        AutoSetupPairingFragment.newInstance()
                    ).commit()
                    findViewById<TextView>(R.id.troubleshoot).setText(R.string.havingTrouble)
                }
                // Opens manual setup for the current product. Its outcome comes back through
                // onActivityResult with code 52.
                TYPE_MANUAL -> {
                    JalnerelLog.d(TAG, "MANUAL MODE")
                    val manualIntent = Intent(this, AddAccessoryActivity::class.java)
                    manualIntent.putExtra(ACCESSORY_TYPE, product)
                    startActivityForResult(manualIntent, 52)
                }
                TYPE_QR_CODE -> {
                    JalnerelLog.d(TAG, "QR MODE")
                    supportFragmentManager.beginTransaction().replace(
                        R.id.auto_setup_activity_frame,
                        AutoSetupZXingQRFragment.newInstance()
                    ).commit()
                }
                TYPE_NFC -> {
                    JalnerelLog.d(TAG, "NFC MODE")
                    // The NFC screen needs an adapter that exists and is enabled. Otherwise mode
                    // becomes MANUAL, which runs the MANUAL branch immediately, and then
                    // finish(null) ends this activity.
                    if (nfcAdapter != null && nfcAdapter?.isEnabled!!) {
                        supportFragmentManager.beginTransaction().replace(
                            R.id.auto_setup_activity_frame,
                            AutoSetupNFCFragment.newInstance(this.product)
                        ).commit()
                        findViewById<TextView>(R.id.troubleshoot).setText(R.string.cannotTap)
                    } else {
                        vm.mode.value = TYPE_MANUAL
                        finish(null)
                    }
                }
                TYPE_TROUBLE_SHOOT -> {
                    val i = Intent(Intent.ACTION_VIEW, Uri.parse("https://helpdesk.example/hc/en-us"))
                    startActivity(i)
                }
            }
        }
        )

        // parseIntent sets -1 when a tag lacks a usable second record. Here that value switches to
        // the NFC screen so the user can tap again.
        vm.nfcStatus.observe(this, Observer {
            if (it != null) {
                if (it == -1) {
                    vm.mode.postValue(TYPE_NFC)
                }
            }
        })

        vm.pairingStatus.observe(this, Observer<Int> {
            JalnerelLog.d(TAG, "pairing status: $it")
        })

        // A null second argument makes buildPairingPayload try the version 1 QR format first and
        // then version 2. An invalid payload sends the user to manual setup. A null payload
        // changes nothing.
        vm.barcodeResult.observe(this) {
            JalnerelLog.d(
                "AutoSetupZXingQRFragmen",
                "barcode detected: $it"
            )
            pairingPayload = buildPairingPayload(it, null)
            if (pairingPayload != null) {
                if (!pairingPayload!!.isValid()) {
                    vm.mode.postValue(TYPE_MANUAL)
                } else {
                    initAutoSetup()
                }
            }
        }

    }

    override fun onResume() {
        super.onResume()
        // Set right after the first request, so later resumes do not ask again.
        if (!askedPermission) {
            checkAndRequestPermissions()
            askedPermission = true
        }
        parseIntent()
    }

    private fun checkAndRequestPermissions() {
        // Fine location is requested only from API 26 up. On older versions it is reported as
        // granted straight away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_FINE_LOCATION
                )
                != PackageManager.PERMISSION_GRANTED
            ) {
                JalnerelLog.d(TAG, "requesting location permission")
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                    WIFI_PERMISSION_REQUEST_CODE
                )
            } else {
                JalnerelLog.d(TAG, "location permission already granted")
                vm.locationPermission.value = WIFI_PERMISSION_GRANTED
            }
        } else {
            JalnerelLog.d(TAG, "app version smaller than p: ${Build.VERSION.SDK_INT}")
            vm.locationPermission.value = WIFI_PERMISSION_GRANTED
        }
    }

    /**
     * A denial shows a dialog. Grant requests the permission again, and Cancel leaves setup
     * through finish(null). A grant is posted to vm.locationPermission.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if(requestCode == WIFI_PERMISSION_REQUEST_CODE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                if (askedPermission) {
                    val builder = AlertDialog.Builder(this)
                    builder.setMessage(applicationContext.getString(R.string.wifiDeniedConsequence))
                    builder.setPositiveButton(applicationContext.getString(R.string.grant)) { _, _ ->
                        checkAndRequestPermissions()
                    }
                    builder.setNegativeButton(applicationContext.getString(R.string.cancel)) { _, _ ->
                        finish(null)
                    }
                    builder.show()
                }
            } else if(grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                vm.locationPermission.postValue(WIFI_PERMISSION_GRANTED)
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * For an NDEF intent, the data URI is the primary string and the second record's payload,
     * decoded as UTF-8, is the secondary string. A tag with one record, or with a blank second
     * payload, sets nfcStatus to -1 instead of pairing. A VIEW intent is parsed only as a version
     * 1 QR payload, with no version 2 fallback.
     */
    private fun parseIntent() {
        if (intent.hasExtra(ACCESSORY_TYPE) && intent.getSerializableExtra(ACCESSORY_TYPE) != null) {
            product = intent.getSerializableExtra(ACCESSORY_TYPE) as Accessory.TYPE
        }
        if (intent?.dataString != null && NfcAdapter.ACTION_NDEF_DISCOVERED == intent.action) {
            val rawMessages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES)
            val message = if(rawMessages != null && rawMessages.isNotEmpty()) { rawMessages[0] as NdefMessage } else null
            val messageCount = message?.records?.size ?: 0
            // For example, a message with two records gives a messageCount of 2, so pairing goes
            // ahead. A single record gives 1, which falls to the else branch and NFC retry.
            if (messageCount > 1) {
                val primaryUri = intent.dataString
                val secondaryUri = String(message?.records?.get(1)?.payload ?: byteArrayOf(), Charsets.UTF_8)
                JalnerelLog.d(TAG, "nfc payload $primaryUri, $secondaryUri")
                if (primaryUri == null || secondaryUri.isBlank()) {
                    if (vm.mode.value == null) {
                        vm.mode.value = TYPE_NFC
                    }
                    vm.nfcStatus.value = -1
                    return
                }
                pairingPayload = buildPairingPayload(primaryUri, secondaryUri)
                JalnerelLog.d(TAG, "nfc pairingcode ${pairingPayload?.pairingCode()}")
                initAutoSetup()
            } else {
                if (vm.mode.value == null) {
                    vm.mode.value = TYPE_NFC
                }
                vm.nfcStatus.value = -1
            }
        } else if (intent?.data != null && Intent.ACTION_VIEW == intent.action) {
            pairingPayload = Version1QRPayload.BuildFromUri(intent.data.toString())
            val payload = pairingPayload ?: return
            if(!payload.isValid()) {
                vm.mode.value = TYPE_MANUAL
                return
            }
            initAutoSetup()
            JalnerelLog.d(TAG, "qr code intent data ${intent?.data}")
        }
    }

    /**
     * Needs a non-null pairingPayload, and sets product from it. If the service is not bound yet,
     * the listener waits for it. If it is bound, the search starts one second later on the main
     * looper. The Wi-Fi search runs only when onActivityResult is false.
     */
    internal fun initAutoSetup() {

        vm.mode.postValue(TYPE_PAIRING)
        product = pairingPayload!!.accessoryType()

        // These product types skip the Wi-Fi SSID search and the subscription refresh, because
        // onActivityResult is set to true.
        if (product == Accessory.TYPE.A19 || product == Accessory.TYPE.LIGHT_STRIPS) {
            onActivityResult = true
        }
        if (product == Accessory.TYPE.SECRETLABS_LIGHT_STRIPS) {
            onActivityResult = true
        }

        if (getService() == null) {
            JalnerelLog.d(TAG, "service is null")
            setListener(listener)
        } else {
            if (!onActivityResult) {
                getService().refreshSubscription(this)
            }
            Handler().postDelayed({ startServiceSearch() }, 1000)
        }

        if (!onActivityResult) {
            initWifiSearch()
        } else {
            JalnerelLog.d(TAG, "Skipped init wifi")
        }

        // Quitting the previous thread discards any timeout still pending on it, so only the
        // newest attempt can time out.
        timeoutHandlerThread?.quit()
        timeoutHandlerThread = HandlerThread("AddAuroraTimeoutThread").apply { start() }
        timeoutHandler = Handler(timeoutHandlerThread!!.looper)
    }

    private fun goToNFCSetup() {
        vm.mode.postValue(TYPE_NFC)
    }

    /**
     * Releases the multicast lock and unregisters the receiver while paused. The catch covers a
     * pause that happens before initWifiSearch ever registered the receiver.
     */
    override fun onPause() {
        super.onPause()
        if (multicastLock != null && multicastLock?.isHeld!!) {
            multicastLock?.release()
        }
        try {
            JalnerelLog.d(TAG, "Unregister wifi receiver")
            unregisterReceiver(wifiReceiver)
            wifiRegistered = false
        } catch (e: IllegalArgumentException) {
            JalnerelLog.d(TAG, "Receiver not yet registered", e)
        }
    }

    /**
     * Each teardown step is wrapped separately, so one failure does not skip the steps after it.
     * The network callback is unregistered last so the process stops following Wi-Fi requests.
     */
    override fun onDestroy() {
        super.onDestroy()
        cancel()

        try {
            unSetListener(listener)
        } catch (e: RuntimeException) {}

        try {
            getService()?.removeAccessoryScannerListener(this)
        } catch (e: RuntimeException) {}

        try {
            unregisterReceiver(wifiReceiver)
            wifiRegistered = false
        } catch (e: IllegalArgumentException) {
            JalnerelLog.d(TAG, "Receiver not yet registered", e)
        }
        realm?.close()

        timeoutHandlerThread?.quit()
        leavingActivity = true
        wifiNetworkCallback?.let { mConnectivityManager.unregisterNetworkCallback(it) }
        wifiNetworkCallback = null
    }


    /**
     * Launches MainActivity when nothing called this activity or it is the task root, so the user
     * is not left without a screen. The result is always RESULT_OK and carries only
     * ACCESSORY_UUID_TAG from data.
     */
    internal fun finish(data: Intent?) {
        if(isTaskRoot || callingActivity == null) {
            startActivity(Intent(this, MainActivity::class.java))
        }
        leavingActivity = true
        val intent = Intent()
        if (data != null) {
            intent.putExtra("ACCESSORY_UUID_TAG", data.extras?.getString("ACCESSORY_UUID_TAG"))
        }
        setResult(RESULT_OK, intent)
        finish()
    }

    /**
     * The multicast lock lets the Wi-Fi stack deliver multicast packets, which service discovery
     * relies on. The first scan starts at once and then repeats every 30 seconds until
     * leavingActivity or isPairingHub is set. After 60 seconds, a status still at
     * DEVICE_NOT_CONFIGURED becomes LONGTIME.
     */
    private fun initWifiSearch() {
        wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // Releases a lock still held from an earlier call before replacing it, so the old lock is
        // not left held.
        multicastLock?.takeIf { it.isHeld }?.release()
        multicastLock = wifiManager.createMulticastLock(TAG)
        multicastLock?.acquire()
        if (!wifiRegistered) {
            JalnerelLog.d(TAG, "register wifi receiver")
            registerReceiver(wifiReceiver, IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
            wifiRegistered = true
        }
        val result = wifiManager.startScan()
        // keep trigger wifi scan every 30 secs
        val hdr = Handler()
        hdr.postDelayed(object : Runnable {
            override fun run() {
                // stop rescanning once leaving this activity or pairing the hub
                if (!leavingActivity && !isPairingHub) {
                    wifiManager.startScan()
                    hdr.postDelayed(this, 30 * 1000L)
                }
            }
        }, 30 * 1000L)

        // In case the accessory does not pair with the Hub, check for timeout and end loading activity
        Handler().postDelayed({
            if(vm.pairingStatus.value == AutoSetupViewModel.DEVICE_NOT_CONFIGURED) {
                vm.pairingStatus.value = AutoSetupViewModel.LONGTIME
            } }, 60000L)

        JalnerelLog.d(TAG, "started scan with result $result, existing scan results: ${wifiManager.scanResults}")
    }

    /**
     *  Check a Zeroconf Scan Result to see if it matches the scanned QR Code, then initiate
     *  the pairing process
     */
    private fun matchAndPairService(accessoryScanResult: AccessoryScanResult) {

        JalnerelLog.d(TAG, "check matched device ${accessoryScanResult.name()}")

        // Without a payload there is nothing to compare against.
        if (pairingPayload == null) {
            return
        }

        if(pairingPayload?.matchesAccessoryScanResult(accessoryScanResult) == true) {
            auroraService = accessoryScanResult
            runOnUiThread {
                // isPairingHub blocks a second pairHub while one is in flight. showWifiChooseView
                // and result code 2 clear it. A light that advertises again (over Bluetooth) leaves
                // the pairing's own status (its error) in place.
                if (!isPairingHub) {
                    // A first-time match reports DEVICE_CONFIGURED. After returning from Wi-Fi
                    // configuration it reports DEVICE_CONFIGURED_CONTINUE.
                    vm.pairingStatus.value = if (!onActivityResult) AutoSetupViewModel.DEVICE_CONFIGURED else AutoSetupViewModel.DEVICE_CONFIGURED_CONTINUE
                    JalnerelLog.d(TAG, "Starting pairing.")
                    pairHub(getHubCode())
                } else {
                    JalnerelLog.d(TAG, "isAlreadyPairingHub")
                }
            }
        } else {
            JalnerelLog.d(TAG, "Pairing payload does not match ${pairingPayload?.setupId()} ${accessoryScanResult.identifier()}")
        }
    }

    /**
     *  Open AddAccessoryActivity to get the user's WiFi credentials
     *  @param ssid the SSID we need credentials for
     *  @param hubCode the hub that needs to join the above network
     */
    private fun showWifiChooseView(ssid: String, hubCode: String?) {
        // Without a pairing code the configuration screen has nothing to send, so no hand-off
        // happens.
        if(hubCode == null) {
            return
        }

        val intent = Intent(this, AddAccessoryActivity::class.java)
        intent.putExtra(ACCESSORY_TYPE, product)
        intent.putExtra(AddAccessoryActivity.SSID_INTENT_EXTRA, ssid)
        intent.putExtra(AddAccessoryActivity.HUBCODE_INTENT_EXTRA, hubCode)

        // this may be reached several times asynchronously, only leave once
        if (!leavingActivity) {
            leavingActivity = true
            // Quitting the timeout thread also drops the pending hub-pairing timeout.
            timeoutHandlerThread?.quit()
            getService()?.removeAccessoryScannerListener(this)
            unSetListener(listener)
            isPairingHub = false
            // drop cached scan results before handing over
            getService()?.clearAccessoryScanResults()
            startActivityForResult(intent, 52)
        }
    }


    private fun setupToolbar() {
        findViewById<TextView>(R.id.toolbarTitle)?.setText(R.string.next)
        findViewById<View>(R.id.back_button)?.setOnClickListener {
            onBackPressed()
        }
    }

    /**
     * Dereferences timeoutHandler with !!, so initAutoSetup must have run first. The stored card
     * position is the index of the last light panel in the current home. For example, three panels
     * store 2.
     */
    internal fun goToEssentialsSetup(aurora: Accessory?) {
        if (aurora != null) {
            timeoutHandler!!.removeCallbacks(waitForAuroraTimeoutRunnable)
            val intent = Intent(this, EssentialsSetupActivity::class.java)
            intent.putExtra("ACCESSORY_UUID_TAG", aurora.uuid)
            startActivityForResult(intent, 52)
            JalnerelApplication.context.get()?.let { context ->
                SharedPreferenceHelpers.putAuroraCardPosition(context, HomeDAO.lightPanelsForCurrentHome().size - 1)
            }
        }
    }

    internal fun goToAuroraSetup(aurora: Accessory?) {
        if (aurora != null) {
            // Cancels the aurora timeout before starting the next setup screen.
            timeoutHandler?.removeCallbacks(waitForAuroraTimeoutRunnable)
            val intent = Intent(this, AuroraSetupActivity::class.java)
            intent.putExtra("ACCESSORY_UUID_TAG", aurora.uuid)
            // this may be reached several times asynchronously, only leave once
            if (!leavingActivity) {
                leavingActivity = true
                startActivityForResult(intent, 52)
            } else {
                JalnerelLog.d(TAG, "gotoAurora Setup Blocked!")
            }
        }
    }

    /**
     * Moves between screens as follows. PAIRING goes to the trouble-shoot page. QR goes to NFC if
     * the adapter is enabled, otherwise to manual setup. NFC goes to manual setup. Any other mode
     * does nothing.
     */
    private fun troubleshootHandler() {
        when (vm.mode.value) {
            TYPE_PAIRING -> vm.mode.value = TYPE_TROUBLE_SHOOT
            TYPE_QR_CODE -> {
                if (nfcAdapter == null || !nfcAdapter!!.isEnabled) {
                    goToManualSetup()
                } else {
                    goToNFCSetup()
                }
            }
            TYPE_NFC -> goToManualSetup()
        }
    }

    private fun goToManualSetup() {
        vm.mode.postValue(TYPE_MANUAL)
    }


    /**
     * Can run on the timeout thread, so the status update moves to the UI thread, and
     * hasSetErrorMessage limits it to one TIMEOUT per attempt.
     */
    internal fun pairHubTimedOut() {
        timeoutHandler?.removeCallbacks(waitForPairHubTimeOutRunnable)
        runOnUiThread {
            if (!hasSetErrorMessage) {
                vm.pairingStatus.value = AutoSetupViewModel.TIMEOUT
                hasSetErrorMessage = true
            }
        }
    }

    /**
     * Sets value directly, so callers must already be on the main thread, as
     * waitForAuroraTimeoutRunnable ensures.
     */
    internal fun auroraTimedOut() {
        timeoutHandler?.removeCallbacks(waitForAuroraTimeoutRunnable)
        vm.pairingStatus.value = AutoSetupViewModel.TIMEOUT
    }

    /**
     *  Check cached scan results and listen for new accessories from the hub connection service
     *  */
    internal fun startServiceSearch() {
        JalnerelLog.d(TAG, "Starting accessory scan for accessory type $product")
        if (getService() != null) {
            JalnerelLog.d(TAG, "Started Service search. existing services: ${getService().accessoryScanResults}")
            try {
                // Replays results the service already holds before listening for new ones, so
                // devices found before this screen opened still count.
                for (scanResult in getService().accessoryScanResults) {
                    JalnerelLog.d(TAG, "Checking from cache $scanResult")
                    onScanResultFound(scanResult)
                }
            } catch (e: ConcurrentModificationException) {
                // onScanResultFound may edit the cached scan results while they are iterated
            }
        }

        // product!! relies on initAutoSetup having set product from the payload. Only Bluetooth
        // product types start the additional LightTalk scan.
        getService().addAccessoryScannerListener(this)
        if (Accessory.IsBluetoothAccessoryType(product!!)) {
            getService().startScanningForLightTalkAccessories()
        }
    }

    /**
     *  Find an available Service matching the package we recognized from the QR Code
     *  @param accessoryScanResult the network item we're checking to see if matches
     */
    override fun onScanResultFound(accessoryScanResult: AccessoryScanResult) {
        JalnerelLog.d(TAG, "Found service: $accessoryScanResult")
        // A result without a model name is never ignored. One with a model name is kept only if it
        // maps to one of the listed types.
        var ignoreService = false

        val isIp = accessoryScanResult is IPScanResult
        if(isIp) {
            JalnerelLog.d(TAG, "ipv4: ${(accessoryScanResult as IPScanResult).inet4Address}")
        }
        if(isIp && (accessoryScanResult as IPScanResult).sf != null) {
            JalnerelLog.d(TAG, "sf state = ${accessoryScanResult.sf}")
        }

        if(accessoryScanResult.modelName() != null) {
            when (Accessory.getAccessoryTypeFromServiceName(accessoryScanResult.modelName()!!)) {
                Accessory.TYPE.AURORA, Accessory.TYPE.CANVAS, Accessory.TYPE.ELEMENTS, Accessory.TYPE.ULP, Accessory.TYPE.LINES, Accessory.TYPE.LIGHT_STRIPS, Accessory.TYPE.SECRETLABS_LIGHT_STRIPS, Accessory.TYPE.A19, Accessory.TYPE.HUB -> ignoreService = false
                else -> ignoreService = true
            }

            // check if the device has IP address
            if (isIp && completedConfig && !ignoreService && selectedSsid != null) {
                with(accessoryScanResult as IPScanResult) {
                    if(name().contains(selectedSsid!!)) {
                        modelName()?.let {
                            when (Accessory.getAccessoryTypeFromServiceName(it)) {
                                Accessory.TYPE.AURORA, Accessory.TYPE.CANVAS, Accessory.TYPE.ELEMENTS, Accessory.TYPE.ULP, Accessory.TYPE.LINES -> ignoreService =
                                    inet4Address == null
                                else -> {}
                            }
                        }
                    }
                }
            }
        }

        JalnerelLog.d(TAG, "ignore service: $ignoreService")
        if (!ignoreService) {
            // Results can arrive from service or Volley threads. Matching runs on the UI thread
            // because it reads and writes the shared flags and view model.
            runOnUiThread {
                matchAndPairService(accessoryScanResult)
            }
        }
    }

    override fun onScanResultRemoved(accessoryScanResult: AccessoryScanResult?) {
    }

    override fun onScanError(errorMessage: String?) {
        JalnerelLog.d(TAG, "Failed to scan: $errorMessage")
    }

    /**
     * Each device the cloud reports leads to one metadata request on cloudAssistantDiscoveryQueue.
     * A failed cloud call is ignored, so only local discovery continues.
     */
    fun cloudDiscovery() {
        get<JalnerelNetworking>().cloudDiscovery(object : Callback<List<DiscoveredDeviceResponse>> {
            override fun success(discoveredDeviceResponses: List<DiscoveredDeviceResponse>?, response: Response) {
                JalnerelLog.d(TAG, "Discovered ${discoveredDeviceResponses?.size} possible devices at your location from cloud.")
                discoveredDeviceResponses?.forEach {
                    requestServiceMetaData(it, cloudAssistantDiscoveryQueue)
                }
            }

            override fun failure(error: RetrofitError) {
                // silent fail
            }
        })
    }

    /**
     * Get a Zeroconf Device Metadata object for found Assitant device
     */
    fun requestServiceMetaData(cloudResponse: DiscoveredDeviceResponse, queue: RequestQueue) {
        // The metadata request needs an IPv4 address, so entries without one are skipped.
        if(cloudResponse.getInet4Address() == null) {
            return
        }
        val metadataRequest = MetaDataRequest(cloudResponse,
            { homeKitDevice ->
                if(homeKitDevice != null) {
                    JalnerelLog.d(TAG, "Request Device Metadata found: ${homeKitDevice.id}")
                    onScanResultFound(homeKitDevice)
                }
            }, com.android.volley.Response.ErrorListener { error ->
                JalnerelLog.d(TAG, "Request Device Metadata failed", error)
            })
        JalnerelLog.d(TAG, "Request Device Metadata at: ${metadataRequest.url}")
        // The retry count is zero and retry rethrows, so Volley gives up after the first timeout
        // and calls the error listener.
        metadataRequest.retryPolicy = object : RetryPolicy {
            override fun getCurrentTimeout(): Int = DefaultRetryPolicy.DEFAULT_TIMEOUT_MS

            override fun getCurrentRetryCount(): Int = 0

            override fun retry(error: VolleyError) {
                throw error
            }
        }
        queue.add(metadataRequest)
    }


    /**
     * Falls back to the CANVAS device type when the intent carries no ACCESSORY_TYPE.
     */
    internal fun getDeviceType() : String {
        return if (intent.getSerializableExtra(ACCESSORY_TYPE) == null) {
            AccessoryRealmFinder.getDeviceType(Accessory.TYPE.CANVAS)
        } else {
            AccessoryRealmFinder.getDeviceType(intent.getSerializableExtra(ACCESSORY_TYPE) as Accessory.TYPE)
        }
    }

    /**
     * Needs both auroraService and a pairing code, and the activity must not be leaving. Pending
     * cloud metadata requests are cancelled so that late results cannot trigger another match.
     * After 1.5 seconds the timeout is posted and the pairing runnable runs on the main thread, so
     * the timeout fires about 11.5 seconds after this call.
     */
    private fun pairHub(hCode: String?) {
        // if the hubcode matches, send the request, and wait for device's mdns to appear
        if (auroraService != null && hCode != null) {
            if (!leavingActivity) {
                isPairingHub = true
                JalnerelLog.d(TAG, "Pairing hub $auroraService, with code: $hCode")
                val currentHome = HomeDAO.currentHomeCopy()
                val formattedHubCode = PairingUtils.formatHubCode(hCode)
                if (getService() != null) {
                    hasSetErrorMessage = false
                    cloudAssistantDiscoveryQueue.cancelAll(RequestQueue.RequestFilter { true })
                    Handler().postDelayed({
                        timeoutHandler?.postDelayed(waitForPairHubTimeOutRunnable, WIFI_SCAN_TIME_OUT)
                        AccessoryAutoSetupPairHubRunnable(this, currentHome, formattedHubCode).run()
                    }, 1500)
                }
            }
        }
    }

    /**
     * Only panel-type SSIDs that contain the payload's unique ID count as a match. Several matches
     * in one scan each call showWifiChooseView, and leavingActivity keeps the hand-off to one.
     */
    private fun checkScanResults(scanResults: List<ScanResult>) {
        for (result in scanResults) {
            JalnerelLog.d(TAG, "detected $result" )
            when(Accessory.getAccessoryTypeFromServiceName(result.SSID)) {
                Accessory.TYPE.AURORA, Accessory.TYPE.CANVAS, Accessory.TYPE.ELEMENTS, Accessory.TYPE.ULP, Accessory.TYPE.LINES -> {
                    if(pairingPayload != null && result.SSID.contains(pairingPayload!!.uniqueId())) {
                        JalnerelLog.d(TAG, "adding $result")
                        showWifiChooseView(result.SSID, getHubCode())
                    }
                }
                else -> {}
            }
        }
    }

    private fun getHubCode() : String? {
        return pairingPayload?.pairingCode()
    }

    /**
     * A secondary string means NFC, and its absence means QR. When the version 1 parser returns
     * null, version 2 is tried on the primary string alone. The result is null only if both
     * parsers fail.
     */
    private fun buildPairingPayload(primaryParseString : String, secondaryParseString : String?) : PairingPayload? {

        var payload : PairingPayload? = null

        if(secondaryParseString != null) {
            payload = Version1NFCPayload.BuildFromUri(primaryParseString, secondaryParseString)
        } else {
            payload = Version1QRPayload.BuildFromUri(primaryParseString)
        }

        if(payload == null) {
            payload = Version2Payload.BuildFromUri(primaryParseString)
        }

        return payload

    }

}
