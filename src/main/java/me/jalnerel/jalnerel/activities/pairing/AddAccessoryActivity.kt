/*
 * Lets the user find nearby accessories and add them. Candidates come from the bound
 * HubConnectionService scanner, a cloud discovery call with one metadata request per device, an
 * optional Bluetooth scan and periodic Wi-Fi scans; they are filtered by the ACCESSORY_TYPE extra
 * and shown in one RecyclerView. Picking a discovered service leads to a pairing-code screen whose
 * code goes to pairHub. Picking a device's own Wi-Fi network leads through the choice of a target
 * network and credentials to a WACRequest, whose callbacks drive a four-step breadcrumb; once
 * config completes, the activity waits for foundService to see the device again on the target
 * network. Which layout is visible is the navigation state read by onNextButtonPressed,
 * onBackPressed and auroraDataSetChanged, and two timeouts run on a private HandlerThread that
 * posts its UI work back with runOnUiThread.
 */
package me.jalnerel.jalnerel.activities.pairing

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.PorterDuff
import android.location.LocationManager
import android.net.Uri
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.provider.Settings
import android.text.Editable
import android.text.Html
import android.text.InputFilter
import android.text.InputType
import android.text.Spanned
import android.text.TextWatcher
import android.text.method.ScrollingMovementMethod
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.Volley

import io.realm.Realm

import java.net.InetAddress
import java.util.Timer
import java.util.TimerTask

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.activities.AuroraSetupActivity
import me.jalnerel.jalnerel.activities.DiscoveryActivity
import me.jalnerel.jalnerel.activities.EssentialsSetupActivity
import me.jalnerel.jalnerel.activities.ServiceBoundActivity
import me.jalnerel.jalnerel.customui.PillButton
import me.jalnerel.jalnerel.dialogfragments.JoinNetworkLoopDialog
import me.jalnerel.jalnerel.homekitclient.auroraNetworking.UnconfiguredAuroraService
import me.jalnerel.jalnerel.homekitclient.auroraNetworking.WACRequest
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryScanResult
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryScannerListener
import me.jalnerel.jalnerel.homekitclient.networking.HubConnectionService
import me.jalnerel.jalnerel.homekitclient.networking.MetaDataRequest
import me.jalnerel.jalnerel.homekitclient.networking.ip.IPScanResult
import me.jalnerel.jalnerel.homekitclient.networking.pairing.PairingRequest
import me.jalnerel.jalnerel.homekitclient.networking.response_models.ConfigErrorWAC
import me.jalnerel.jalnerel.homekitclient.networking.thread.ThreadScanResult
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.dao.AccessoryRealmFinder
import me.jalnerel.jalnerel.models.dao.HomeDAO
import me.jalnerel.jalnerel.nanoleafclient.JalnerelNetworking
import me.jalnerel.jalnerel.nanoleafclient.responsemodels.DiscoveredDeviceResponse
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers

import org.koin.android.ext.android.get

/*
 * Scan for local accessories to allow them to be added
 */
class AddAccessoryActivity : ServiceBoundActivity(), ServiceBoundActivity.ServiceConnectionListener, AccessoryScannerListener, AdapterView.OnItemClickListener, WACRequest.WACCallback,
        CoroutineScope by MainScope() {

    /**
     * Intent extra keys, a result code and private constants. SSID_INTENT_EXTRA preselects the
     * device network and skips straight to the Wi-Fi choice. HUBCODE_INTENT_EXTRA marks an
     * auto-setup caller: it receives RESULT_CONTINUE_AUTO_SETUP once the configured device is
     * rediscovered, or RESULT_CANCELED when the user backs out.
     */
    companion object {
        var SSID_INTENT_EXTRA = "UniqueId"
        var HUBCODE_INTENT_EXTRA = "HubCode"
        private const val TAG = "AddAccessoryActivity"
        /**
         * Security kinds stored in targetSecurity. Only SECURITY_OPEN is tested in this class,
         * where it skips both the password screen and the non-empty password check.
         */
        const val SECURITY_WEP = 0
        const val SECURITY_PSK = 1
        const val SECURITY_EAP = 2
        const val SECURITY_OPEN = 3
        const val ACCESSORY_TYPE = "ACCESSORY_TYPE"
        const val ACCESSORY_IDENTIFIER = "ACCESSORY_IDENTIFIER"
        /**
         * Sent by foundService to a HUBCODE_INTENT_EXTRA caller when the device configured over
         * WAC shows up again with selectedSsid in its name.
         */
        const val RESULT_CONTINUE_AUTO_SETUP = 2
        /**
         * Request code matched in onRequestPermissionsResult for the fine-location request that
         * onResume makes.
         */
        private const val PERMISSION_GET_LOCATION = 42
        /**
         * Period in milliseconds of WifiTimerTask. The first scan fires at once, then one every 20
         * s while the timer lives, which is from onResume to onPause.
         */
        private const val WIFI_SCAN_INTERVAL = 20000L
        /**
         * Values for currentAWACStep as WAC progresses: 1 when config starts, 2 after didGetKeys,
         * 3 after didSendPassword and 4 after didCompleteConfig.
         */
        private const val STEP_0_START_PAIRING = 0
        private const val STEP_1_CONNECTING_TO_CONTROLLER = 1
        private const val STEP_2_SECURE_CONNECTION_MADE = 2
        private const val STEP_3_CONFIGURE_CREDENTIALS_COMPLETE = 3
        private const val STEP_4_WAITING_DEVICE_REJOIN_NETWORK = 4
    }

    /**
     * Main-thread handler that runs refreshAuroraListRunnable 5 s after a refresh, revealing the
     * list again.
     */
    private lateinit var refreshAuroraListHandler: Handler
    private var animation: Animation? = null
    private lateinit var statusTextView: TextView
    internal var hasConnected: Boolean = false
    /**
     * Set by the first didCompleteConfig call. It is cleared when foundService hands the
     * rediscovered device to the pairing view. While it is true, foundService looks for the
     * configured device, and showAuroraPairView does nothing for HUBCODE callers.
     */
    private var completedConfig: Boolean = false
    /**
     * Lets only the first error show on the breadcrumb or pairing-code views. It is reset by
     * resetBreadcrumbTrail and pairHub. It is volatile, so a write made on one thread is seen by a
     * read on another.
     */
    @Volatile
    internal var hasSetErrorMessage: Boolean = false
    /**
     * Set when the user taps the location label to open the app settings. After that, a refused
     * permission no longer brings back the in-page location prompt in onResume.
     */
    private var hasUnderstoodWifiDeny: Boolean = false
    /**
     * Makes the system permission dialog appear at most once per activity instance. Later resumes
     * without the permission show the in-page prompt instead.
     */
    private var hasAskedPermissions: Boolean = false
    /**
     * Handler on timeoutHandlerThread. Both timeout runnables are posted here, so their bodies
     * start off the main thread and must switch back for view work.
     */
    private lateinit var timeoutHandler: Handler
    private var timeoutHandlerThread: HandlerThread? = null
    internal lateinit var wifiNetworkList: ListView
    /**
     * Reference-counted multicast lock. It is acquired in onResume only when location permission
     * is granted and released in onPause only while held.
     */
    private var multicastLock: WifiManager.MulticastLock? = null
    /**
     * Repeating scan timer. setWifiTimer replaces it and onPause cancels it.
     */
    private var wifiScanTimer: Timer? = null
    /**
     * The WAC request in progress. It is created in pairUnconfiguredAuroraToNetwork and stopped by
     * OK, back, the timeouts, errors and onDestroy.
     */
    private var wacRequest: WACRequest? = null
    /**
     * SSID of the device's own network that WAC configures. It comes from the SSID extra or from
     * the first tapped device network. Later taps fill it only while it is null, so the first
     * choice sticks.
     */
    internal var selectedSsid: String? = null
    /**
     * Network the device should join, kept in the quoted form WifiInfo.ssid returns: a network
     * named Home is held as "Home" with quotes. It starts as the phone's current network and is
     * replaced by a tap in the Wi-Fi list.
     */
    internal var targetSsid: String? = null
    /**
     * Discovered service chosen for code pairing. Its model name picks the code format in the
     * field watcher, the Enter handler and the hint.
     */
    internal var selectedAccessoryScanResult: AccessoryScanResult? = null
    private lateinit var troubleshootTextView: TextView
    /**
     * Security of targetSsid, computed by Helpers.getTargetSecurity on a list tap. It defaults to
     * open, so a current network that is never tapped is treated as open.
     */
    internal var targetSecurity: Int = SECURITY_OPEN
    private var currentAWACStep: Int = STEP_0_START_PAIRING
    /**
     * Device id reported by didCompleteConfig. foundService hands over only the IP result with
     * this id; when the id is null, any qualifying result is handed over.
     */
    private var pairWithAuroraDeviceID: String? = null
    /**
     * Length of the pairing-code field at the latest text change, compared against the dash and
     * completion points.
     */
    private var textlength: Int = 0
    /**
     * Records whether the last Next press started WAC from the credentials screen. In this class
     * it is only logged.
     */
    private var pairingAwac: Boolean = false
    private lateinit var unconfiguredAuroraService: UnconfiguredAuroraService
    /**
     * Accessory type from the ACCESSORY_TYPE extra. INCOMPATIBLE_DEVICE means no filter; any other
     * value makes filterLists prune both result lists on each update and count.
     */
    private var filter: Accessory.TYPE = Accessory.TYPE.INCOMPATIBLE_DEVICE
    /**
     * Services found by the scanners, by cloud metadata or by replay. They fill the first
     * positions of the recycler list.
     */
    val accessoryScanResults = ArrayList<AccessoryScanResult>()
    /**
     * Main-thread Realm, opened on first use and closed in onDestroy. foundService opens its own
     * instance instead of using this one.
     */
    internal val realm: Realm by lazy { Realm.getDefaultInstance() }
    private val wifiReceiver: WifiReceiver by lazy { WifiReceiver() }
    private val wifiManager: WifiManager by lazy { applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager }
    private var requestQueue: RequestQueue? = null


    /**
     * Wi-Fi scan results whose SSID maps to a device type. They are shown after
     * accessoryScanResults in the recycler list and enter only through addAuroraWifiScanResult.
     */
    val auroraWifiScanResultList = ArrayList<ScanResult>()
    /**
     * Other named networks that are not 5 GHz. They are offered as targets in wifiListView and
     * searched by ssidIsInWifiList.
     */
    val otherWifiScanResultList = ArrayList<ScanResult>()


    /**
     * Row state per discovered service name. An entry is added on a service's first bind, and the
     * whole list is replaced with an empty one on every resume and refresh.
     */
    private var deviceStatusList = mutableListOf<DeviceStatus>()

    /**
     * Coroutine scope on the default dispatcher, separate from the activity's MainScope, so the
     * cancel() in onDestroy does not reach it.
     */
    internal val discoveryScope = CoroutineScope(Dispatchers.Default)

    /**
     * Jobs that onPause cancels and then drops from the list.
     */
    internal val cloudJobs: MutableList<Job> = mutableListOf()

    internal val wifiListAdaptor = WifiListAdapter(this)
    private var auroraRecyclerAdapter: AddListAdapter? = null

    /**
     * Posted 5 s after refreshDeviceList. It shows the recycler view again and hides the refresh
     * spinner, whatever the search found by then.
     */
    private val refreshAuroraListRunnable = Runnable {
        val recyclerView = findViewById<RecyclerView>(R.id.auroraRecyclerView)
        recyclerView.visibility = View.VISIBLE

        val progressBar = findViewById<ProgressBar>(R.id.refreshAuroraListProgressBar)
        progressBar.visibility = View.INVISIBLE
    }

    /**
     * Posted on the timeout thread when WAC config completes. It fires auroraTimedOut unless
     * goToAuroraSetup or goToEssentialsSetup removes it first.
     */
    private val waitForAuroraTimeoutRunnable = Runnable {
        auroraTimedOut()
    }

    /**
     * Posted for 60 s by pairHub. pairHubTimedOut then shows a timeout error unless another error
     * has already been shown.
     */
    private val waitForPairHubTimeOutRunnable = Runnable {
        pairHubTimedOut()
    }

    /**
     * READY_TO_PAIR is the resting state. IDENTIFYING lasts while an identify request is in
     * flight, IDENTIFIED makes the row flash once, and CANT_IDENTIFY follows a failed request.
     */
    enum class DeviceState {
        READY_TO_PAIR, IDENTIFYING, IDENTIFIED, CANT_IDENTIFY
    }

    /**
     * Keyed by deviceName, which holds the scan result's name. On later binds, type picks the row
     * icon without a new model lookup.
     */
    private class DeviceStatus(var deviceState: DeviceState, val type: Accessory.TYPE, val deviceName: String)

    /**
     * Type string for the current filter, passed to pairWithService in pairHub.
     */
    internal val deviceType: String
        get() {
            return AccessoryRealmFinder.getDeviceType(filter)
        }

    /**
     * Wires views and listeners, reads the extras and picks the first screen. Wi-Fi scanning and
     * the receiver start later in onResume, and the scanner search starts when the service
     * connects.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        refreshAuroraListHandler = Handler(Looper.getMainLooper())

        setContentView(R.layout.activity_add_aurora)
        setupToolbar()

        // A missing ACCESSORY_TYPE extra leaves the filter off.
        if (intent != null) {
            if (intent.getSerializableExtra(ACCESSORY_TYPE) != null) {
                filter = intent.getSerializableExtra(ACCESSORY_TYPE) as Accessory.TYPE
            }
            else {
                filter = Accessory.TYPE.INCOMPATIBLE_DEVICE
            }
        }

        // Dedicated thread that runs the timeout runnables; onDestroy quits it.
        timeoutHandlerThread = HandlerThread("AddAuroraTimeoutThread")
        timeoutHandlerThread!!.start()
        timeoutHandler = Handler(timeoutHandlerThread!!.looper)

        // On API 21 and up the status bar is transparent. On API 23 and up the layout also extends
        // under it, with dark status icons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val window = window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = ContextCompat.getColor(this, android.R.color.transparent)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Fix icons on status bar
            val decorView = window.decorView
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

            // Fix padding of toolbar
            val layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // The 24 dp top margin keeps the toolbar below the status bar once the layout runs
            // under it.
            layoutParams.setMargins(0, Helpers.dpToPx(24), 0, 0)
            val toolbar = findViewById<View>(R.id.toolbar)
            toolbar.layoutParams = layoutParams
        }

        // Created here but acquired only in onResume after location permission is granted. Because
        // it is reference counted, each acquire needs its own release.
        multicastLock = wifiManager.createMulticastLock(TAG)
        multicastLock!!.setReferenceCounted(true)

        // The phone's current network becomes the default target, in the quoted form WifiInfo
        // reports.
        val wifiInfo = wifiManager.connectionInfo
        targetSsid = wifiInfo.ssid

        val locationGrantLabel = findViewById<TextView>(R.id.locationGrantLabel)
        // Opens this app's system settings page so location can be allowed there. The flag set
        // first stops onResume from showing the in-page prompt again.
        locationGrantLabel.setOnClickListener {
            // Open the app settings
            hasUnderstoodWifiDeny = true
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            intent.data = Uri.parse("package:me.jalnerel.jalnerel")
            intent.addCategory(Intent.CATEGORY_DEFAULT)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        }

        statusTextView = findViewById(R.id.hubPairingDescription)

        // wifiListView shows target networks through wifiListAdaptor. Its taps reach onItemClick,
        // which sets targetSsid and targetSecurity.
        val wifiListView = findViewById<ListView>(R.id.wifiListView)
        wifiListView.adapter = wifiListAdaptor

        val parseInlineListView = findViewById<ListView>(R.id.wifiListView)
        parseInlineListView.onItemClickListener = this

        val passwordInput = findViewById<EditText>(R.id.awacPasswordInput)
        // The keyboard's Done action acts like the toolbar's Next button. Other actions are left
        // to the default handling.
        passwordInput.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                return if (actionId == EditorInfo.IME_ACTION_DONE) {
                    onNextButtonPressed()
                    true
                } else {
                    false
                }
            }
        })

        // One adapter serves both discovered services and device networks; AddListAdapter explains
        // how positions map to them.
        auroraRecyclerAdapter = AddListAdapter()
        val auroraRecyclerView = findViewById<RecyclerView>(R.id.auroraRecyclerView)
        auroraRecyclerView.adapter = auroraRecyclerAdapter
        findViewById<RecyclerView>(R.id.auroraRecyclerView).layoutManager = object : LinearLayoutManager(this) {}

        // Registers this activity for service connect and disconnect events, which start and stop
        // the scanner search.
        setListener(this)

        // Preset checkmark images for steps 2 and 4. didSendPassword and didCompleteConfig set and
        // tint step icons, and setErrorMessage may swap any of them for a red cross.
        findViewById<ImageView>(R.id.awacStep2Status).setImageResource(R.drawable.ic_checkmark)

        findViewById<ImageView>(R.id.awacStep4Status).setImageResource(R.drawable.ic_checkmark)

        troubleshootTextView = findViewById(R.id.troubleshootText)

        findViewById<TextView>(R.id.troubleshootText).movementMethod = ScrollingMovementMethod()

        val troubleshootLabel = findViewById<TextView>(R.id.troubleshootLabel)
        troubleshootLabel.setOnClickListener { redirectToTroubleshootLink() }

        // OK and exit do the same thing: stop any WAC request and return to the search screen.
        val okButton = findViewById<PillButton>(R.id.okButton)
        okButton.setOnClickListener { okButtonPressed() }

        val exitButton = findViewById<PillButton>(R.id.exitButton)
        exitButton.setOnClickListener { okButtonPressed() }

        // Caps the code at 10 characters, the length of the longest format including its two
        // dashes.
        findViewById<EditText>(R.id.hubCodeField).filters = arrayOf<InputFilter>(InputFilter.LengthFilter(10))

        // Inserts dashes as the user types and starts pairing once the code is complete. Setting
        // text inside onTextChanged triggers this watcher again with the longer text, which then
        // falls through to the length checks.
        findViewById<EditText>(R.id.hubCodeField).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(cs: CharSequence, arg1: Int, arg2: Int, arg3: Int) {
                val hubCode = findViewById<EditText>(R.id.hubCodeField).text.toString()
                textlength = findViewById<EditText>(R.id.hubCodeField).text.length

                // A trailing dash, for example after deleting the digit that followed it, leaves
                // the text unchanged.
                if (hubCode.endsWith("-")) {
                    return
                }

                // Without a selected service, or without its model name, nothing is formatted or
                // paired.
                if (selectedAccessoryScanResult != null) {
                    val modelName = selectedAccessoryScanResult!!.modelName() ?: return

                    val accessoryType = Accessory.getAccessoryTypeFromServiceName(modelName)

                    when (accessoryType) {
                        Accessory.TYPE.CANVAS, Accessory.TYPE.ULP, Accessory.TYPE.LINES, Accessory.TYPE.ELEMENTS, Accessory.TYPE.LIGHT_STRIPS, Accessory.TYPE.SECRETLABS_LIGHT_STRIPS,
                        Accessory.TYPE.A19 -> {
                            // Two-part format. At 5 characters a dash goes before the last one, so
                            // 12345 becomes 1234-5. At 9 characters, such as 1234-5678, pairing
                            // starts and the keyboard closes.
                            if (textlength == 5) {
                                findViewById<EditText>(R.id.hubCodeField).setText(StringBuilder(hubCode).insert(hubCode.length - 1, "-").toString())
                                findViewById<EditText>(R.id.hubCodeField).setSelection(findViewById<EditText>(R.id.hubCodeField).text.length)
                            }

                            if (textlength < 9) {
                                findViewById<TextView>(R.id.connectionErrorText).visibility = View.INVISIBLE
                            } else {
                                pairHub(findViewById<EditText>(R.id.hubCodeField).text.toString())

                                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                                imm.hideSoftInputFromWindow(findViewById<EditText>(R.id.hubCodeField).windowToken, 0)
                            }
                        }
                        else -> {
                            // Three-part format. Dashes go in at 4 and at 7 characters, so typing
                            // 12345678 gives 123-4, then 123-45-6. At 10 characters, such as
                            // 123-45-678, pairing starts.
                            if (textlength == 4 || textlength == 7) {
                                findViewById<EditText>(R.id.hubCodeField).setText(StringBuilder(hubCode).insert(hubCode.length - 1, "-").toString())
                                findViewById<EditText>(R.id.hubCodeField).setSelection(findViewById<EditText>(R.id.hubCodeField).text.length)
                            }

                            if (textlength < 10) {
                                findViewById<TextView>(R.id.connectionErrorText).visibility = View.INVISIBLE
                            } else {
                                pairHub(findViewById<EditText>(R.id.hubCodeField).text.toString())

                                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                                imm.hideSoftInputFromWindow(findViewById<EditText>(R.id.hubCodeField).windowToken, 0)
                            }
                        }
                    }
                }
            }

            override fun afterTextChanged(cs: Editable) {}

            override fun beforeTextChanged(cs: CharSequence, arg1: Int, arg2: Int, arg3: Int) {}
        })

        findViewById<EditText>(R.id.hubCodeField).setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
                // Only the key-down of Enter is consumed. Other keys and key-up events return
                // false and reach the field as usual.
                if (event.action == KeyEvent.ACTION_DOWN) {
                    when (keyCode) {
                        KeyEvent.KEYCODE_ENTER -> {
                            val hubCode = findViewById<EditText>(R.id.hubCodeField).text.toString()
                            var minLength = 10

                            if (selectedAccessoryScanResult != null) {
                                val modelName = selectedAccessoryScanResult!!.modelName()
                                // For these model names a code shorter than 9 characters is
                                // refused at once. Other codes must reach 10 characters below
                                // before Enter starts pairing.
                                if (modelName == "NL29" || modelName == "NL42" || modelName == "NL52" || modelName == "NL42E" || modelName == "NL59" || modelName == "NL55" || modelName == "NL62" || modelName == "NL45") {
                                    minLength = 9
                                    if (hubCode.length < 9) {
                                        findViewById<TextView>(R.id.connectionErrorText).setText(R.string.couldNotConnectAuthentication)
                                        findViewById<TextView>(R.id.connectionErrorText).visibility = View.VISIBLE
                                        return true
                                    }
                                }
                            }
                            if (hubCode.length >= minLength) {
                                findViewById<TextView>(R.id.connectionErrorText).visibility = View.INVISIBLE

                                pairHub(hubCode)
                            } else {
                                findViewById<TextView>(R.id.connectionErrorText).setText(R.string.couldNotConnectAuthentication)
                                findViewById<TextView>(R.id.connectionErrorText).visibility = View.VISIBLE
                            }
                            return true
                        }
                    }
                }
                return false
            }
        })

        val showPasswordCheckbox = findViewById<CheckBox>(R.id.showPasswordCheckbox)
        showPasswordCheckbox?.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                // show password
                findViewById<EditText>(R.id.awacPasswordInput).inputType = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD or InputType.TYPE_CLASS_TEXT
            } else {
                // hide password
                findViewById<EditText>(R.id.awacPasswordInput).inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT
            }

            // This is necessary to keep the cursor at the end of the password textview
            findViewById<EditText>(R.id.awacPasswordInput).setSelection(findViewById<EditText>(R.id.awacPasswordInput).text.length)
        }

        // Passed to each WACRequest that pairUnconfiguredAuroraToNetwork creates.
        unconfiguredAuroraService = UnconfiguredAuroraService(this, null)

        // Intent with a preselected device SSID
        if (intent.hasExtra(SSID_INTENT_EXTRA)) {
            // With an SSID extra the device network is already known, so the search list is
            // skipped.
            selectedSsid = intent.getStringExtra(SSID_INTENT_EXTRA)

            // Skip straight to the wifi configure view
            showWifiChooseView()
        }
        else {
            showAuroraRecyclerView()
        }

        // The searching text tells the user whether a Bluetooth or a Wi-Fi search is running,
        // based on the filter.
        val searchingDescriptionTextView = findViewById<TextView>(R.id.searchingDescriptionTextView)
        searchingDescriptionTextView.setText(
            if (Accessory.IsBluetoothAccessoryType(filter)) R.string.searching_bluetooth_description
            else R.string.searching_wifi_description)
    }

    /**
     * The right toolbar button runs onNextButtonPressed, whose action depends on the visible
     * layout. The left one goes through onBackPressed.
     */
    private fun setupToolbar() {
        val nextTextView = findViewById<TextView>(R.id.rightToolbarButton)
        nextTextView.setText(R.string.next)
        findViewById<View>(R.id.rightToolbarButton).setOnClickListener { onNextButtonPressed() }

        findViewById<View>(R.id.leftToolbarButton).setOnClickListener { onBackPressed() }
    }

    /**
     * Cancels MainScope coroutines and detaches the scanner listener. It then closes the lazy
     * Realm, which opens it first if it was never used, and clears the global WAC_IN_USE flag that
     * foundService reads. Finally it quits the timeout thread and stops WAC and the Volley queue.
     */
    override fun onDestroy() {
        cancel()
        super.onDestroy()
        stopServiceSearch()
        realm.close()
        WACRequest.WAC_IN_USE = false
        timeoutHandlerThread?.quit()
        wacRequest?.stopConfig()
        wacRequest = null
        requestQueue?.stop()
    }

    /**
     * Rebuilds the scan lists on each resume. With fine-location permission it takes the lock,
     * registers the receiver, reads cached results and starts the scan timer. Without it, the
     * first resume asks the system once; later resumes show the in-page prompt unless the user has
     * already gone to settings.
     */
    override fun onResume() {
        super.onResume()
        var permsRequestNeeded = ArrayList<String>(2)

        // Fresh row states, so rows bind again as READY_TO_PAIR.
        deviceStatusList = ArrayList()
        checkLocation()

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permsRequestNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        else {

            val locationPermissionsPrompt = findViewById<RelativeLayout>(R.id.locationPermissionsPrompt)
            locationPermissionsPrompt.visibility = View.GONE

            multicastLock!!.acquire()

            registerReceiver(wifiReceiver, IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))

            // Cached results from the last system scan fill both lists at once. The timer's scans
            // update them later through WifiReceiver.
            val wifiResults = wifiManager.scanResults

            auroraWifiScanResultList.clear()
            otherWifiScanResultList.clear()

            for (result in wifiResults) {
                val wifiSSID = result.SSID

                if (wifiSSID != null) {
                    val accessoryType = Accessory.getAccessoryTypeFromServiceName(wifiSSID)

                    when (accessoryType) {
                        // Device networks of these types pass through the filter in
                        // addAuroraWifiScanResult. Any other named network that is not 5 GHz
                        // becomes a possible target.
                        Accessory.TYPE.AURORA, Accessory.TYPE.CANVAS, Accessory.TYPE.ELEMENTS, Accessory.TYPE.ULP, Accessory.TYPE.NIGHTLIGHT, Accessory.TYPE.LINES -> addAuroraWifiScanResult(result)
                        else -> {

                            if (wifiSSID.isNotEmpty() && !Helpers.is5GHz(result.frequency)) {
                                otherWifiScanResultList.add(result)
                            }
                        }
                    }
                }
            }

            auroraDataSetChanged()

            setWifiTimer()
        }

        if (permsRequestNeeded.size > 0) {

            JalnerelLog.d(TAG, "Need permissions: $permsRequestNeeded")

            if (!hasAskedPermissions) {
                ActivityCompat.requestPermissions(this, permsRequestNeeded.toTypedArray(), PERMISSION_GET_LOCATION)
                hasAskedPermissions = true
            } else if (!hasUnderstoodWifiDeny) {

                val locationPermissionsPrompt = findViewById<RelativeLayout>(R.id.locationPermissionsPrompt)
                locationPermissionsPrompt.visibility = View.VISIBLE

            } else {
                JalnerelLog.d(TAG, "Already asked user for permission, but was denied.")
            }
        }

        val wifiCredentialsLayout = findViewById<RelativeLayout>(R.id.wifiCredentialsLayout)
        // Redraws the target list when the user comes back to the credentials screen.
        if (wifiCredentialsLayout.visibility == View.VISIBLE) {
            wifiListAdaptor.notifyDataSetChanged()
        }
    }

    /**
     * Replaces any running timer with a new one whose first scan fires immediately. A cancelled
     * java.util.Timer cannot be scheduled again, so a new instance is made each time. An
     * IllegalStateException from schedule is only logged.
     */
    @Synchronized private fun setWifiTimer() {
        try {
            if (wifiScanTimer != null) {
                wifiScanTimer!!.cancel()
            }

            wifiScanTimer = null
            wifiScanTimer = Timer()
            wifiScanTimer!!.schedule(WifiTimerTask(), 0, WIFI_SCAN_INTERVAL)
        }
        catch (exception: IllegalStateException) {
            Log.e(TAG, "Error setting wifi timer", exception)
        }
    }

    /**
     * Undoes onResume: cancels cloud jobs, unregisters the receiver, stops the scan timer and
     * releases the multicast lock.
     */
    override fun onPause() {
        super.onPause()

        for (job in cloudJobs) {
            job.cancel()
        }
        cloudJobs.clear()

        try {
            // Unregistering throws IllegalArgumentException when onResume never registered, for
            // example while location permission is missing. That case is only logged.
            unregisterReceiver(wifiReceiver)
        } catch (e: IllegalArgumentException) {
            JalnerelLog.d(TAG, "Receiver not yet registered", e)
        }

        wifiScanTimer?.cancel()
        wifiScanTimer = null

        run {
            val lock = multicastLock
            // Releasing a reference-counted lock that is not held throws, so it is released only
            // while held.
            if (lock != null && lock.isHeld) {
                multicastLock?.release()
            }
        }
    }

    /**
     * Runs on the Timer's own thread and only starts a system scan. Results arrive through
     * WifiReceiver, and an exception from startScan is logged.
     */
    private inner class WifiTimerTask : TimerTask() {

        override fun run() {
            try {
                wifiManager.startScan()
            } catch (e: Exception) {
                JalnerelLog.d(TAG, "Could not preform scan: ", e)
            }
        }
    }

    /**
     * Shows accessoryScanResults first, then auroraWifiScanResultList. With 2 services and 3
     * networks there are 5 rows: positions 0 and 1 are services, and position 3 is network index
     * 1.
     */
    inner class AddListAdapter : RecyclerView.Adapter<AddListAdapter.AccessoryViewHolder>() {
        internal val activity: AddAccessoryActivity get() = this@AddAccessoryActivity


        inner class AccessoryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val accessoryNameLabel: TextView = view.findViewById(R.id.hubNameLabel)
            val accessoryImage: ImageView = view.findViewById(R.id.hubImageView)
            val identifyButton: ImageView = view.findViewById(R.id.auroraIdentifyImage)
            val externalAccessoryLabel: TextView = view.findViewById(R.id.externalAccessoryLabel)
            val progressBar: ProgressBar = view.findViewById(R.id.identifyProgressBar)
            /**
             * The cell's root view must be a RelativeLayout. It takes the row click and the
             * identify flash.
             */
            val relativeLayout: RelativeLayout = view as RelativeLayout
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AccessoryViewHolder {
            val layoutInflater = layoutInflater
            val view = layoutInflater.inflate(R.layout.cell_aurora, parent, false)
            return AccessoryViewHolder(view)
        }

        /**
         * For service rows, the entry in deviceStatusList sets the icon, label, spinner and
         * identify button. A service with no entry gets a READY_TO_PAIR entry here on its first
         * bind. Network rows take their icon from the SSID and show a not-configured label.
         */
        override fun onBindViewHolder(holder: AccessoryViewHolder, position: Int) {
            holder.relativeLayout.setOnClickListener(object : View.OnClickListener {

                override fun onClick(view: View) {
                    // Uses the holder's current adapter position, not the one it was bound with,
                    // because rows may have moved since binding.
                    val position = holder.adapterPosition
                    if (position < accessoryScanResults.size) {
                        val scanResult = getItem(position) as AccessoryScanResult
                        val status = deviceStatusList.firstOrNull { it.deviceName == scanResult.name() }

                        status?.let {
                            val state = status.deviceState

                            // Tapping a row that was just identified puts it back to READY_TO_PAIR
                            // before the list redraws.
                            if (state == DeviceState.IDENTIFIED) {
                                status.deviceState = DeviceState.READY_TO_PAIR
                            }
                        }
                    }

                    this@AddListAdapter.notifyDataSetChanged()

                    val wacRequest = wacRequest

                    if (wacRequest == null || !wacRequest.IsJoinNetworkLoopStabilised) {
                        //only show pairing page in case it is not stuck in a loop by joining between networks
                        if (holder.progressBar.visibility != View.VISIBLE) {
                            // Taps are ignored while the row's spinner is visible, that is, while
                            // it is identifying. Service rows open the code screen, and network
                            // rows open the Wi-Fi choice, keeping any selectedSsid set earlier.
                            if (position < accessoryScanResults.size) {
                                selectedAccessoryScanResult = getItem(position) as AccessoryScanResult
                                showAuroraPairView()
                            } else {
                                if (selectedSsid == null) {
                                    selectedSsid = auroraWifiScanResultList[position - accessoryScanResults.size].SSID
                                }
                                showWifiChooseView()
                            }
                        }
                    }
                }
            })

            if (position < accessoryScanResults.size) {
                val scanResult = getItem(position) as AccessoryScanResult
                val nameToDisplay = Accessory.getDeviceNameFromSSID(scanResult.name())
                holder.accessoryNameLabel.text = nameToDisplay

                // Identify only works for IP scan results. Taps on other result kinds are ignored.
                holder.identifyButton.setOnClickListener(object : View.OnClickListener {

                    override fun onClick(v: View) {
                        if (scanResult !is IPScanResult) {
                            return
                        }
                        identifyAccessory(scanResult)
                    }
                })

                // An existing row state takes over: it sets the icon and the state view, then
                // returns early, skipping the first-bind setup below.
                for (status in deviceStatusList) {
                    if (status.deviceName == scanResult.name()) {

                        when (status.type) {
                            Accessory.TYPE.AURORA -> holder.accessoryImage.setImageResource(R.drawable.lightpanel_simple_icon)
                            Accessory.TYPE.CANVAS -> holder.accessoryImage.setImageResource(R.drawable.canvas_simple_icon)
                            Accessory.TYPE.ULP -> holder.accessoryImage.setImageResource(R.drawable.ic_hex)
                            Accessory.TYPE.LINES -> holder.accessoryImage.setImageResource(R.drawable.ic_lines)
                            Accessory.TYPE.ELEMENTS -> holder.accessoryImage.setImageResource(R.drawable.ic_wood_hexagon)
                            Accessory.TYPE.HUB -> holder.accessoryImage.setImageResource(R.drawable.hub_icon)
                            Accessory.TYPE.A19 -> holder.accessoryImage.setImageResource(R.drawable.a19_bulb)
                            Accessory.TYPE.LIGHT_STRIPS -> holder.accessoryImage.setImageResource(R.drawable.light_strips)
                            Accessory.TYPE.SECRETLABS_LIGHT_STRIPS -> holder.accessoryImage.setImageResource(R.drawable.ic_secretlab_magrgb)

                            else -> {
                            }
                        }

                        holder.accessoryImage.setColorFilter(this@AddAccessoryActivity.resources.getColor(R.color.iconColor))

                        when (status.deviceState) {
                            AddAccessoryActivity.DeviceState.READY_TO_PAIR -> {
                                holder.externalAccessoryLabel.setText(R.string.tapToPair)
                                holder.progressBar.visibility = View.GONE
                                holder.identifyButton.visibility = View.VISIBLE
                                if (!holder.isRecyclable) {
                                    holder.setIsRecyclable(true)
                                }
                            }
                            AddAccessoryActivity.DeviceState.IDENTIFYING -> {
                                holder.externalAccessoryLabel.setText(R.string.identifying)
                                holder.progressBar.visibility = View.VISIBLE
                                holder.identifyButton.visibility = View.GONE
                                // An identifying row is marked not recyclable, so its spinner
                                // stays with this holder until the state changes.
                                holder.setIsRecyclable(false)
                            }
                            AddAccessoryActivity.DeviceState.IDENTIFIED -> {
                                holder.externalAccessoryLabel.setText(R.string.tapToPair)
                                holder.progressBar.visibility = View.GONE
                                holder.identifyButton.visibility = View.VISIBLE
                                // IDENTIFIED is shown once. The row flashes and its state moves
                                // straight to READY_TO_PAIR, so the next bind shows the normal
                                // row.
                                flashLayout(holder.relativeLayout)
                                status.deviceState = AddAccessoryActivity.DeviceState.READY_TO_PAIR
                                holder.setIsRecyclable(false)
                            }
                            AddAccessoryActivity.DeviceState.CANT_IDENTIFY -> {
                                holder.externalAccessoryLabel.setText(R.string.cantIdentify)
                                holder.progressBar.visibility = View.GONE
                                holder.identifyButton.visibility = View.VISIBLE
                                if (!holder.isRecyclable) {
                                    holder.setIsRecyclable(true)
                                }
                            }
                        }
                        setIdentifyButtonVisibility(holder, status.type)

                        return
                    }
                }

                // First bind of this service: the default label and identify button are set, then
                // a READY_TO_PAIR entry is stored for the known model types. Unknown types get no
                // entry and keep this default view.
                holder.identifyButton.visibility = View.VISIBLE

                holder.externalAccessoryLabel.setText(R.string.tapToPair)

                if (scanResult.modelName() != null) {
                    when (Accessory.getAccessoryTypeFromServiceName(scanResult.modelName()!!)) {
                        Accessory.TYPE.AURORA -> {
                            holder.accessoryImage.setImageResource(R.drawable.lightpanel_simple_icon)
                            deviceStatusList.add(DeviceStatus(AddAccessoryActivity.DeviceState.READY_TO_PAIR, Accessory.TYPE.AURORA, scanResult.name()))
                        }
                        Accessory.TYPE.CANVAS -> {
                            holder.accessoryImage.setImageResource(R.drawable.canvas_simple_icon)
                            deviceStatusList.add(DeviceStatus(AddAccessoryActivity.DeviceState.READY_TO_PAIR, Accessory.TYPE.CANVAS, scanResult.name()))
                        }
                        Accessory.TYPE.ELEMENTS -> {
                            holder.accessoryImage.setImageResource(R.drawable.ic_wood_hexagon)
                            deviceStatusList.add(DeviceStatus(AddAccessoryActivity.DeviceState.READY_TO_PAIR, Accessory.TYPE.ELEMENTS, scanResult.name()))
                        }
                        Accessory.TYPE.ULP -> {
                            holder.accessoryImage.setImageResource(R.drawable.ic_hex)
                            deviceStatusList.add(DeviceStatus(AddAccessoryActivity.DeviceState.READY_TO_PAIR, Accessory.TYPE.ULP, scanResult.name()))
                        }
                        Accessory.TYPE.A19 -> {
                            holder.accessoryImage.setImageResource(R.drawable.a19_bulb)
                            deviceStatusList.add(DeviceStatus(AddAccessoryActivity.DeviceState.READY_TO_PAIR, Accessory.TYPE.A19, scanResult.name()))
                        }
                        Accessory.TYPE.LIGHT_STRIPS -> {
                            holder.accessoryImage.setImageResource(R.drawable.light_strips)
                            deviceStatusList.add(DeviceStatus(AddAccessoryActivity.DeviceState.READY_TO_PAIR, Accessory.TYPE.LIGHT_STRIPS, scanResult.name()))
                        }
                        Accessory.TYPE.SECRETLABS_LIGHT_STRIPS -> {
                            holder.accessoryImage.setImageResource(R.drawable.ic_secretlab_magrgb)
                            deviceStatusList.add(DeviceStatus(AddAccessoryActivity.DeviceState.READY_TO_PAIR, Accessory.TYPE.SECRETLABS_LIGHT_STRIPS, scanResult.name()))
                        }
                        Accessory.TYPE.HUB -> {
                            holder.accessoryImage.setImageResource(R.drawable.hub_icon)
                            deviceStatusList.add(DeviceStatus(AddAccessoryActivity.DeviceState.READY_TO_PAIR, Accessory.TYPE.HUB, scanResult.name()))
                        }
                        Accessory.TYPE.NIGHTLIGHT -> {
                            deviceStatusList.add(DeviceStatus(AddAccessoryActivity.DeviceState.READY_TO_PAIR, Accessory.TYPE.NIGHTLIGHT, scanResult.name()))
                        }
                        Accessory.TYPE.LINES -> {
                            holder.accessoryImage.setImageResource(R.drawable.ic_lines)
                            deviceStatusList.add(DeviceStatus(AddAccessoryActivity.DeviceState.READY_TO_PAIR, Accessory.TYPE.LINES, scanResult.name()))
                        }

                        else -> {
                        }
                    }
                    setIdentifyButtonVisibility(holder, Accessory.getAccessoryTypeFromServiceName(scanResult.modelName()!!))
                }
            }
            else {
                // Network rows take their name and icon from the SSID; unknown types fall back to
                // the hub icon. These rows never show an identify button.
                val scanResult = getItem(position) as ScanResult

                if (scanResult.SSID != null && scanResult.SSID != "") {
                    val ssid = scanResult.SSID
                    val nameToDisplay = Accessory.getDeviceNameFromSSID(ssid)
                    holder.accessoryNameLabel.text = nameToDisplay
                    val resId = when (Accessory.getAccessoryTypeFromServiceName(ssid)) {
                        Accessory.TYPE.AURORA -> R.drawable.lightpanel_simple_icon
                        Accessory.TYPE.CANVAS -> R.drawable.canvas_simple_icon
                        Accessory.TYPE.ULP, Accessory.TYPE.ELEMENTS -> R.drawable.ic_hex
                        Accessory.TYPE.A19 -> R.drawable.a19_bulb
                        Accessory.TYPE.LIGHT_STRIPS -> R.drawable.light_strips
                        Accessory.TYPE.LINES -> R.drawable.ic_lines
                        Accessory.TYPE.SECRETLABS_LIGHT_STRIPS -> R.drawable.ic_secretlab_magrgb
                        else -> R.drawable.hub_icon
                    }
                    holder.accessoryImage.setImageResource(resId)

                    setIdentifyButtonVisibility(holder, Accessory.getAccessoryTypeFromServiceName(ssid))

                } else {
                    val bssid = scanResult.SSID
                    val nameToDisplay = Accessory.getDeviceNameFromSSID(bssid)
                    holder.accessoryNameLabel.text = nameToDisplay
                    val resId = when (Accessory.getAccessoryTypeFromServiceName(bssid)) {
                        Accessory.TYPE.AURORA -> R.drawable.lightpanel_simple_icon
                        Accessory.TYPE.CANVAS -> R.drawable.canvas_simple_icon
                        Accessory.TYPE.ULP, Accessory.TYPE.ELEMENTS -> R.drawable.ic_hex
                        Accessory.TYPE.A19 -> R.drawable.a19_bulb
                        Accessory.TYPE.LIGHT_STRIPS -> R.drawable.light_strips
                        Accessory.TYPE.LINES -> R.drawable.ic_lines
                        Accessory.TYPE.SECRETLABS_LIGHT_STRIPS -> R.drawable.ic_secretlab_magrgb
                        else -> R.drawable.hub_icon
                    }
                    holder.accessoryImage.setImageResource(resId)
                    setIdentifyButtonVisibility(holder, Accessory.getAccessoryTypeFromServiceName(bssid))
                }
                holder.externalAccessoryLabel.setText(R.string.noNetworkConfig)
                holder.identifyButton.visibility = View.GONE
            }

            holder.accessoryImage.setColorFilter(this@AddAccessoryActivity.resources.getColor(R.color.iconColor))
        }

        /**
         * With a filter set, every count prunes both lists first, so the count matches the data
         * the bind code reads.
         */
        override fun getItemCount(): Int {
            if (filter != Accessory.TYPE.INCOMPATIBLE_DEVICE) {
                filterLists()
            }
            return accessoryScanResults.size + auroraWifiScanResultList.size
        }

        /**
         * Maps a position into one of the two lists. Returns null past the end of both.
         */
        fun getItem(position: Int): Any? {
            if (position < accessoryScanResults.size) {
                return accessoryScanResults[position]
            } else if (position - accessoryScanResults.size < auroraWifiScanResultList.size) {
                return auroraWifiScanResultList[position - accessoryScanResults.size]
            }
            return null
        }

        /**
         * These three types never show the identify button, whatever their row state.
         */
        private fun setIdentifyButtonVisibility(holder: AccessoryViewHolder, accessoryType: Accessory.TYPE) {
            if (accessoryType == Accessory.TYPE.A19 || accessoryType == Accessory.TYPE.LIGHT_STRIPS || accessoryType == Accessory.TYPE.SECRETLABS_LIGHT_STRIPS) {
                holder.identifyButton.visibility = View.GONE
            } else {
                holder.identifyButton.visibility = View.VISIBLE
            }
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }
    }

    /**
     * Opens the help page in the system browser.
     */
    private fun redirectToTroubleshootLink() {
        val url = "https://helpdesk.example/hc/en-us"
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        startActivity(intent)
    }


    /**
     * Returns to the search screen. The searching layout shows first, and auroraDataSetChanged
     * swaps in the list if anything has been found. Next becomes Refresh, which
     * onNextButtonPressed turns into refreshDeviceList.
     */
    private fun showAuroraRecyclerView() {
        findViewById<TextView>(R.id.titleText).setText(R.string.searchingForJalnerelDevice)
        findViewById<TextView>(R.id.descriptionText).visibility = View.GONE

        findViewById<ScrollView>(R.id.auroraSearchingLayout).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.auroraListLayout).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.pairingCodeLayout).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.wifiLayout).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.wifiCredentialsLayout).visibility = View.GONE
        findViewById<TextView>(R.id.nextButton).visibility = View.VISIBLE
        findViewById<TextView>(R.id.nextButton).setText(R.string.refresh)
        findViewById<TextView>(R.id.troubleshootLabel).visibility = View.GONE

        auroraDataSetChanged()
    }

    /**
     * Shows the progress breadcrumbs on the credentials layout while WAC runs. Password entry
     * stays disabled until setErrorMessage enables it again. For open networks the password fields
     * are hidden and only the network name is shown.
     */
    private fun showAuroraAWACView() {
        resetBreadcrumbTrail()

        findViewById<ScrollView>(R.id.auroraSearchingLayout).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.auroraListLayout).visibility = View.GONE
        findViewById<TextView>(R.id.nextButton).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.wifiLayout).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.wifiCredentialsLayout).visibility = View.VISIBLE

        val breadcrumbContainer = findViewById<View>(R.id.breadcrumbContainer)
        breadcrumbContainer?.visibility = View.VISIBLE

        if (targetSecurity == SECURITY_OPEN) {
            if (targetSsid != null) {
                findViewById<TextView>(R.id.networkNameLabel).text = targetSsid
            } else {
                JalnerelLog.d(TAG, "Target Wifi network gone: $targetSsid")

                findViewById<TextView>(R.id.networkNameLabel).visibility = View.GONE
            }

            findViewById<EditText>(R.id.awacPasswordInput).visibility = View.GONE
            findViewById<CheckBox>(R.id.showPasswordCheckbox).visibility = View.GONE
        }

        findViewById<EditText>(R.id.awacPasswordInput).isEnabled = false

        findViewById<TextView>(R.id.troubleshootLabel).visibility = View.INVISIBLE

        hideKeyboard(findViewById<EditText>(R.id.awacPasswordInput))
    }

    /**
     * Only step 1 is shown, with its status icon INVISIBLE; later steps stay GONE until their
     * callback reveals them. setErrorMessage depends on this, because it treats the first
     * INVISIBLE status as the step that failed.
     */
    private fun resetBreadcrumbTrail() {
        hasSetErrorMessage = false

        val troubleshootText = findViewById<TextView>(R.id.troubleshootText)
        troubleshootText.visibility = View.GONE

        val breadcrumbContainer = findViewById<View>(R.id.breadcrumbContainer)
        breadcrumbContainer.visibility = View.INVISIBLE

        val awacStep1Text = findViewById<View>(R.id.awacStep1Text)
        awacStep1Text.visibility = View.VISIBLE

        val awacStep1Status = findViewById<ImageView>(R.id.awacStep1Status)
        awacStep1Status.visibility = View.INVISIBLE

        val awacStep2Text = findViewById<View>(R.id.awacStep2Text)
        awacStep2Text.visibility = View.GONE

        val awacStep2Status = findViewById<ImageView>(R.id.awacStep2Status)
        awacStep2Status.visibility = View.GONE

        val awacStep3Text = findViewById<View>(R.id.awacStep3Text)
        awacStep3Text.visibility = View.GONE

        val awacStep3Status = findViewById<ImageView>(R.id.awacStep3Status)
        awacStep3Status.visibility = View.GONE

        val awacStep4Text = findViewById<View>(R.id.awacStep4Text)
        awacStep4Text.visibility = View.GONE

        val awacStep4Status = findViewById<ImageView>(R.id.awacStep4Status)
        awacStep4Status.visibility = View.GONE
    }

    /**
     * Code-entry screen for selectedAccessoryScanResult. For HUBCODE callers it does nothing once
     * config has completed; foundService ends that flow with RESULT_CONTINUE_AUTO_SETUP.
     */
    internal fun showAuroraPairView() {
        if (completedConfig && intent.hasExtra(HUBCODE_INTENT_EXTRA)) return

        findViewById<TextView>(R.id.titleText).setText(R.string.pairingCode)
        findViewById<TextView>(R.id.descriptionText).setText(R.string.pairHubDescription)
        findViewById<TextView>(R.id.descriptionText).visibility = View.VISIBLE

        findViewById<ScrollView>(R.id.auroraSearchingLayout).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.auroraListLayout).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.pairingCodeLayout).visibility = View.VISIBLE
        findViewById<TextView>(R.id.nextButton).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.wifiLayout).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.wifiCredentialsLayout).visibility = View.GONE

        statusTextView.visibility = View.GONE
        findViewById<EditText>(R.id.hubCodeField).visibility = View.VISIBLE

        findViewById<EditText>(R.id.hubCodeField).isEnabled = true

        if (selectedAccessoryScanResult != null) {
            val modelName = selectedAccessoryScanResult!!.modelName()
            if (modelName != null) {
                // The hint matches the formats the text watcher builds. Other models keep the
                // layout's hint.
                when (modelName) {
                    "NL29", "NL42", "NL52", "NL59", "NL42E" -> findViewById<EditText>(R.id.hubCodeField).hint = "XXXX-XXXX"
                    "NL14", "NL22" -> findViewById<EditText>(R.id.hubCodeField).hint = "XXX-XX-XXX"
                }
            }
        }

        // The keyboard opens only if the field actually took focus.
        if (findViewById<EditText>(R.id.hubCodeField).requestFocus()) {
            showKeyboard(findViewById<EditText>(R.id.hubCodeField))
        }
        findViewById<TextView>(R.id.connectionErrorText).visibility = View.INVISIBLE
        findViewById<ProgressBar>(R.id.hubConnectionProgressBar).visibility = View.INVISIBLE

        findViewById<PillButton>(R.id.okButton).visibility = View.INVISIBLE
        findViewById<PillButton>(R.id.exitButton).visibility = View.INVISIBLE

        findViewById<TextView>(R.id.troubleshootLabel).visibility = View.VISIBLE
    }

    /**
     * Screen for choosing the target network. Next then runs the 5 GHz and security checks in
     * onNextButtonPressed.
     */
    internal fun showWifiChooseView() {
        findViewById<TextView>(R.id.titleText).setText(R.string.selectWifiNetwork)

        findViewById<TextView>(R.id.descriptionText).setText(R.string.support24Ghz)
        findViewById<TextView>(R.id.descriptionText).visibility = View.VISIBLE

        findViewById<ScrollView>(R.id.auroraSearchingLayout).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.auroraListLayout).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.pairingCodeLayout).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.wifiLayout).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.wifiCredentialsLayout).visibility = View.GONE
        findViewById<TextView>(R.id.nextButton).visibility = View.VISIBLE

        findViewById<TextView>(R.id.nextButton).setText(R.string.next)
        findViewById<TextView>(R.id.troubleshootLabel).visibility = View.VISIBLE
    }

    /**
     * Wrapped in runOnUiThread so the WAC error callbacks can call it. It resets the breadcrumbs,
     * clears and enables the password field, and shows targetSsid. checkSettingsPermission also
     * runs here, so on the affected Android 6.0 builds its dialog can appear before Next is
     * pressed.
     */
    private fun showWifiCredentialsView() {

        runOnUiThread {
            resetBreadcrumbTrail()
            findViewById<EditText>(R.id.awacPasswordInput).setText("")
            findViewById<EditText>(R.id.awacPasswordInput).isEnabled = true

            findViewById<TextView>(R.id.titleText).setText(R.string.wifiCredentials)
            findViewById<TextView>(R.id.descriptionText).setText(R.string.enterWifiCredentials)
            findViewById<TextView>(R.id.descriptionText).visibility = View.VISIBLE

            findViewById<ScrollView>(R.id.auroraSearchingLayout).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.auroraListLayout).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.pairingCodeLayout).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.wifiLayout).visibility = View.INVISIBLE
            findViewById<RelativeLayout>(R.id.wifiCredentialsLayout).visibility = View.VISIBLE

            findViewById<TextView>(R.id.nextButton).visibility = View.VISIBLE

            findViewById<TextView>(R.id.nextButton).setText(R.string.next)
            findViewById<TextView>(R.id.troubleshootLabel).visibility = View.VISIBLE

            if (targetSsid != null) {
                val wifiCredentialsLayout = findViewById<RelativeLayout>(R.id.wifiCredentialsLayout)

                val targetwifiNetworkNameTextView = wifiCredentialsLayout.findViewById<TextView>(R.id.networkNameLabel)

                if (targetwifiNetworkNameTextView != null) {
                    targetwifiNetworkNameTextView.visibility = View.VISIBLE
                    targetwifiNetworkNameTextView.text = targetSsid
                }
            }

            findViewById<EditText>(R.id.awacPasswordInput).visibility = View.VISIBLE

            // Ask the user to type the password
            if (findViewById<EditText>(R.id.awacPasswordInput).requestFocus()) {
                showKeyboard(findViewById<EditText>(R.id.awacPasswordInput))
            }

            findViewById<CheckBox>(R.id.showPasswordCheckbox).visibility = View.VISIBLE

            if (checkSettingsPermission()) {
                JalnerelLog.d(TAG, "Aurora wifi network: ${selectedSsid!!}")
                JalnerelLog.d(TAG, "Target Wifi network: ${targetSsid!!}")
            }
        }
    }

    private fun showKeyboard(view: View) {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * Hiding needs a window token, so a view that is not attached is skipped.
     */
    private fun hideKeyboard(view: View) {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if (imm.isAcceptingText) { // verify if the soft keyboard is open
            if (view.windowToken != null) {
                imm.hideSoftInputFromWindow(view.windowToken, 0)
            }
        }
    }

    /**
     * Stops any running WAC request before going back to the search screen.
     */
    private fun okButtonPressed() {
        if (wacRequest != null) {
            wacRequest!!.stopConfig()
        }
        showAuroraRecyclerView()
    }

    /**
     * Service binding drives the search: connecting starts it, and disconnecting removes the
     * scanner listener.
     */
    override fun serviceConnected(service: HubConnectionService) {
        startServiceSearch()
    }

    override fun serviceDisconnected() {
        stopServiceSearch()
    }

    /*
     * Advance to the next setup step
     */
    fun onNextButtonPressed() {

        // Search for aurora jalnerel devices
        if (findViewById<ScrollView>(R.id.auroraSearchingLayout).visibility == View.VISIBLE || findViewById<RelativeLayout>(R.id.auroraListLayout).visibility == View.VISIBLE) {
            // On the search or list screen, Next is the Refresh button, so it restarts discovery.
            refreshDeviceList()
            return
        }
        // Browse for a wifi network
        else if (findViewById<RelativeLayout>(R.id.wifiCredentialsLayout).visibility == View.VISIBLE) {
            // On the credentials screen, Next sends the typed password through WAC.
            pairingAwac = true
            pairUnconfiguredAuroraToNetwork()

        } else if (findViewById<RelativeLayout>(R.id.wifiLayout).visibility == View.VISIBLE) {
            // On the network-choice screen targetSsid is checked first. Suppose the phone is on a
            // 5 GHz network named Home and nothing was tapped: targetSsid is Home in quotes, it is
            // missing from the 2.4 GHz list, and the 5 GHz error shows. An open target skips the
            // password screen.
            pairingAwac = false
            if (!targetSsid.isNullOrEmpty()) {

                val wifiInfo = wifiManager.connectionInfo

                // The current network is not a 2.4GHz network from the scan list
                if (targetSsid == wifiInfo.ssid && !ssidIsInWifiList(targetSsid!!)) {
                    showError5Ghz()
                } else if (targetSecurity == SECURITY_OPEN) {

                    findViewById<EditText>(R.id.awacPasswordInput).setText("")
                    pairUnconfiguredAuroraToNetwork()
                } else {
                    showWifiCredentialsView()

                    if (findViewById<EditText>(R.id.awacPasswordInput) != null && findViewById<EditText>(R.id.awacPasswordInput).text.length > 0) {
                        showAuroraAWACView()
                    }
                }
            }
        }
        Log.w(TAG, "AWAC PAIRING: $pairingAwac")
    }

    /**
     * Starts WAC configuration of the device network selectedSsid onto targetSsid with the typed
     * password. It requires the write-settings check to pass and, for secured targets, a non-empty
     * password; otherwise it stops with a message. The service's scan results are cleared before
     * config starts.
     */
    private fun pairUnconfiguredAuroraToNetwork() {
        if (checkSettingsPermission()) {
            // Precondition: selectedSsid and targetSsid are both set by now; the !! throws
            // otherwise.
            JalnerelLog.d(TAG, "Aurora wifi network: ${selectedSsid!!}")
            JalnerelLog.d(TAG, "Target Wifi network: ${targetSsid!!}")

            if (targetSecurity != SECURITY_OPEN) {
                if (findViewById<EditText>(R.id.awacPasswordInput) == null || findViewById<EditText>(R.id.awacPasswordInput).text.length <= 0) {
                    statusTextView.setText(R.string.emptyAwacError)
                    findViewById<PillButton>(R.id.okButton).visibility = View.VISIBLE
                    return
                }
            }

            currentAWACStep = STEP_1_CONNECTING_TO_CONTROLLER

            showAuroraAWACView()

            getService()?.clearAccessoryScanResults()

            // Configure the device over WAC
            WACRequest.WAC_IN_USE = true

            // This activity is the WACCallback. startConfig reports progress through didGetKeys,
            // didSendPassword and didCompleteConfig, and failure through configError and the error
            // callbacks. WAC_IN_USE, set just above, makes foundService keep IP results whose uuid
            // is already stored.
            wacRequest = WACRequest(targetSsid, findViewById<EditText>(R.id.awacPasswordInput).text.toString(), selectedSsid, this@AddAccessoryActivity, unconfiguredAuroraService, this)

            JalnerelLog.d(TAG, "Start WAC Config")

            wacRequest!!.startConfig()
        } else {
            JalnerelLog.d(TAG, "User did not grant location permission. Cannot change wifi status permission.")
        }
    }

    /**
     * Replays the results the service already holds into foundService and starts cloud discovery.
     * It then registers for new scan results and, for Bluetooth filters, starts the Bluetooth
     * scan. The listener step needs a bound service; the !! throws otherwise.
     */
    private fun startServiceSearch() {

        if (getService() != null) {

            JalnerelLog.d(TAG, "Started Service search. existing services: ${getService()!!.accessoryScanResults}")

            for (service in getService()!!.accessoryScanResults) {
                foundService(service)
            }
        }

        cloudDiscovery()

        getService()!!.addAccessoryScannerListener(this)

        //start scan for bluetooth lighttalk devices
        startBluetoothScanner()

    }

    //region DISCOVERY
    private fun cloudDiscovery() {

        // The networking client comes from Koin, and CloudDiscoveryCallback receives the discovery
        // response.
        get<JalnerelNetworking>().cloudDiscovery(CloudDiscoveryCallback(this))
    }

    /**
     * Creates the Volley queue on first use and reuses it for metadata and identify requests;
     * onDestroy stops it.
     */
    private fun sharedRequestQueue(): RequestQueue {
        return requestQueue ?: Volley.newRequestQueue(this).also { requestQueue = it }
    }

    /**
     * Responses without an IPv4 address are dropped. Requests share one Volley queue.
     */
    fun requestServiceMetaData(cloudResponse: DiscoveredDeviceResponse) {
        //Only support IPV4
        if (cloudResponse.inet4Address != null) {
            // A successful metadata response becomes a scan result and goes through the same
            // filtering in foundService as local results.
            val metaDataRequest = MetaDataRequest(cloudResponse, Response.Listener { scanResult ->
                if (scanResult != null) {
                    JalnerelLog.d(TAG, "Request Device Metadata found: ${scanResult.id}")
                    foundService(scanResult)
                }
            }, MetaDataErrorListener)

            JalnerelLog.d(TAG, "Request Device Metadata at: ${metaDataRequest.url}")
            metaDataRequest.retryPolicy = MetaDataRetryPolicy()
            sharedRequestQueue().add(metaDataRequest)
        }
    }
    //endregion

    /*
     * Stop searching for hubs locally
     */
    private fun stopServiceSearch() {
        // Only removes the scanner listener. A running Bluetooth scan and pending cloud or
        // metadata requests are not touched here.
        if (getService() != null) {

            JalnerelLog.d(TAG, "Stopped Service search")

            getService()!!.removeAccessoryScannerListener(this)
        }
    }

    /**
     * Central filter for every candidate, whether it comes from the scanners, cloud metadata or a
     * replay. It may run off the main thread, so list updates go through runOnUiThread. Each check
     * below can set ignoreService; a result that survives may also complete a WAC flow, and is
     * then added to the list.
     */
    fun foundService(accessoryScanResult: AccessoryScanResult) {
        JalnerelLog.d(TAG, "Found service: $accessoryScanResult")
        JalnerelLog.d(TAG, "md: " + accessoryScanResult.name())
        JalnerelLog.d(TAG, "Found id: " + accessoryScanResult.accessoryPairingId())

        if (accessoryScanResult is ThreadScanResult) {
            JalnerelLog.d(TAG, "Ignore Thread Scan Result")
            return
        }

        var ignoreService = false

        val ipScan = accessoryScanResult is IPScanResult

        if (ipScan) {
            JalnerelLog.d(TAG, "ipv4: " + (accessoryScanResult as IPScanResult).inet4Address)
            JalnerelLog.d(TAG, "WAC in Use: " + WACRequest.WAC_IN_USE)
        }

        // Filter out Aurora and hub services that already exist
        for (existingScanResult in accessoryScanResults) {
            // Duplicates are detected with equals against results already listed, so repeated
            // reports from the scanners are dropped.
            if (existingScanResult.equals(accessoryScanResult)) {
                JalnerelLog.d(TAG, "service is already in the list")
                ignoreService = true
                break
            }
        }

        // Opens its own Realm instance, closed by use, so this lookup does not depend on the
        // thread that owns the activity's realm.
        Realm.getDefaultInstance().use {

            // Only filter out already paired devices by uuid when it is an IP device and not when it is BT
            if (accessoryScanResult is IPScanResult) {
                // IP results: a stored, undeleted accessory whose uuid contains the result's id
                // hides the result, unless WAC is in use. A null id is replaced by a placeholder
                // string in the query.
                val lightPanel: Accessory? = it.where(Accessory::class.java).contains("uuid", accessoryScanResult.id ?: "invalid string").equalTo("deleted", false).findFirst()

                if (!WACRequest.WAC_IN_USE && lightPanel != null) {
                    JalnerelLog.d(TAG, "service is already paired with app")
                    ignoreService = true
                }
            } else {

                // Other results: a paired, undeleted accessory with the same pairing id hides the
                // result. The result stays only when its firmware is not below the version
                // compared here and the device reports itself unpaired, meaning it was reset.
                if (it.where(Accessory::class.java).contains("accessoryPairingId", accessoryScanResult.accessoryPairingId()).equalTo("isPaired", true).equalTo("deleted", false).findFirst() != null) {

                    if (Helpers.versionLessThan(accessoryScanResult.formattedFirmwareVersionString(), "1.6.17")) {
                        JalnerelLog.d(TAG, "service ${accessoryScanResult.accessoryPairingId()} is already paired with app and firmware is below 1.6.17")
                        ignoreService = true
                    } else if (!accessoryScanResult.isPaired) {
                        JalnerelLog.d(TAG, "service ${accessoryScanResult.accessoryPairingId()} is already paired with app but has been reset")
                    } else {
                        JalnerelLog.d(TAG, "service ${accessoryScanResult.accessoryPairingId()} is already paired with app and not reset")

                        ignoreService = true
                    }
                }
            }
        }

        if (ipScan && (accessoryScanResult as IPScanResult).sf != null) {
            JalnerelLog.d(TAG, "sf state = ${accessoryScanResult.sf}")
        }

        // Accessory type
        when (accessoryScanResult.accessoryType()) {
            // Only these accessory types can be listed; any other type is dropped.
            Accessory.TYPE.NIGHTLIGHT, Accessory.TYPE.AURORA, Accessory.TYPE.CANVAS, Accessory.TYPE.ELEMENTS, Accessory.TYPE.ULP, Accessory.TYPE.LINES, Accessory.TYPE.HUB, Accessory.TYPE.A19, Accessory.TYPE.LIGHT_STRIPS, Accessory.TYPE.SECRETLABS_LIGHT_STRIPS -> {
            } else -> {
                JalnerelLog.d(TAG, "Service is not hub, aurora or Canvas or Shapes. Model name: " + accessoryScanResult.modelName() + " (" + accessoryScanResult.accessoryType() + ")")
                ignoreService = true
            }
        }

        // After WAC config, ignore the configured device while it has no usable IPv4 address
        if (ipScan && completedConfig && !ignoreService) {
            // Applies only to results whose name contains selectedSsid and whose model type is one
            // of the six listed and matches the filter. Link-local covers addresses such as
            // 169.254.x.x.
            if ((accessoryScanResult as IPScanResult).modelName() != null && selectedSsid != null && accessoryScanResult.name().contains(selectedSsid!!)) {
                when (Accessory.getAccessoryTypeFromServiceName(accessoryScanResult.modelName()!!)) {
                    Accessory.TYPE.AURORA, Accessory.TYPE.CANVAS, Accessory.TYPE.ELEMENTS, Accessory.TYPE.ULP, Accessory.TYPE.NIGHTLIGHT, Accessory.TYPE.LINES -> if (isFilterEqualToDeviceType(filter, Accessory.getAccessoryTypeFromServiceName(accessoryScanResult.modelName()!!))) {
                        JalnerelLog.d(TAG, "ignore service due to ip4 address null or 169: $ignoreService")
                        if (!ignoreService && (accessoryScanResult.inet4Address == null || accessoryScanResult.inet4Address!!.isLinkLocalAddress)) {
                            ignoreService = true
                        }
                    }
                    else -> {}
                }
            }
        }

        val name: String = accessoryScanResult.name()
        if (name.isNotEmpty()) {
            when (filter) {
                // For a device filter the model name decides the type; without one the service is
                // ignored. For the HUB filter the service name decides.
                Accessory.TYPE.AURORA, Accessory.TYPE.CANVAS, Accessory.TYPE.ELEMENTS, Accessory.TYPE.ULP, Accessory.TYPE.LIGHT_STRIPS, Accessory.TYPE.A19, Accessory.TYPE.LINES, Accessory.TYPE.SECRETLABS_LIGHT_STRIPS, Accessory.TYPE.NIGHTLIGHT ->  if (filter != accessoryScanResult.modelName()?.let { Accessory.getAccessoryTypeFromServiceName(it) }) {
                    // Device filters need an exact model-type match, so a ULP filter drops
                    // ELEMENTS services at this step.
                    ignoreService = true
                }
                Accessory.TYPE.HUB -> if (!isFilterEqualToDeviceType(filter, Accessory.getAccessoryTypeFromServiceName(accessoryScanResult.name()))) {
                    ignoreService = true
                }
                else -> {}
            }
        }

        JalnerelLog.d(TAG, "ignore service: $ignoreService")

        if (!ignoreService) {

            Log.i(TAG, "completedConfig: $completedConfig selectedSsid: $selectedSsid targetSSID: $targetSsid")

            // HUBCODE callers: once config has completed, the first kept result whose name
            // contains selectedSsid ends the activity with RESULT_CONTINUE_AUTO_SETUP. The checks
            // below still run before the finish takes effect.
            if (intent.hasExtra(HUBCODE_INTENT_EXTRA)) {
                if (completedConfig && accessoryScanResult.name().contains(selectedSsid!!)) {
                    setResult(RESULT_CONTINUE_AUTO_SETUP)
                    finish()
                }
            }

            // Hand-over after WAC happens only while the phone is back on targetSsid. A result
            // qualifies when it is named exactly selectedSsid or its name maps to one of the five
            // listed types.
            if (completedConfig && selectedSsid != null) {

                val wmInfo = wifiManager.connectionInfo

                if (wmInfo.ssid == targetSsid) {

                    var matchSSID = false

                    when (Accessory.getAccessoryTypeFromServiceName(accessoryScanResult.name())) {
                        Accessory.TYPE.AURORA, Accessory.TYPE.CANVAS, Accessory.TYPE.ELEMENTS, Accessory.TYPE.ULP, Accessory.TYPE.LINES -> matchSSID = true
                        else -> {}
                    }

                    if (accessoryScanResult.name() == selectedSsid || matchSSID) {

                        if (pairWithAuroraDeviceID != null) {
                            JalnerelLog.d(TAG, "pairWithAuroraDeviceID: $pairWithAuroraDeviceID")
                        }

                        // Without a device id from didCompleteConfig, the first qualifying result
                        // is handed over; with an id, only the IP result carrying that id is.
                        // Either way completedConfig is cleared, so the hand-over happens once.
                        if (pairWithAuroraDeviceID == null) {

                            //legacy Aurora, jump to pairing page
                            Log.i(TAG, "WACRequest coming from early Aurora without deviceID")

                            selectedAccessoryScanResult = accessoryScanResult

                            runOnUiThread { showAuroraPairView() }

                            completedConfig = false
                        }
                        else if (ipScan) {

                            if ((accessoryScanResult as IPScanResult).id == pairWithAuroraDeviceID) {

                                Log.i(TAG, "WACRequest coming from matching deviceID. WACRequest DeviceID: $pairWithAuroraDeviceID service id: ${accessoryScanResult.id}")

                                selectedAccessoryScanResult = accessoryScanResult

                                runOnUiThread { showAuroraPairView() }

                                pairWithAuroraDeviceID = null

                                completedConfig = false
                            }
                        }
                    }
                }
            }

            // With ACCESSORY_IDENTIFIER set, only the result whose name equals it is listed. The
            // list refresh runs on the main thread in both cases.
            if (intent.hasExtra(ACCESSORY_IDENTIFIER)) {
                JalnerelLog.d(TAG, " identifier ${intent.getStringExtra(ACCESSORY_IDENTIFIER)}")

                if (accessoryScanResult.name() == intent.getStringExtra(ACCESSORY_IDENTIFIER)) {
                    accessoryScanResults.add(accessoryScanResult)
                }
            } else {
                accessoryScanResults.add(accessoryScanResult)
            }

            runOnUiThread { auroraDataSetChanged() }
        }
    }

    /**
     * Scanner callbacks feed foundService. Scan errors are only logged.
     */
    override fun onScanResultFound(accessoryScanResult: AccessoryScanResult) {
        foundService(accessoryScanResult)
    }

    override fun onScanError(errorMessage: String?) {
        JalnerelLog.d(TAG, "Failed to scan: $errorMessage")
    }

    /*
    * Check the Wifi network we are trying to connect to is present in the list
    * An  Aurora should connect to a 2.4GHZ network to function correctly
    */
    private fun ssidIsInWifiList(ssid: String): Boolean {

        // Scan results hold bare SSIDs while ssid is quoted like WifiInfo.ssid, so each SSID is
        // wrapped in quotes before comparing. The list holds only named, non-device networks that
        // are not 5 GHz, so false means the network was not seen among them.
        for (scanResult in otherWifiScanResultList) {
            val wifiSSID = "\"" + scanResult.SSID + "\""

            if (ssid == wifiSSID) {
                return true
            }
        }

        return false
    }

    /**
     * Hands a newly paired accessory to EssentialsSetupActivity with request code 52, after
     * stopping the post-config timeout. The saved card position is the last index of the current
     * home's light panels: 3 panels give 2. A null accessory does nothing.
     */
    internal fun goToEssentialsSetup(aurora: Accessory?) {

        if (aurora == null) return

        timeoutHandler.removeCallbacks(waitForAuroraTimeoutRunnable)

        val auroraSetupIntent = Intent(this, EssentialsSetupActivity::class.java)
        auroraSetupIntent.putExtra("ACCESSORY_UUID_TAG", aurora.uuid)
        startActivityForResult(auroraSetupIntent, 52)

        JalnerelApplication.getContext().get()?.let {
            SharedPreferenceHelpers.putAuroraCardPosition(it, HomeDAO.lightPanelsForCurrentHome().size - 1)
        }
    }

    /**
     * Same as goToEssentialsSetup but opens AuroraSetupActivity. Its result comes back through
     * onActivityResult under the same request code.
     */
    internal fun goToAuroraSetup(aurora: Accessory?) {

        if (aurora == null) return

        timeoutHandler.removeCallbacks(waitForAuroraTimeoutRunnable)

        val auroraSetupIntent = Intent(this, AuroraSetupActivity::class.java)
        auroraSetupIntent.putExtra("ACCESSORY_UUID_TAG", aurora.uuid)
        startActivityForResult(auroraSetupIntent, 52)

        JalnerelApplication.getContext().get()?.let {
            SharedPreferenceHelpers.putAuroraCardPosition(it, HomeDAO.lightPanelsForCurrentHome().size - 1)
        }
    }

    /**
     * Plain OK dialogs used by onNextButtonPressed and by the WAC validation callbacks.
     */
    private fun showError5Ghz() {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(R.string.error5Ghz)
        builder.setPositiveButton(R.string.ok, null)
        builder.show()
    }

    private fun showErrorForbiddenCharacters() {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(R.string.forbiddenCharacters)
        builder.setPositiveButton(R.string.ok, null)
        builder.show()
    }

    private fun showErrorAmpersand() {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(R.string.errorAmpersand)
        builder.setPositiveButton(R.string.ok, null)
        builder.show()
    }

    private fun showErrorExceedLength() {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(R.string.errorExceedLength)
        builder.setPositiveButton(R.string.ok, null)
        builder.show()
    }

    private fun showErrorExceedLength2_2() {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(R.string.errorExceedLength2_2)
        builder.setPositiveButton(R.string.ok, null)
        builder.show()
    }

    /**
     * Runs on the timeout thread when no setup screen was opened within Constants.AWAC_TIMEOUT
     * after config completed. It stops WAC on that thread, then marks the failed step and shows OK
     * on the main thread. Precondition: wacRequest is set, as the !! throws otherwise.
     */
    private fun auroraTimedOut() {
        timeoutHandler.removeCallbacks(waitForAuroraTimeoutRunnable)

        wacRequest!!.stopConfig()

        runOnUiThread {
            setErrorMessage(ConfigErrorWAC.TIMEDOUT)
            findViewById<ProgressBar>(R.id.hubConnectionProgressBar).visibility = View.GONE
            findViewById<PillButton>(R.id.okButton).visibility = View.VISIBLE
        }
    }

    /**
     * Switches to the main thread for the view changes. It shows the timeout text and disables the
     * code field only if no other error has already been shown, and then sets the flag itself.
     */
    private fun pairHubTimedOut() {
        timeoutHandler.removeCallbacks(waitForPairHubTimeOutRunnable)
        runOnUiThread {
            if (!hasSetErrorMessage) {
                findViewById<TextView>(R.id.connectionErrorText).visibility = View.VISIBLE
                findViewById<ProgressBar>(R.id.hubConnectionProgressBar).visibility = View.INVISIBLE
                findViewById<TextView>(R.id.connectionErrorText).setText(R.string.couldNotConnectTimeout)
                findViewById<EditText>(R.id.hubCodeField).isEnabled = false
                hasSetErrorMessage = true
            }
        }
    }

    /**
     * In onCreate only wifiListView registers this listener. The quotes make targetSsid comparable
     * with WifiInfo.ssid: an SSID of Home becomes Home in quotes. The other two branches mirror
     * the recycler row click.
     */
    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        if (parent === findViewById<ListView>(R.id.wifiListView) as ListView) {
            targetSsid = "\"" + otherWifiScanResultList[position].SSID + "\""
            targetSecurity = Helpers.getTargetSecurity(otherWifiScanResultList[position])
            wifiListAdaptor.notifyDataSetChanged()
        } else if (position < accessoryScanResults.size) {
            selectedAccessoryScanResult = accessoryScanResults[position]
            showAuroraPairView()
        } else {
            if (selectedSsid == null) {
                selectedSsid = auroraWifiScanResultList[position - accessoryScanResults.size].SSID
            }
            showWifiChooseView()
        }
    }

    /**
     * Prunes by filter, then switches between the searching layout, shown when both lists are
     * empty, and the list layout, shown otherwise. The adapter is notified in every case.
     */
    internal fun auroraDataSetChanged() {
        JalnerelLog.d(TAG, "Data changed: ${accessoryScanResults.size}")
        JalnerelLog.d(TAG, "Wifi data changed: ${auroraWifiScanResultList.size}")

        if (filter != Accessory.TYPE.INCOMPATIBLE_DEVICE) {
            filterLists()
        }

        // Outside the search screens only the adapter is refreshed, so a scan update never pulls
        // the user away from the pairing or Wi-Fi screens.
        if (findViewById<RelativeLayout>(R.id.auroraListLayout).visibility == View.GONE && findViewById<ScrollView>(R.id.auroraSearchingLayout).visibility == View.GONE) {
        }
        else {
            if (accessoryScanResults.size <= 0 && auroraWifiScanResultList.size <= 0) {
                findViewById<ScrollView>(R.id.auroraSearchingLayout).visibility = View.VISIBLE
                findViewById<RelativeLayout>(R.id.auroraListLayout).visibility = View.GONE
                findViewById<TextView>(R.id.troubleshootLabel).visibility = View.GONE
            }
            else {
                findViewById<ScrollView>(R.id.auroraSearchingLayout).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.auroraListLayout).visibility = View.VISIBLE
                findViewById<TextView>(R.id.troubleshootLabel).visibility = View.VISIBLE
            }
        }

        auroraRecyclerAdapter?.notifyDataSetChanged()
    }

    /**
     * Step 2: a secure connection to the device exists. Its label appears but its status stays
     * GONE, so a failure at this point marks step 1.
     */
    override fun didGetKeys() {
        JalnerelLog.d(TAG, "Did get keys!")

        currentAWACStep = STEP_2_SECURE_CONNECTION_MADE

        findViewById<View>(R.id.awacStep2Text).visibility = View.VISIBLE
    }

    /**
     * Step 2 gets a green check and step 3 becomes the pending step with an INVISIBLE status, so
     * an error now marks step 3.
     */
    override fun didSendPassword() {
        JalnerelLog.d(TAG, "Did send password!")

        currentAWACStep = STEP_3_CONFIGURE_CREDENTIALS_COMPLETE

        findViewById<ImageView>(R.id.awacStep2Status).setImageResource(R.drawable.ic_checkmark)
        findViewById<ImageView>(R.id.awacStep2Status).setColorFilter(ContextCompat.getColor(this, R.color.jalnerelGreen), PorterDuff.Mode.SRC_IN)
        findViewById<ImageView>(R.id.awacStep2Status).visibility = View.VISIBLE

        findViewById<ImageView>(R.id.awacStep3Status).visibility = View.INVISIBLE

        findViewById<View>(R.id.awacStep3Text).visibility = View.VISIBLE
    }

    /**
     * Step 4: the device is rejoining the target network. The device id is stored on every call,
     * but only the first call clears the service results, sets completedConfig, updates the
     * breadcrumbs and starts the timeout.
     */
    override fun didCompleteConfig(deviceID: String) {
        JalnerelLog.d(TAG, "Config complete")

        currentAWACStep = STEP_4_WAITING_DEVICE_REJOIN_NETWORK
        pairWithAuroraDeviceID = deviceID

        if (!completedConfig) {

            // Clear existing results
            getService()?.clearAccessoryScanResults()

            completedConfig = true

            findViewById<ImageView>(R.id.awacStep3Status).setImageResource(R.drawable.ic_checkmark)
            findViewById<ImageView>(R.id.awacStep3Status).setColorFilter(ContextCompat.getColor(this, R.color.jalnerelGreen), PorterDuff.Mode.SRC_IN)
            findViewById<ImageView>(R.id.awacStep3Status).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.awacStep4Status).visibility = View.INVISIBLE

            findViewById<View>(R.id.awacStep4Text).visibility = View.VISIBLE

            timeoutHandler.postDelayed(waitForAuroraTimeoutRunnable, Constants.AWAC_TIMEOUT.toLong())
        }
    }

    /**
     * Logs the error and sends an analytics event with its code and message. It then marks the
     * failed step and stops whichever request is known, preferring the activity's own.
     */
    override fun configError(error: ConfigErrorWAC, wacRequest: WACRequest) {
        Log.e(TAG, "WAC Error: ${error.statusCode} ${error.errorMessage}")
        val params = HashMap<String, Any>()
        params["errorCode"] = error.statusCode.toInt()
        params["errorMessage"] = error.errorMessage
        JalnerelApplication.mLoggingInstance.sendParseEvent(params, "DEVICE_PAIRING_WAC", "failed")

        setErrorMessage(error)

        if (this.wacRequest != null) {
            this.wacRequest!!.stopConfig()
        }
        else {
            wacRequest.stopConfig()
        }
    }

    /**
     * This and the three callbacks after it handle validation failures. Each shows its dialog,
     * stops WAC and returns to the credentials screen so a new password can be entered. The !!
     * requires an active request.
     */
    override fun errorForbiddenCharacters() {
        showErrorForbiddenCharacters()
        wacRequest!!.stopConfig()
        showWifiCredentialsView()
    }

    override fun errorAmpersand() {
        showErrorAmpersand()
        wacRequest!!.stopConfig()
        showWifiCredentialsView()
    }

    override fun errorLength(ssid: String, passwordCharLength: Int, passwordByteLength: Int) {
        showErrorExceedLength()
        wacRequest!!.stopConfig()
        showWifiCredentialsView()
    }

    override fun errorLengthAbove2_2(ssid: String, passwordCharLength: Int, passwordByteLength: Int) {

        showErrorExceedLength2_2()

        wacRequest!!.stopConfig()

        showWifiCredentialsView()
    }

    /**
     * Any exception from showing the dialog is logged and swallowed.
     */
    override fun onJoinNetworkAttemptExceeded() {
        val dialog = JoinNetworkLoopDialog()
        try {
            dialog.show(supportFragmentManager, JoinNetworkLoopDialog::class.java.name)
        } catch (ex: Exception) {
            JalnerelLog.e(TAG, "can not show the join network loop dialog " + ex.message)
        }
    }

    /**
     * Shows one error per attempt: hasSetErrorMessage blocks later errors until
     * resetBreadcrumbTrail runs. The red cross goes on the first step still pending.
     */
    private fun setErrorMessage(error: ConfigErrorWAC) {
        if (!hasSetErrorMessage) {
            // Mark the first step that has not completed yet
            var image: ImageView? = findViewById(R.id.awacStep1Status)
            // Worked case: after didSendPassword, step 2 is VISIBLE and step 3 INVISIBLE, so step
            // 3 gets the cross. Before didGetKeys, steps 2 to 4 are GONE, so step 1 gets it.
            if (findViewById<ImageView>(R.id.awacStep2Status).visibility == View.INVISIBLE) {
                image = findViewById(R.id.awacStep2Status)
            } else if (findViewById<ImageView>(R.id.awacStep3Status).visibility == View.INVISIBLE) {
                image = findViewById(R.id.awacStep3Status)
            } else if (findViewById<ImageView>(R.id.awacStep4Status).visibility == View.INVISIBLE) {
                image = findViewById(R.id.awacStep4Status)
            }
            image!!.setImageResource(R.drawable.ic_close_black)
            image.setColorFilter(ContextCompat.getColor(this, R.color.jalnerelBadgeRed), PorterDuff.Mode.SRC_IN)
            image.visibility = View.VISIBLE

            val message: CharSequence

            // A timeout while the phone is on a network other than targetSsid gets a message
            // naming the current network, rendered from HTML. Other timeouts, rejoin errors and
            // all remaining errors each get their own text carrying the status code.
            if (error.statusCode == ConfigErrorWAC.TIMEDOUT.statusCode) {
                val wmInfo = wifiManager.connectionInfo
                if (wmInfo.ssid != targetSsid) {
                    val format = Html.fromHtml(String.format(resources.getString(R.string.errorConnectingWrongNetwork), error.statusCode,
                            wifiManager.connectionInfo.ssid)) as Spanned
                    message = format
                } else {
                    val format = String.format(resources.getString(R.string.errorConnectingToAurora01), error.statusCode)
                    message = format
                }
            } else if (error.statusCode == ConfigErrorWAC.REJOINING_NETWORK.statusCode) {
                val format = String.format(resources.getString(R.string.errorConnectingToAurora04), error.statusCode)
                message = format
            } else {
                val format = String.format(resources.getString(R.string.errorConnectingToAurora), error.statusCode)
                message = format
            }

            findViewById<TextView>(R.id.troubleshootText).text = message
            findViewById<TextView>(R.id.troubleshootText).visibility = View.VISIBLE
            // Re-enables the password field and Next so the user can try again.
            findViewById<EditText>(R.id.awacPasswordInput)?.isEnabled = true
            findViewById<TextView>(R.id.nextButton)?.visibility = View.VISIBLE
            hasSetErrorMessage = true
        }
    }

    /**
     * Returns true except on API 23 builds whose release is not 6.0.1 and that lack write-settings
     * access. In that case it also shows a dialog leading to the system page that grants it.
     */
    private fun checkSettingsPermission(): Boolean {
        var canWriteSettings = true

        // Only checked on Android 6.0 releases other than 6.0.1
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M && Build.VERSION.RELEASE != "6.0.1") {
            canWriteSettings = Settings.System.canWrite(this)
            JalnerelLog.d(TAG, "Can Write Settings: $canWriteSettings")

            if (!canWriteSettings) {
                // Show an alert to direct users to the settings screen to grant permission
                val builder = AlertDialog.Builder(this)
                builder.setMessage("You need to grant access to change the network settings to do this.")
                builder.setTitle("Grant permissions")
                builder.setPositiveButton("OK") { dialog, which ->
                    val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
                    intent.data = Uri.parse("package:" + packageName)
                    startActivity(intent)
                }
                builder.show()
            }
        }
        return canWriteSettings
    }

    /**
     * Removes dashes, so 123-45-678 becomes 12345678, passes the result through
     * Helpers.formatHubCode and asks the service to pair in the current home; PairHubCallback
     * receives the outcome. Each call restarts the 60 s timeout. Without a bound service only the
     * spinner appears.
     */
    private fun pairHub(hubCode: String) {
        if (selectedAccessoryScanResult == null) return

        val service = getService()
        val scanResult = selectedAccessoryScanResult

        JalnerelLog.d(TAG, "Pairing hub " + selectedAccessoryScanResult!!.toString())

        findViewById<ProgressBar>(R.id.hubConnectionProgressBar).visibility = View.VISIBLE
        findViewById<TextView>(R.id.connectionErrorText).visibility = View.INVISIBLE

        val currentHome = HomeDAO.currentHomeCopy()

        val finalhubCode = Helpers.formatHubCode(hubCode.replace("-", ""))

        if (service != null) {

            hasSetErrorMessage = false

            service.pairWithService(currentHome, selectedAccessoryScanResult!!, finalhubCode, deviceType, PairHubCallback(this, scanResult))

            timeoutHandler.removeCallbacks(waitForPairHubTimeOutRunnable)
            timeoutHandler.postDelayed(waitForPairHubTimeOutRunnable, 60000)
        }
    }

    /**
     * Opens DiscoveryActivity for the accessory under the same request code 52, so a RESULT_OK
     * also closes this activity.
     */
    internal fun goToLightsSetup(accessory: Accessory) {
        JalnerelLog.d(TAG, "Add light")

        val discoveryIntent = Intent(this, DiscoveryActivity::class.java)
        discoveryIntent.putExtra("ACCESSORY_UUID_TAG", accessory.uuid)
        startActivityForResult(discoveryIntent, 52)
    }

    /**
     * Steps back one screen based on the visible layout. Leaving the code screen while its spinner
     * shows asks WAC to rejoin the target network. Leaving from any other screen stops WAC,
     * rejoins the target network below API 29 and closes the activity.
     */
    override fun onBackPressed() {

        // HUBCODE callers get RESULT_CANCELED and a finish request; the screen checks below still
        // run.
        if (intent.hasExtra(HUBCODE_INTENT_EXTRA)) {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }

        if (findViewById<RelativeLayout>(R.id.pairingCodeLayout).visibility == View.VISIBLE) {
            if (findViewById<ProgressBar>(R.id.hubConnectionProgressBar).visibility == View.VISIBLE && wacRequest != null) {
                wacRequest!!.joinTargetNetwork()
            }
            hideKeyboard(findViewById<EditText>(R.id.hubCodeField))
            showAuroraRecyclerView()
        } else if (findViewById<RelativeLayout>(R.id.wifiCredentialsLayout).visibility == View.VISIBLE) {
            hideKeyboard(findViewById<EditText>(R.id.awacPasswordInput))
            showWifiChooseView()
        } else if (findViewById<RelativeLayout>(R.id.wifiLayout).visibility == View.VISIBLE) {
            showAuroraRecyclerView()
        } else {
            if (wacRequest != null) {
                wacRequest!!.stopConfig()

                // Only rejoin the target network below Android 10
                if (Build.VERSION.SDK_INT < 29) {
                    wacRequest!!.joinTargetNetwork()
                }
            }
            super.onBackPressed()
        }
    }

    /**
     * Request code 52 covers all three setup screens. On RESULT_OK the accessory uuid is forwarded
     * and this activity finishes as well.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 52 && resultCode == Activity.RESULT_OK) {
            val resultIntent = Intent()
            if (data != null) {
                resultIntent.putExtra("ACCESSORY_UUID_TAG", data.extras?.getString("ACCESSORY_UUID_TAG"))
            }
            setResult(Activity.RESULT_OK, resultIntent)
            finish()
        }
    }

    /**
     * When fine location is granted, registers the receiver, fills the lists from cached scan
     * results and starts the scan timer and the Bluetooth scan. A refusal changes nothing here.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {

            PERMISSION_GET_LOCATION -> {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.isNotEmpty()) {

                    for (i in permissions.indices) {
                        val pString = permissions[i]
                        val result = grantResults[i]

                        if (pString == Manifest.permission.ACCESS_FINE_LOCATION && result == PackageManager.PERMISSION_GRANTED) {

                            registerReceiver(wifiReceiver, IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
                            val wifiResults = wifiManager.scanResults
                            auroraWifiScanResultList.clear()
                            for (result in wifiResults) {

                                val wifiSSID = result.SSID

                                if (wifiSSID != null) {
                                    val accessoryType = Accessory.getAccessoryTypeFromServiceName(wifiSSID)

                                    when (accessoryType) {
                                        Accessory.TYPE.AURORA, Accessory.TYPE.CANVAS, Accessory.TYPE.ELEMENTS, Accessory.TYPE.ULP, Accessory.TYPE.NIGHTLIGHT, Accessory.TYPE.LINES -> addAuroraWifiScanResult(result)
                                        else -> {
                                            if (wifiSSID.isNotEmpty() && !Helpers.is5GHz(result.frequency)) {
                                                otherWifiScanResultList.add(result)
                                            }
                                        }
                                    }
                                }
                            }

                            auroraDataSetChanged()
                            setWifiTimer()
                            startBluetoothScanner()
                        }
                    }
                }
            }

            else -> {
            }
        }// Ignore all other requests.
    }

    /**
     * On API 23 and up, if neither GPS nor network location is enabled, offers to open the
     * location settings. An exception from either provider check counts as disabled.
     */
    private fun checkLocation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val lm = applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            var gps_enabled = false
            var network_enabled = false
            try {
                gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
            } catch (ex: Exception) {
            }

            try {
                network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            } catch (ex: Exception) {
            }

            if (!gps_enabled && !network_enabled) {
                val dialog = AlertDialog.Builder(this)
                dialog.setMessage(applicationContext.getString(R.string.locationRequired))
                dialog.setPositiveButton(applicationContext.getString(R.string.settings)) { paramDialogInterface, paramInt ->
                    val myIntent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                    startActivity(myIntent)
                }
                dialog.setNegativeButton(applicationContext.getString(R.string.cancel), CheckLocationClickListener)
                dialog.show()
            }
        }
    }

    /**
     * Refresh the list of Jalnerel devices in the network by clearing the existing list and searching for new ones
     */
    private fun refreshDeviceList() {

        // The runnable reveals the list again after 5 s whatever the search found. The service
        // results, local results and row states are cleared first, so every device must be
        // rediscovered. The service must be bound.
        refreshAuroraListHandler.postDelayed(refreshAuroraListRunnable, 5000)

        getService()!!.clearAccessoryScanResults()

        accessoryScanResults.clear()

        deviceStatusList = ArrayList<DeviceStatus>()

        val recyclerView = findViewById<RecyclerView>(R.id.auroraRecyclerView)
        recyclerView.visibility = View.INVISIBLE

        val progressBar = findViewById<ProgressBar>(R.id.refreshAuroraListProgressBar)
        progressBar.visibility = View.VISIBLE

        auroraDataSetChanged()

        startServiceSearch()
    }

    /**
     * One animation is shared by all flashing rows: alpha goes from 1 to 0.3 over 500 ms and
     * reverses without end. ClearFlashRunnable is posted for the same layout 2 s later on this
     * thread's looper.
     */
    private fun flashLayout(layout: RelativeLayout) {

        if (animation == null) {
            val alphaAnimation = AlphaAnimation(1f, 0.3f)
            alphaAnimation.duration = 500
            alphaAnimation.interpolator = LinearInterpolator()
            alphaAnimation.repeatCount = Animation.INFINITE
            alphaAnimation.repeatMode = Animation.REVERSE
            animation = alphaAnimation
        }

        layout.setBackgroundColor(resources.getColor(R.color.lightGreen))
        layout.startAnimation(animation)

        Handler().postDelayed(ClearFlashRunnable(layout), 2000)
    }

    /**
     * Runs on the main thread for each scan-results broadcast. It rebuilds both lists from the
     * latest results and redraws both list views.
     */
    private inner class WifiReceiver : BroadcastReceiver() {

        override fun onReceive(c: Context, intent: Intent) {
            when (intent.action) {
                WifiManager.SCAN_RESULTS_AVAILABLE_ACTION -> {
                    val wifiResults = wifiManager.scanResults
                    auroraWifiScanResultList.clear()
                    otherWifiScanResultList.clear()
                    for (result in wifiResults) {
                        val accessoryType = Accessory.getAccessoryTypeFromServiceName(result.SSID)

                        when (accessoryType) {
                            Accessory.TYPE.AURORA, Accessory.TYPE.CANVAS, Accessory.TYPE.ELEMENTS, Accessory.TYPE.ULP, Accessory.TYPE.NIGHTLIGHT, Accessory.TYPE.LINES -> addAuroraWifiScanResult(result)
                            else -> {
                                if (result.SSID.isNotEmpty() && !Helpers.is5GHz(result.frequency)) {
                                    otherWifiScanResultList.add(result)
                                }
                            }
                        }
                    }
                    auroraRecyclerAdapter!!.notifyDataSetChanged()
                    wifiListAdaptor.notifyDataSetChanged()
                    auroraDataSetChanged()
                    JalnerelLog.d(TAG, "Received results: " + auroraWifiScanResultList.size)
                }
            }
        }
    }

    /**
     * Prunes in place, and the index only advances when nothing was removed. Example with filter
     * ULP and services typed ELEMENTS, ULP and HUB: ELEMENTS goes because device types need an
     * exact match, ULP stays and HUB goes. Networks use isFilterEqualToDeviceType instead, so an
     * ELEMENTS network would stay.
     */
    private fun filterLists() {
        // Remove scan results that do not match the filter

        var index = 0
        while (index < accessoryScanResults.size) {

            val type = Accessory.getAccessoryTypeFromServiceName(accessoryScanResults[index].modelName())
            var remove = false

            when (type) {
                Accessory.TYPE.AURORA, Accessory.TYPE.CANVAS, Accessory.TYPE.ELEMENTS, Accessory.TYPE.ULP, Accessory.TYPE.A19, Accessory.TYPE.LIGHT_STRIPS, Accessory.TYPE.LINES,
                Accessory.TYPE.SECRETLABS_LIGHT_STRIPS, Accessory.TYPE.NIGHTLIGHT -> if (filter != type) {
                    accessoryScanResults.removeAt(index)
                    remove = true
                }
                Accessory.TYPE.HUB -> if (!isFilterEqualToDeviceType(filter, type)) {
                    accessoryScanResults.removeAt(index)
                    remove = true
                }
                else -> {}
            }

            if (!remove) {
                index++
            }
        }

        index = 0
        // On removal, index is decremented so the increment below lands on the element that moved
        // into this slot. A null SSID falls back to the BSSID for the type lookup.
        while (index < auroraWifiScanResultList.size) {
            var wifiSSID = ""

            if (auroraWifiScanResultList[index].SSID != null) {
                wifiSSID = auroraWifiScanResultList[index].SSID
            } else {
                wifiSSID = auroraWifiScanResultList[index].BSSID
            }

            if (wifiSSID != null) {
                val type = Accessory.getAccessoryTypeFromServiceName(wifiSSID)

                when (type) {
                    Accessory.TYPE.NIGHTLIGHT, Accessory.TYPE.AURORA, Accessory.TYPE.CANVAS, Accessory.TYPE.ELEMENTS, Accessory.TYPE.ULP, Accessory.TYPE.A19, Accessory.TYPE.LIGHT_STRIPS, Accessory.TYPE.SECRETLABS_LIGHT_STRIPS, Accessory.TYPE.LINES, Accessory.TYPE.HUB -> if (!isFilterEqualToDeviceType(filter, type)) {
                        auroraWifiScanResultList.removeAt(index)
                        index--
                    }
                    else -> {}
                }
                index++
            }
        }
    }

    /**
     * The only way into auroraWifiScanResultList. SSIDs of the listed types are kept only when
     * they match the filter, so with the default INCOMPATIBLE_DEVICE filter none of them is added.
     * With ACCESSORY_IDENTIFIER set, only the exact SSID passes.
     */
    private fun addAuroraWifiScanResult(scanResult: ScanResult) {

        val wifiSSID = scanResult.SSID

        if (wifiSSID.isNotEmpty()) {
            val type = Accessory.getAccessoryTypeFromServiceName(scanResult.SSID)
            when (type) {
                Accessory.TYPE.AURORA, Accessory.TYPE.CANVAS, Accessory.TYPE.ELEMENTS, Accessory.TYPE.ULP, Accessory.TYPE.HUB, Accessory.TYPE.NIGHTLIGHT, Accessory.TYPE.LINES -> {
                    if (!isFilterEqualToDeviceType(filter, type)) {
                        return
                    }
                }
                else -> {}
            }
        }
        if (intent.hasExtra(ACCESSORY_IDENTIFIER)) {
            if (intent.getStringExtra(ACCESSORY_IDENTIFIER) == scanResult.SSID) {
                auroraWifiScanResultList.add(scanResult)
            }
        } else {
            auroraWifiScanResultList.add(scanResult)
        }
    }

    /**
     * Starts the service's Bluetooth scan only for Bluetooth filter types. Requires a bound
     * service.
     */
    private fun startBluetoothScanner() {
        if (Accessory.IsBluetoothAccessoryType(filter)) {
            getService()!!.startScanningForLightTalkAccessories()
        }
    }

    /**
     * Examples: INCOMPATIBLE_DEVICE with AURORA gives false, CANVAS with CANVAS gives true, ULP
     * with ELEMENTS gives true, and ELEMENTS with ULP gives false.
     */
    private fun isFilterEqualToDeviceType(filter: Accessory.TYPE, deviceType: Accessory.TYPE): Boolean {
        if (filter == Accessory.TYPE.INCOMPATIBLE_DEVICE) return false
        if (filter == deviceType) return true

        // The ULP filter also matches ELEMENTS devices
        return filter == Accessory.TYPE.ULP && deviceType == Accessory.TYPE.ELEMENTS
    }

    internal fun identifyAccessory(service: IPScanResult) {
        var deviceStatus: DeviceStatus? = null

        for (status in deviceStatusList) {
            if (status.deviceName == service.serviceName) {
                deviceStatus = status
                break
            }
        }

        if (deviceStatus == null) {
            return
        }

        deviceStatus.deviceState = DeviceState.IDENTIFYING
        auroraRecyclerAdapter?.notifyDataSetChanged()

        val addresses = ArrayList<InetAddress>(2)

        // Identify requests use the shared request queue.
        val mRequestQueue = sharedRequestQueue()

        if (service.inet4Address != null) {
            addresses.add(service.inet4Address!!)
        }

        if (addresses.size > 0) {
            val ip = addresses[0]

            val urlToPair = "http://" + Helpers.getHostString(ip) + ":" + service.port.toString() + "/identify-android"

            // Empty request body
            val req = PairingRequest(urlToPair, ByteArray(0), Response.Listener<ByteArray> {

                JalnerelLog.d("DevicesList", "Got response first try!!!")
                // Success and failure both update the row state and redraw the list. A failure
                // also shows the Wi-Fi toast.
                deviceStatus?.deviceState = DeviceState.IDENTIFIED
                auroraRecyclerAdapter?.notifyDataSetChanged()
            }, Response.ErrorListener { error ->
                JalnerelLog.d(TAG, "Could not identify on first try", error)
                deviceStatus?.deviceState = DeviceState.CANT_IDENTIFY
                auroraRecyclerAdapter?.notifyDataSetChanged()

                Helpers.sendWifiUnavailableToast()
            })

            JalnerelLog.d(TAG, "request is $req")

            mRequestQueue.add(req)
        } else {
            Log.e(TAG, "No addresses found!")
        }
    }

    /**
     * Removals are ignored, so a device that disappears stays listed until the next refresh.
     */
    override fun onScanResultRemoved(accessoryScanResult: AccessoryScanResult?) {}
}
