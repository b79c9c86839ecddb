/*
 * Hosts the main dashboard screen: a five-page pager switched from a bottom navigation bar, plus
 * the bound hub connection service, toolbar, snackbars and an explore card overlay. onCreate
 * builds the views, the view model and the observers. onStart acts on intent actions and tab
 * extras, and onResume re-syncs, reconnects accessories, registers the update receiver and shows
 * any campaign ad. While resumed, broadcasts and connection callbacks feed getFirmwareCount and
 * updateWarnings, which write the firmware and warning totals into the DashboardViewModel. Pager
 * fragments are held as weak references when they attach and are found again by their delegate
 * position. The view model is assigned in onCreate and must exist before any of the counting
 * methods run.
 */
package me.jalnerel.jalnerel.activities.dashboard

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.util.DisplayMetrics
import android.util.Log
import android.view.ContextMenu
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.TranslateAnimation
import android.widget.RelativeLayout

import androidx.appcompat.app.AlertDialog
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.snackbar.Snackbar

import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar

import kotlin.coroutines.CoroutineContext

import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.activities.ServiceBoundActivity
import me.jalnerel.jalnerel.activities.ThreadSettingActivity
import me.jalnerel.jalnerel.activities.onboarding.LoginActivity
import me.jalnerel.jalnerel.adapters.MainActivityPagerAdapter
import me.jalnerel.jalnerel.customui.ExploreCardView
import me.jalnerel.jalnerel.customui.TutorialView
import me.jalnerel.jalnerel.dialogfragments.CampaignAdFragment
import me.jalnerel.jalnerel.fragments.ServiceBoundFragment
import me.jalnerel.jalnerel.fragments.dashboard.DashboardFragment
import me.jalnerel.jalnerel.homekitclient.auroraNetworking.WACRequest
import me.jalnerel.jalnerel.homekitclient.networking.HubConnectionService
import me.jalnerel.jalnerel.listeners.MainActivityDelegate
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Animation
import me.jalnerel.jalnerel.models.ExploreItem
import me.jalnerel.jalnerel.models.User
import me.jalnerel.jalnerel.models.dao.AccessoryRealmFinder
import me.jalnerel.jalnerel.models.dao.HomeDAO
import me.jalnerel.jalnerel.models.dao.RemoteDAO
import me.jalnerel.jalnerel.nanoleafclient.HomeSyncV2
import me.jalnerel.jalnerel.nanoleafclient.JalnerelNetworking
import me.jalnerel.jalnerel.nanoleafclient.requestmodels.GetGeoLocationRequest
import me.jalnerel.jalnerel.utilities.ConnectionUtils
import me.jalnerel.jalnerel.utilities.ProvisioningHelpers
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers
import me.jalnerel.jalnerel.utilities.dashboard.DeviceRearrangeActivity
import me.jalnerel.jalnerel.utilities.dashboard.DeviceSetting
import me.jalnerel.jalnerel.utilities.dashboard.ShopHelper
import me.jalnerel.jalnerel.utilities.intentTo
import me.jalnerel.jalnerel.viewmodels.GeoLocationViewModel
import me.jalnerel.jalnerel.viewmodels.dashboard.DashboardViewModel

import org.koin.android.ext.android.getKoin
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

import retrofit.Callback
import retrofit.RetrofitError
import retrofit.client.Response

/**
 * Activity that acts as the listener for the navigation bar, the tutorial view, the dashboard
 * fragment, fragment messaging and the explore cards. It is also its own coroutine scope, so every
 * bare launch below runs in mainScope.
 */
class MainActivity : ServiceBoundActivity(), BottomNavigationView.OnNavigationItemSelectedListener,
    TutorialView.TutorialViewListener, DashboardFragment.DashboardFragmentListener, ServiceBoundFragment.MessagingListener,
    ExploreCardView.ExploreHowToListener, ExploreCardView.ThreadExploreListener, ExploreCardView.ExploreCardViewContainerListener,
    CoroutineScope {

    /**
     * Reads mainScope only when called, so the later declaration is already set. Because MainScope
     * uses the main dispatcher, each launch here is queued on the main thread rather than run
     * inline, and cancel() in onDestroy drops launches still pending.
     */
    override val coroutineContext: CoroutineContext
        get() = mainScope.coroutineContext
    private val mainScope: CoroutineScope = MainScope()
    /**
     * Both are resolved through Koin on first access, not at construction.
     */
    private val provisioningHelpers: ProvisioningHelpers by inject()
    private val geoLocationViewModel: GeoLocationViewModel by viewModel()

    companion object {
        // Indexed by fragment index 0 to 4. onNavigationItemSelected lowercases the label and
        // appends "_selected", so EXPLORE is sent as "explore_selected".
        private val FIRABASE_BOTTOM_NAV_EVENT_LABELS = arrayOf("DASHBOARD", "DISCOVER", "EXPLORE", "SCHEDULES", "SETTINGS" )

        const val TAG = "MainActivity"
        // Request code that onRequestPermissionsResult matches for the Wi-Fi state permission.
        private const val REQUEST_WIFI_PERMISSIONS = 23

        const val ADD_LIGHTS_RESULT = 9002
        const val SELECT_TAB_KEY = "SELECT_TAB_KEY"

        const val SHOW_MOTION_SENSOR_NOTIFICATION = "SHOW_MOTION_SENSOR_NOTIFICATION"
        private const val BOTTOM_MENU_INDEX = 0
        private const val DISCOVER_MENU_INDEX = 1
        private const val DISCOVER_NOTIFICATION_INDEX = 2
        private const val DISCOVER_MENU_VIEW_COUNT = 2
        private const val DISCOVER_MENU_VIEW_COUNT_WTH_BLIP = 3

        const val FIRST_PAGE = 1

        // These indices must match the page order of MainActivityPagerAdapter and the label array
        // above. onNavigateToPreviousTab clamps a stored tab to the range 0 to 4.
        const val DASHBOARD_FRAG_INDEX = 0
        const val DISCOVER_FRAG_INDEX = 1
        const val EXPLORE_FRAG_INDEX = 2
        const val SCHEDULES_FRAG_INDEX = 3
        const val SETTINGS_FRAG_INDEX = 4
        const val TOTAL_BOTTOM_NAV_BAR_ITEMS = 5
        // Request codes for startActivityForResult. PROFILE_RESULT, ACCOUNT_CHANGED_RESULT,
        // SCENE_UPLOAD_REDIRECT_RESULT and SCENE_EDIT_CREATE_RESULT each have a branch in
        // onActivityResult.
        const val PROFILE_RESULT = 9001
        const val TRIGGER_RESULT = 9000
        const val ACCOUNT_CHANGED_RESULT = 9003
        const val SCENE_UPLOAD_REDIRECT_RESULT = 9004
        const val SCENE_EDIT_CREATE_RESULT = 9005
    }

    enum class TutorialType {
        DASHBOARD,
        COLOR_PICKER,
        PALETTE,
        SCENE_CREATOR
    }

    /**
     * Assigned in setUpViewModel during onCreate. getFirmwareCount, updateWarnings and
     * addDevicesToCloud read it unchecked, so they must not run before onCreate. currentDevice and
     * the dashboard tab branch check isInitialized first.
     */
    internal lateinit var vm: DashboardViewModel

    internal val translateAnimation: TranslateAnimation by lazy {
        TranslateAnimation(0f, 0f, 0f, 0f)
    }

    //region members
    var currentTab = -1
    private var isDisplayingTutorial = false
    internal var firstTimeLayout: RelativeLayout? = null
    /**
     * Passed to each delegate fragment through setScroll on resume, on page selection and when a
     * drag starts.
     */
    private var scrollValue = 0
    private var menu: Menu? = null

    private var tutorialView: TutorialView? = null
    /**
     * Formats days as comparable strings for checkForAppDailyLaunches, where equal strings mean
     * the same calendar day.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd")
    private var mainActivityPagerAdapter: MainActivityPagerAdapter? = null
    /**
     * Filled by onAttachFragment. getFragmentAtPosition drops entries whose fragment has been
     * collected.
     */
    private var fragmentList: MutableList<WeakReference<Fragment>> = ArrayList()

    /**
     * Only when this is true does onCreateContextMenu inflate the device options menu.
     */
    private var contextMenuFromMainActivity = false
    /**
     * One snackbar is created on first use and then reused, with only its text replaced.
     */
    private var snackbar: Snackbar? = null

    private var startedTutorial = false
    private var statusBarOverlay: View? = null
    /**
     * Replaced on every service connection. The old listener is unregistered first so only one is
     * attached.
     */
    private var connectionsListener: HubConnectionService.ConnectionsListener? = null

    /**
     * Registered in onResume and unregistered in onPause. Both reachability and firmware-change
     * actions are delivered, but only the firmware change triggers a recount here.
     */
    private val updateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == "me.jalnerel.jalnerel.REMOTE_FIRMWARE_CHANGE") {
                getFirmwareCount()
            }
        }
    }

    var searchMenuItem: MenuItem? = null
        private set

    /**
     * Handed to getVersion in checkForVersionUpdate and resolved on first access.
     */
    private val versionUpdateCallback by lazy(MainActivityVersionUpdateCallback(this))

    override fun onEffectPressed(animation: Animation?) {

    }

    /**
     * Null until the view model exists, or while it has no current accessory.
     */
    private val currentDevice: Accessory?
        get() = if (::vm.isInitialized) vm.currentAurora.value else null

    /**
     * Replaces the stored intent so the next onStart and onResume act on the new extras and
     * action.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
    }


    //endregion

    //region override methods

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Queued on the main thread, so the window flag is set after onCreate returns.
        launch {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                val window = this@MainActivity.window
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            }
        }
        setUpView()
        setUpMenu()
        setUpViewModel()

        // Asks for CHANGE_WIFI_STATE only when it is not already granted. The answer arrives in
        // onRequestPermissionsResult with REQUEST_WIFI_PERMISSIONS.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CHANGE_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                arrayOf(Manifest.permission.CHANGE_WIFI_STATE), REQUEST_WIFI_PERMISSIONS)
        }

        // The launch-day bookkeeping reads and writes preferences after onCreate returns.
        launch {
            checkForAppDailyLaunches()
        }

        // The version check runs only on devices where Helpers reports Play Services as
        // unavailable.
        if (!Helpers.isPlayServicesAvailable(this)) {
            checkForVersionUpdate()
        }
    }

    override fun onDestroy() {
        // Cancels mainScope, and with it queued launches and the debug-model and version reads
        // posted from getFirmwareCount.
        cancel()
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()

        // Each action switches the screen once. Tab changes are posted to tab_bar so they run
        // after the bar is laid out.
        when (intent?.action) {
            "OPEN_ACTIVITY_MAIN_SHOP" -> onShopPressed()
            "OPEN_ACTIVITY_MAIN_DISCOVER" -> tab_bar.post { tab_bar.selectedItemId = R.id.action_discover }
            "OPEN_ACTIVITY_MAIN_FEATURE" -> tab_bar.post { tab_bar.selectedItemId = R.id.action_explore }
        }

        // Missing extra gives -1. Only DASHBOARD_FRAG_INDEX is acted on, and every other value is
        // ignored.
        val selectedTab = intent?.getIntExtra(SELECT_TAB_KEY, -1)

        selectedTab?.let {
            when (it) {
                DASHBOARD_FRAG_INDEX -> tab_bar.post { tab_bar.selectedItemId = R.id.action_dashboard }
                else -> {}
            }
        }

        // Clears the intent so the same action is not replayed on the next onStart. One with the dashboard campaign ad
        // is left to onResume, which shows the ad and then clears it.
        if (intent?.hasExtra("DASHBOARD_CAMPAIGN_AD") != true) setIntent(null)
    }

    override fun onBackPressed() {
        // Order matters: a running tutorial asks for confirmation first, then an open explore card
        // is closed, and only otherwise does the activity go back.
        if (isDisplayingTutorial) {
            AlertDialog.Builder(this).setTitle(R.string.exitTutorial).setPositiveButton(R.string.exit) { _, _ ->
                tutorialSkipButtonClicked()
            }
                .setNegativeButton(R.string.cancel, null).show()
        } else if (exploreCardView.visibility == View.VISIBLE) {
            exploreCardView.visibility = View.GONE
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        this.menu = menu
        return true
    }

    override fun onServiceConnected(name: ComponentName, binder: IBinder) {
        super.onServiceConnected(name, binder)
        // On the first connection connectionsListener is still null. On reconnects this removes
        // the previous listener before a new one is registered.
        getService().stopListeningForConnections(connectionsListener)
        connectionsListener = MainActivityConnectionsListener(this)
        getService().listenForConnections(connectionsListener!!)

        // Needs the service just bound, so it runs here rather than in onResume.
        reconnectDevices()
    }

    override fun onServiceDisconnected(name: ComponentName) {
        // Stops listening before super runs so the listener is removed while the service is still
        // reachable.
        getService().stopListeningForConnections(connectionsListener)
        super.onServiceDisconnected(name)
    }

    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo?) {
        super.onCreateContextMenu(menu, v, menuInfo)

        // Without this flag the context menu keeps only what super added.
        if (contextMenuFromMainActivity) {
            menu.setHeaderTitle(R.string.deviceOptions)
            menuInflater.inflate(R.menu.menu_device_option, menu)
        }


    }

    override fun onContextItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.device_settings -> {
                // Pending reads and writes are dropped so they do not run against the accessory
                // while its settings screen is open.
                writeController?.clearQueuedWrites()
                readController?.clearQueuedReads()
                val intent: Intent = intentTo(DeviceSetting)

                // The settings screen needs the current accessory's uuid. With no current
                // accessory nothing starts and the item still counts as handled.
                if (currentDevice != null) {
                    intent.putExtra(
                        "ACCESSORY_UUID_TAG",
                        currentDevice?.uuid ?: ""
                    )
                    JalnerelApplication.mLoggingInstance.sendFirebaseEvent("DASHBOARD", "device_settings")
                    this.startActivityForResult(intent, ACCOUNT_CHANGED_RESULT)
                } else {
                    JalnerelLog.d("DeviceSetting", "Current Aurora Null")
                }
                true
            }

            R.id.device_rearrange -> {
                // Rearranging starts without a request code, so no result comes back to
                // onActivityResult.
                this.startActivity(intentTo(DeviceRearrangeActivity))
                true
            }
            else -> super.onContextItemSelected(item)
        }
    }

    override fun onResume() {
        super.onResume()
        Log.w(TAG, "main resume")

        // Runs on every resume, before the reads below.
        HomeSyncV2.getInstance(this).tryToAutoSync(true)

        // WAC_IN_USE is consumed once: when set, unconnected devices are connected, and the flag
        // is reset either way so a later resume does not repeat it.
        if (WACRequest.WAC_IN_USE) {
            getService()?.connectToUnconnectedDevices(null)
        }
        WACRequest.WAC_IN_USE = false

        JalnerelApplication.mLoggingInstance.sendPendingEvents()
        addDevicesToCloud()
        val jalnerelApplication = this.application as JalnerelApplication
        jalnerelApplication.addAccountJobInBackground()

        // Each accessory of the current home gets its own queued read. Skipped when no service is
        // bound.
        if (getService() != null) {
            for (accessory in HomeDAO.accessoriesForCurrentHome()) {
                launch {
                    findAccessoriesOnConnection(accessory.uuid)
                }
            }
        }

        // The receiver is registered from a queued launch. If onPause runs first, unregister
        // fails, and the try/catch in onPause absorbs that.
        launch {
            val intentFilter = IntentFilter()
            intentFilter.addAction("me.jalnerel.jalnerel.ACCESSORY_REACHABILITY_CHANGED")
            intentFilter.addAction("me.jalnerel.jalnerel.REMOTE_FIRMWARE_CHANGE")
            registerReceiver(updateReceiver, intentFilter)
        }

        // Reapplies the saved scroll to the visible page's fragment. Only fragments already
        // attached can be found.
        if (mainActivityPagerAdapter != null) {
            if (getFragmentAtPosition(pager.currentItem) != null) {
                (getFragmentAtPosition(pager.currentItem) as MainActivityDelegate).setScroll(scrollValue)
            }
        }

        // Waits 150 ms so the warning and firmware totals are computed after the resume work above
        // has been queued.
        rootLayout?.postDelayed({
            updateWarnings()
            getFirmwareCount()
        }, 150L)

        val currentIntent = intent
        // The extra is a string list whose first two entries are passed to CampaignAdFragment, so
        // it needs at least two entries. onStart keeps this intent so the ad can be shown here.
        if (currentIntent != null && currentIntent.hasExtra("DASHBOARD_CAMPAIGN_AD")) {
            val assetName = currentIntent.extras!!.getStringArrayList("DASHBOARD_CAMPAIGN_AD")
            val displayMetrics = DisplayMetrics()
            this.windowManager.defaultDisplay.getMetrics(displayMetrics)
            val campaignAdFragment = CampaignAdFragment.newInstance(
                assetName!![0],
                assetName[1],
                displayMetrics.widthPixels,
                displayMetrics.heightPixels
            )
            campaignAdFragment.show(supportFragmentManager, "DASHBOARD_CAMPAIGN_AD")
            // Clears the intent so the ad is shown only once.
            intent = null
        }
    }


    override fun onPause() {
        super.onPause()
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException, a
            // RuntimeException, which is logged here instead of crashing.
            this.unregisterReceiver(updateReceiver)
        } catch (e: RuntimeException) {
            Log.e(TAG, "unregister receiver does not work", e)
        }
    }

    //endregion

    //region public methods

    override fun tutorialDoneButtonClicked(tutorialStep: Int) {

    }

    override fun tutorialSkipButtonClicked() {

    }

    override fun startTutorial(tutorialType: String) {

    }

    override fun checkForOneFillTutorial(): Boolean {
        return false
    }

    override fun onEffectSwiped() {

    }

    fun showSceneDeleteResultSnackbar(message: String) {

    }

    fun showSceneDeletingSnackbar() {

    }

    /**
     * Counts firmware updates across valid accessories whose update characteristic is true, plus
     * remotes with isUpdateAvailable. Example: two valid accessories, one flagged, and one remote
     * with an update give a count of 2. For each valid accessory it also schedules reads whose
     * results arrive later, and a later call (from the broadcast or a connection read) recounts
     * with them.
     */
    internal fun getFirmwareCount() {
        var firmwareCount = 0
        val accessories = vm.accessories.value ?: listOf()
        accessories.forEach {
            if (it.isValid()) {
                //check the Aurora's update available status
                if (it.getCharacteristic("A18E1901-CFA1-4D37-A10F-0071CEEEEEBD", "A18E1904-CFA1-4D37-A10F-0071CEEEEEBD")?.booleanValue == true) {
                    firmwareCount++
                    val debugModelCharacteristic = (it.getCharacteristic(
                        "A18E1901-CFA1-4D37-A10F-0071CEEEEEBD",
                        "A18E1905-CFA1-4D37-A10F-0071CEEEEEBD"
                    ) ?: it.getCharacteristic("A18E1901-CFA1-4D37-A10F-0071CEEEEEBD", "37"))!!
                    // A null, empty or "N/A" model string counts as missing and triggers a fetch.
                    if (debugModelCharacteristic.stringValue == null ||
                        debugModelCharacteristic.stringValue == "" ||
                        debugModelCharacteristic.stringValue == "N/A"
                    ) {
                        // The no-argument Handler binds to the calling thread's looper, here the
                        // main thread. The delay is 400 ms when no readController exists at
                        // posting time, otherwise 0.
                        Handler().postDelayed({
                            launch {
                                if (writeController != null) {
                                    writeController?.getDebugModelNumber(it, debugModelCharacteristic)
                                }
                            }
                        }, if (readController == null) 400.toLong() else 0)
                    }
                }

                // Every valid accessory, flagged or not, gets a version-info request with the same
                // delay rule.
                Handler().postDelayed({
                    launch {
                        if (writeController != null) {
                            writeController?.getVersionInfo(it)
                        }
                    }
                }, if (readController == null) 400.toLong() else 0)
            }
        }

        // Remotes come from a copy, so this loop does not touch live database objects.
        val remotes = RemoteDAO.remotesCopyForCurrentHome()
        remotes.forEach {
            if (it.isUpdateAvailable) {
                firmwareCount++
            }
        }
        JalnerelLog.d(TAG, "Updated firmware count: $firmwareCount")
        // Written to the view model whole, replacing the previous total rather than adding to it.
        vm.firmwareCount.value = firmwareCount
    }

    /**
     * Retries the connection to every valid accessory while Wi-Fi is connected.
     */
    private fun reconnectDevices() {
        // With no bound service nothing is retried. Wi-Fi is checked for each accessory, and
        // accessories without a pairing ID are skipped.
        if (getService() == null) return
        vm.accessories.value?.forEach {
            if (ConnectionUtils.isWifiConnected(this) && it.isValid()) {
                it.accessoryPairingId?.let { pairingId ->
                    getService().retryConnection(pairingId)
                }

            }
        }

    }

    /**
     * Finds the stored accessory by uuid and asks the read controller to read its characteristics.
     * When the read completes, the warning and firmware totals are recomputed. A null uuid, a
     * missing readController or an unknown accessory does nothing.
     */
    internal fun findAccessoriesOnConnection(uuid: String?) {
        if (uuid == null) return
        JalnerelLog.d(TAG, "Opening request")
        readController?.let {
            val accessory = AccessoryRealmFinder.findAccessoryCopyFromUUID(uuid)
            if (accessory != null) {
                it.readCharacteristicsOnConnection(accessory) {
                    updateWarnings()
                    getFirmwareCount()
                }
            }
        }
    }

    /**
     * Scans every weak reference and removes collected ones. If several fragments report the same
     * position, the last one wins. A fragment that is not a MainActivityDelegate ends the scan,
     * and only matches found before it are returned.
     */
    private fun getFragmentAtPosition(position: Int): Fragment? {
        var fragment: Fragment? = null
        try {
            //drop references to fragments that have been collected
            val iterator = fragmentList.iterator()
            while (iterator.hasNext()) {
                val weakFragment = iterator.next()
                if (weakFragment.get() != null) {
                    if ((weakFragment.get() as MainActivityDelegate).position == position) {
                        fragment = weakFragment.get()
                    }
                } else {
                    iterator.remove()
                }
            }
        } catch (e: ClassCastException) {
            Log.e(TAG, "Could not cast fragment to MainActivityDelegate", e)
        }

        return fragment

    }

    /**
     * This is called whenever a fragment is attached
     * And here the reference to the attached fragment is stored in a list
     * To allow future access of this fragment from the list
     */
    override fun onAttachFragment(fragment: Fragment) {
        // Only delegate fragments are recorded, so the cast in getFragmentAtPosition holds for
        // fragments added here.
        if (fragment is MainActivityDelegate) {
            fragmentList.add(WeakReference(fragment))
        }
    }

    /**
     * Sums displayWarnings over valid accessories. Example: 3 warnings on one and 0 on another
     * give 3. When the accessory list is null, the stored count is left as it was.
     */
    internal fun updateWarnings() {
        JalnerelLog.d("Warnings", "update warnings")
        var warningCount = 0
        val accessories = vm.accessories.value ?: return
        accessories.forEach {
            if (it.isValid()) {
                JalnerelLog.d("Warnings", "adding ${it.displayWarnings.count()} from ${it.name} ")
                warningCount += it.displayWarnings.count()
            } else {
                JalnerelLog.d("Warnings", "not valid")
            }
        }
        vm.warningCount.value = warningCount
    }

    /**
     * The first call creates the snackbar with a bottom margin equal to the navigation bar height
     * so it sits above the tabs. Later calls only change the text and show it again, and the
     * duration stays LENGTH_LONG.
     */
    override fun showSnackbarMessage(resId: Int) {
        if (snackbar == null) {
            snackbar = Snackbar.make(coordinatorLayout, resId, Snackbar.LENGTH_LONG)
            val params = snackbar?.view?.layoutParams as CoordinatorLayout.LayoutParams

            params.setMargins(
                0,
                0,
                0,
                resources.getDimension(R.dimen.bottomNavigationViewHeight).toInt()
            )

            snackbar?.view?.layoutParams = params
        } else {
            snackbar?.setText(resId)
        }

        snackbar?.show()
    }

    /**
     * Same as the resource-ID version, for a literal string, and it shares the same snackbar
     * instance.
     */
    override fun showSnackbarMessage(string: String) {
        if (snackbar == null) {
            snackbar = Snackbar.make(coordinatorLayout, string, Snackbar.LENGTH_LONG)
            val params = snackbar?.view?.layoutParams as CoordinatorLayout.LayoutParams

            params.setMargins(
                0,
                0,
                0,
                resources.getDimension(R.dimen.bottomNavigationViewHeight).toInt()
            )

            snackbar?.view?.layoutParams = params
        } else {
            snackbar?.setText(string)
        }

        snackbar?.show()
    }

//region private methods

    private fun initListeners() {
        // Keeps delegate fragments' scroll in step with scrollValue and remembers the selected
        // page for onNavigateToPreviousTab.
        pager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
                if (getFragmentAtPosition(position) != null) {
                    (getFragmentAtPosition(position) as MainActivityDelegate).setScroll(scrollValue)
                }
                // The stored position is read back and clamped to 0 to 4 on the next creation.
                SharedPreferenceHelpers.putPreviousTabKey(this@MainActivity, position)
            }

            override fun onPageScrollStateChanged(state: Int) {
                // At the start of a drag, every attached fragment except the current page gets the
                // saved scroll, so the page coming into view matches.
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    for (i in 0 until mainActivityPagerAdapter!!.count) {
                        if (getFragmentAtPosition(i) != null && pager.currentItem != i) {
                            (getFragmentAtPosition(i) as MainActivityDelegate).setScroll(scrollValue)
                        }
                    }
                }
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
        })
    }

    /**
     * setContentView must come first because the synthetic view properties used below are resolved
     * from that layout. initListeners needs pager.
     */
    private fun setUpView() {
        JalnerelLog.d(TAG, "SETTING UP VIEW!!")
        setContentView(R.layout.activity_main)
        mainActivityPagerAdapter = MainActivityPagerAdapter(supportFragmentManager, applicationContext, this, this)
        // A limit of 4 keeps all five pages alive on either side of any page, so their fragments
        // stay attached and findable through fragmentList.
        pager.offscreenPageLimit = 4
        pager.adapter = mainActivityPagerAdapter
        pager.setPagingEnabled(false)
        setSupportActionBar(toolbar)
        initListeners()
        tab_bar?.setOnNavigationItemSelectedListener(this)
        supportFragmentManager.findFragmentByTag("android:switcher:${R.id.pager}:${pager.currentItem}")
        // A color of 0 is fully transparent, so the action bar shows what is behind it.
        supportActionBar?.setBackgroundDrawable(ColorDrawable(0))

        // overlay covering the status bar, shown while a tutorial is displayed
        launch {
            // Built in a queued launch, so the overlay is added after setUpView returns and is
            // null until then.
            statusBarOverlay = View(this@MainActivity).apply {
                val statusBarHeight = Helpers.getStatusBarHeight(this@MainActivity.applicationContext)
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, statusBarHeight)
                x = 0f
                y = 0f
                elevation = 50f
                setBackgroundColor(resources.getColor(R.color.tutorialOverlay))
                visibility = View.GONE
            }
            rootLayout.addView(statusBarOverlay)
        }

        // Either flag sends the user to the dashboard. Otherwise the previously stored tab is
        // restored. Posting waits until tab_bar is ready.
        val navigateToDashBoard = intent?.extras?.getBoolean("NAVIGATE_TO_DASHBOARD_KEY") ?: false
        val finishedOnboarding = intent?.extras?.getBoolean("FINISHED_ONBOARDING_WITH_AURORA", false) == true
        tab_bar.post { onNavigateToPreviousTab(navigateToDashBoard || finishedOnboarding) }
        cogwheelLayout.requestDisallowInterceptTouchEvent(true)
    }

    /**
     * Sets tab_bar.selectedItemId, which fires onNavigationItemSelected to move the pager. The
     * stored tab is clamped, so 7 becomes 4 (settings) and -1 becomes 0 (dashboard).
     */
    private fun onNavigateToPreviousTab(navigateToDashBoard: Boolean) {
        if (navigateToDashBoard) {
            tab_bar.selectedItemId = R.id.action_dashboard
            return
        }
        val finishedOnboarding = intent?.extras?.getBoolean("FINISHED_ONBOARDING_WITH_AURORA", false) == true
        val previousTab = if (finishedOnboarding) {
            DASHBOARD_FRAG_INDEX
        } else {
            Helpers.clamp(SharedPreferenceHelpers.getPreviousTabKey(this, 0), 0, 4)
        }
        tab_bar.selectedItemId = when (previousTab) {
            DASHBOARD_FRAG_INDEX -> R.id.action_dashboard
            DISCOVER_FRAG_INDEX -> R.id.action_discover
            EXPLORE_FRAG_INDEX -> R.id.action_explore
            SCHEDULES_FRAG_INDEX -> R.id.action_schedules
            else -> R.id.action_settings
        }
    }

    private fun setUpViewModel() {
        // Scoped to this activity, so fragments using the same provider with the activity get this
        // instance.
        vm = ViewModelProvider(this).get(DashboardViewModel::class.java)
        vm.brightnessWarning.observe(this, Observer {
            JalnerelLog.d(TAG, "Brightness Warning Updated :$it")
            if (it == true) {
                showDeviceSettingWarning()
            } else {
                hideDeviceSettingWarning()
            }
        })
        // Each geolocation result is handed to the explore card view. The request below starts the
        // first one.
        geoLocationViewModel.geoLocationLiveData.observe(this, Observer<GetGeoLocationRequest> { getGeoLocationRequest ->
            exploreCardView.geoLocationRequest = getGeoLocationRequest
        })
        geoLocationViewModel.requestGeoLocation()
    }

    private fun setUpMenu() {
        launch {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            }
        }
    }

    private fun onShopPressed() {
        goToShopForProduct(null)
    }

    private fun editButtonPressed() {
        // Opens login for ACCOUNT_CHANGED_RESULT unless Constants.DISABLE_LOGIN is set.
        if (!Constants.DISABLE_LOGIN) {
            Log.w(TAG, "edit button pressed")
            startActivityForResult(Intent(applicationContext, LoginActivity::class.java), ACCOUNT_CHANGED_RESULT)
        }
    }

    /**
     * This function adds the user's devices to the cloud
     */
    private fun addDevicesToCloud() {
        // Only for a logged-in user with at least one accessory. An accessory is queued with "ADD"
        // only if it is completely added and its hardware revision, firmware version, debug model
        // number and serial number are each non-null, non-empty and not "N/A".
        if (User.isUserLoggedIn) {
            if (vm.accessories.value.isNullOrEmpty()) {
                return
            }

            vm.accessories.value?.asSequence()?.filter {
                it.isCompletelyAdded &&
                        it.hardwareRevision != null && it.hardwareRevision != "" && "N/A" != it.hardwareRevision &&
                        it.getFirmwareVersion() != null && it.getFirmwareVersion() != "" && "N/A" != it.getFirmwareVersion() &&
                        it.debugModelNumber != null && it.debugModelNumber != "" && "N/A" != it.debugModelNumber &&
                        it.getSerialNumber() != null && it.getSerialNumber() != "" && "N/A" != it.getSerialNumber()
            }?.forEach {
                (application as JalnerelApplication).addDeviceProvisioningJobInBackground(it, "ADD")
            }
        }
    }

    private fun showDeviceSettingWarning() {
        deviceSettingWarning?.visibility = View.VISIBLE
    }

    private fun hideDeviceSettingWarning() {
        deviceSettingWarning?.visibility = View.INVISIBLE
    }

    private fun createNewTutorial() {

    }

    private fun startColorPickerTutorial() {

    }

    private fun startPaletteCreatorTutorial() {

    }

    private fun startSceneCreatorTutorial() {

    }

    private fun startTutorial(type: TutorialType) {

    }

    private fun stepThroughDashboardTutorial() {

    }

    /**
     * Returning true accepts the selection. While a tutorial shows, false leaves the bar on its
     * old item. With no pager the selection is accepted but nothing else happens.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {

        if (pager == null) {
            return true
        }

        rootLayout.removeView(firstTimeLayout)

        if (isDisplayingTutorial) {
            return false
        }

        var eventName: String? = null

        when (item.itemId) {
            R.id.action_dashboard -> {
                eventName = FIRABASE_BOTTOM_NAV_EVENT_LABELS[0]

                supportActionBar?.setTitle("")
                JalnerelLog.d(TAG, "Set current item to dashboard")
                pager.setCurrentItem(DASHBOARD_FRAG_INDEX, true)
                currentTab = DASHBOARD_FRAG_INDEX
                // The cogwheel is shown when there are accessories and the current index is null
                // or differs from the accessory count. The other tabs hide it.
                if (::vm.isInitialized && vm.getAccessoriesSize() > 0) {
                    val currentAuroraIndex = vm.currentAuroraIndex.value
                    val size = vm.getAccessoriesSize()
                    if (currentAuroraIndex == null || currentAuroraIndex != size) {
                        cogwheelLayout?.visibility = View.VISIBLE
                    }
                }
            }
            R.id.action_discover -> {
                eventName = FIRABASE_BOTTOM_NAV_EVENT_LABELS[1]

                supportActionBar?.setTitle("")

                pager.setCurrentItem(DISCOVER_FRAG_INDEX, true)
                currentTab = DISCOVER_FRAG_INDEX

                // Hidden in a post so it runs after the current layout pass.
                cogwheelLayout?.post {
                    cogwheelLayout.visibility = View.GONE
                }

            }
            R.id.action_explore -> {
                eventName = FIRABASE_BOTTOM_NAV_EVENT_LABELS[2]
                supportActionBar?.setTitle(getString(R.string.explore));
                pager.setCurrentItem(EXPLORE_FRAG_INDEX, true)
                currentTab = EXPLORE_FRAG_INDEX
                // The explore fragment's onResume is called directly, since switching pages does
                // not resume fragments the offscreen limit keeps alive.
                val subsectionFragment = getFragmentAtPosition(EXPLORE_FRAG_INDEX)
                subsectionFragment?.onResume()
                cogwheelLayout?.post {
                    cogwheelLayout.visibility = View.GONE
                }
            }
            R.id.action_schedules -> {
                eventName = FIRABASE_BOTTOM_NAV_EVENT_LABELS[3]
                supportActionBar?.setTitle("")
                pager.setCurrentItem(SCHEDULES_FRAG_INDEX, true)
                currentTab = SCHEDULES_FRAG_INDEX

                cogwheelLayout?.post {
                    cogwheelLayout.visibility = View.GONE
                }
            }
            R.id.action_settings -> {
                eventName = FIRABASE_BOTTOM_NAV_EVENT_LABELS[4]
                supportActionBar?.setTitle("")
                pager.setCurrentItem(SETTINGS_FRAG_INDEX, true)
                currentTab = SETTINGS_FRAG_INDEX
                cogwheelLayout?.post {
                    cogwheelLayout.visibility = View.GONE
                }
            }
        }

        // Only sent when one of the five IDs matched.
        eventName?.let {
            val format = String.format("%s_selected", it.toLowerCase())
            JalnerelApplication.mLoggingInstance.sendFirebaseEvent("TAB", format)
        }

        // Rebuilds the options menu for the newly selected tab.
        supportInvalidateOptionsMenu()

        return true
    }

    /** Switches to the Discover tab. */
    fun goToDiscover() {
        // Setting selectedItemId also fires onNavigationItemSelected, which updates currentTab and
        // the toolbar.
        pager?.setCurrentItem(DISCOVER_FRAG_INDEX)
        tab_bar?.selectedItemId = R.id.action_discover
    }

    override fun goToShopForProduct(product: String?) {
        ShopHelper.goToShopForProduct(this, product)
    }

    override fun enableThread() {
        // Closes the explore card. If a legacy rhythm prompt accessory ID is stored and the
        // accessory exists, it calls setRhythmLegacyMode and re-reads the accessory's
        // characteristics on success.
        exploreCardView.visibility = View.GONE

        val shouldShowLegacyRhythmModePromptAccessoryId = SharedPreferenceHelpers.getShouldShowLegacyRhythmModePromptAccessoryId(this)

        shouldShowLegacyRhythmModePromptAccessoryId?.let {
            val accessory = AccessoryRealmFinder.findAccessoryCopyFromUUID(it)
            accessory?.let {
                writeController.setRhythmLegacyMode(
                    it,
                    2,
                    {
                        Log.d(TAG, "Enable Rhythm to new community mode success!")
                        findAccessoriesOnConnection(accessory.uuid)
                    },
                    {
                        Log.d(TAG, "Enable Rhythm to new community mode failed! Error $it")
                    })
            }
        }
    }

    override fun launchSettings() {
        // Uses ACCOUNT_CHANGED_RESULT, so a RESULT_OK from thread settings re-provisions devices
        // as well.
        val intent = Intent(this, ThreadSettingActivity::class.java)
        this.startActivityForResult(intent, ACCOUNT_CHANGED_RESULT)
    }

    /**
     * Fills the overlay card before making it visible. Back closes it.
     */
    override fun openExploreCardViewWithItems(items: List<ExploreItem>, position: Int, title: String) {
        exploreCardView.setItems(items, position, title)
        exploreCardView.visibility = View.VISIBLE
    }

    /**
     * PROFILE_RESULT returns to the dashboard and marks an added accessory. ACCOUNT_CHANGED_RESULT
     * refreshes provisioned devices and the user. A scene upload redirect opens Discover. A saved
     * scene edit can show the review prompt. Any non-OK result does nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            PROFILE_RESULT -> {
                if (resultCode == Activity.RESULT_OK) {
                    pager.currentItem = DASHBOARD_FRAG_INDEX
                    vm.auroraAdded = true
                    tab_bar.selectedItemId = R.id.action_dashboard
                }
            }
            ACCOUNT_CHANGED_RESULT ->
                if (resultCode == Activity.RESULT_OK) {
                    provisioningHelpers.getProvisionedDevices(this.applicationContext)
                    setupUser()
                    // Needs a bound service, since getService() is called here without a null
                    // check.
                    getService().provisionCurrentEssentialDevices()
                }
            SCENE_UPLOAD_REDIRECT_RESULT -> if (resultCode == Activity.RESULT_OK) {
                pager.currentItem = DISCOVER_FRAG_INDEX
                tab_bar.selectedItemId = R.id.action_discover
            }
            SCENE_EDIT_CREATE_RESULT -> {
                if (resultCode == Activity.RESULT_OK) {
                    Helpers.showReviewPrompt(this, coordinatorLayout)
                }
            }
        }
    }

    /**
     * Only one permission is requested, so grantResults[0] is its result. An empty result array,
     * as when the request is interrupted, is logged as not granted.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            REQUEST_WIFI_PERMISSIONS -> {
                if (grantResults.isNotEmpty()) {
                    for (permission in permissions) {
                        if (permission == Manifest.permission.CHANGE_WIFI_STATE && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            JalnerelLog.d(TAG, "Permission granted, can get wifi states!!!!")
                        }
                    }

                } else {
                    JalnerelLog.d(TAG, "Permission not Granted, cannot get wifi states")
                }
            }
            else -> {
            }
        }
    }

    private fun setupUser() {
        // Copies the current user into the view model so observers see the account change.
        vm.currentUser.value = User.currentUser
    }

//endregion

    /**
     * Requests version information from the Jalnerel API.
     **/
    private fun checkForVersionUpdate() {
        // Fetches JalnerelNetworking from Koin on each call and hands the result to
        // versionUpdateCallback.
        getKoin().get<JalnerelNetworking>().call()
            .getVersion(versionUpdateCallback)
    }

    /**
     * Uses the first recorded fragment reference and casts it to DashboardFragment. Nothing
     * happens when that fragment has been collected.
     */
    fun reloadAnimations(deviceUuid: String) {
        (fragmentList[DASHBOARD_FRAG_INDEX].get() as DashboardFragment?)?.reloadAnimations(deviceUuid)

    }

    /*-------------------Review Prompt---------------------------------*/

    private fun checkForAppDailyLaunches() {
        // Tracks consecutive launch days for the review prompt. It stops if a review was
        // submitted, on the very first launch (which only records today), on a second launch the
        // same day, or once a next prompt date is stored. Otherwise, if the last launch was
        // yesterday and the count was 3, today is stored with 4. After any larger gap, today is
        // stored through the call without a count.
        val noOfConsecutiveDayAppLaunched =
            SharedPreferenceHelpers.getNoOfConsecutiveDayAppLaunched(baseContext)
        if (SharedPreferenceHelpers.getUserHasSubmittedReview(baseContext)) {
            return
        }
        val todaysCal = Calendar.getInstance()
        val todaysDate = dateFormat.format(todaysCal.time)
        val lastAppLaunchDate = SharedPreferenceHelpers.getDayLastAppLaunch(baseContext)
        if (lastAppLaunchDate.isEmpty()) {
            SharedPreferenceHelpers.putAppLaunchNo(baseContext, todaysDate)
            return
        } else if (todaysDate == lastAppLaunchDate) {
            return
        } else {
            val nextDateForPrompt = SharedPreferenceHelpers.getNextDateForPrompt(baseContext)
            if (nextDateForPrompt.isNotEmpty()) {
                return
            }
            // Moves the calendar back one day so the formatted string can be compared with the
            // stored last launch day.
            todaysCal.add(Calendar.DAY_OF_MONTH, -1)
            val yesterdaysDate = dateFormat.format(todaysCal.time)
            if (yesterdaysDate == lastAppLaunchDate) {
                SharedPreferenceHelpers.putAppLaunchNo(
                    baseContext,
                    todaysDate,
                    noOfConsecutiveDayAppLaunched + 1
                )

            } else {
                SharedPreferenceHelpers.putAppLaunchNo(baseContext, todaysDate)
            }

        }
    }
    /*-------------------Review Prompt---------------------------------*/

}
