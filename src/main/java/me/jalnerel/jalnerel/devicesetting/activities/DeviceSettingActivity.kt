/*
 * Shows and edits the settings of one accessory. onCreate loads a copy of the accessory named by
 * the intent's UUID extra, or finishes with RESULT_CANCELED. It then fills the view models and
 * stacks feature fragments into a single linear layout, in a fixed order and only for the features
 * the accessory supports. When the hub service connects, a chain of queued reads runs one after
 * another (touch, brightness sensor, scene animation, retain state, global touch). Each read hands
 * control to the next through a Runnable and puts its parsed result into view models. As delegate
 * and touch listener, the activity turns UI actions into writes through the write controller, most
 * of them skipped until the service is connected.
 */
package me.jalnerel.jalnerel.devicesetting.activities

import android.app.Activity
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.util.Base64
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

import io.realm.Realm

import kotlin.io.use
import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.R as AppR
import me.jalnerel.jalnerel.activities.AuroraSetupActivity
import me.jalnerel.jalnerel.activities.ServiceBoundActivity
import me.jalnerel.jalnerel.customui.BrightnessSensorCalibrationDialog
import me.jalnerel.jalnerel.devicesetting.R
import me.jalnerel.jalnerel.devicesetting.fragments.DeviceSettingAboutFragment
import me.jalnerel.jalnerel.devicesetting.fragments.DeviceSettingBackupFragment
import me.jalnerel.jalnerel.devicesetting.fragments.DeviceSettingBrightnessFragment
import me.jalnerel.jalnerel.devicesetting.fragments.DeviceSettingButtonsFragment
import me.jalnerel.jalnerel.devicesetting.fragments.DeviceSettingColorCalibrationFragment
import me.jalnerel.jalnerel.devicesetting.fragments.DeviceSettingGlobalTouchFragment
import me.jalnerel.jalnerel.devicesetting.fragments.DeviceSettingRemoteControlFragment
import me.jalnerel.jalnerel.devicesetting.fragments.DeviceSettingRetainOnOffStateFragment
import me.jalnerel.jalnerel.devicesetting.fragments.DeviceSettingSceneAnimationFragment
import me.jalnerel.jalnerel.devicesetting.fragments.DeviceSettingTitleFragment
import me.jalnerel.jalnerel.devicesetting.fragments.DeviceSettingTouchFragment
import me.jalnerel.jalnerel.devicesetting.models.RetainStateViewModel
import me.jalnerel.jalnerel.devicesetting.models.TouchConfiguration
import me.jalnerel.jalnerel.devicesetting.models.TouchGestureConfiguration
import me.jalnerel.jalnerel.dialogfragments.DeviceRestoreStatusFragment
import me.jalnerel.jalnerel.dialogfragments.TextInputDialog
import me.jalnerel.jalnerel.homekitclient.crypto.HomekitUtils
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryConnectionManager
import me.jalnerel.jalnerel.homekitclient.networking.HubConnectionService
import me.jalnerel.jalnerel.homekitclient.networking.WriteController
import me.jalnerel.jalnerel.homekitclient.networking.ip.IPConnection
import me.jalnerel.jalnerel.homekitclient.networking.pairing.PairingRequest
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.User
import me.jalnerel.jalnerel.models.dao.AccessoryDAO
import me.jalnerel.jalnerel.models.dao.AccessoryRealmFinder
import me.jalnerel.jalnerel.utilities.ConnectionUtils
import me.jalnerel.jalnerel.viewmodels.device.DeviceSettingsViewModel
import me.jalnerel.jalnerel.viewmodels.pairing.DeviceRestoreViewModel

import org.json.JSONException
import org.json.JSONObject

import java.util.LinkedList
import com.android.volley.Response
import com.android.volley.VolleyError
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.withContext
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryPairRemoveCallback
import me.jalnerel.jalnerel.nanoleafclient.HomeSyncV2
import me.jalnerel.jalnerel.nanoleafclient.JalnerelNetworking
import org.koin.androidx.viewmodel.ViewModelOwner
import me.jalnerel.jalnerel.getViewModel
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import retrofit.Callback
import retrofit.RetrofitError
import retrofit.client.Response as RetrofitResponse

/**
 * Because of the MainScope delegation, every bare launch in this class runs on the main dispatcher
 * and is cancelled by the cancel() call in onDestroy.
 */
class DeviceSettingActivity : ServiceBoundActivity(),
    TouchGestureConfiguration.TouchConfigListener,
    TouchConfiguration.TouchConfigListener,
    DeviceSettingsViewModel.DeviceSettingDelegate,
    CoroutineScope by MainScope() {
    /**
     * Becomes true only after parseBrightnessSensor has read every key of a brightness config.
     * Until then toggleTouch and toggleGlobalTouch return without writing anything.
     */
    private var firstRequestComplete: Boolean = false
    /**
     * Assigned in setUpViewModel through ViewModelProvider(this), so it lives in this activity's
     * view model store.
     */
    internal lateinit var restoreVm: DeviceRestoreViewModel
    /**
     * Receives the enabled flag decoded by requestRetainOnOffState.
     */
    lateinit var mRetainStateViewModel: RetainStateViewModel
    /**
     * Assigned in onCreate before setUpViewModel runs. Reading it before then throws, because it
     * is lateinit; this is why both failure branches in onCreate return right after finish().
     */
    internal lateinit var accessoryCopy: Accessory
    /**
     * Set to true by the service listener's serviceConnected. The init reads and most writes check
     * it and skip their work while it is false.
     */
    private var mServiceConnected = false
    /**
     * Built on first use in showConfigSelectionDialog from the systemActions string array. A
     * position in this list is used as an index into
     * TouchGestureConfiguration.SystemAction.values().
     */
    private var mSysActions : ArrayList<String> ?= null
    /**
     * Built on first use from the touchConfigSettingOptions array. A position in this list is used
     * as an index into TouchGestureConfiguration.Gesture.values().
     */
    private var mGestures : ArrayList<String> ?= null
    /**
     * Non-null only after loadTouchGesturesConfiguration, which runs on a fresh start for
     * accessories that support touch. showConfigSelectionDialog and toggleGlobalTouch dereference
     * it with !!, so both need it to be set.
     */
    internal var mTouchConfigModel: TouchGestureConfiguration? = null
    /**
     * Created only when the accessory supports the touch kill switch. requestGlobalTouchConfig
     * passes its decoded read to this model's readResponse.
     */
    private var mGlobalTouchConfigModel: TouchConfiguration? = null

    // Makes the activity the owner of its view models
    @Suppress("UNCHECKED_CAST")
    class OwnerProvider(private val activity: ComponentActivity) : () -> ViewModelOwner {
        /**
         * Passes the activity as both arguments of ViewModelOwner.from, so the Koin view model is
         * stored in and scoped to this activity.
         */
        override fun invoke(): ViewModelOwner = ViewModelOwner.from(activity, activity)
    }

    /**
     * Acts as the initializer for the lazy deviceSettingsViewModel. It resolves
     * DeviceSettingsViewModel through getViewModel with the qualifier, state, owner and parameters
     * it was built with.
     */
    @Suppress("UNCHECKED_CAST")
    class DeviceSettingsViewModelProvider(
        private val activity: ComponentActivity,
        private val qualifier: Qualifier?,
        private val state: (() -> Bundle)?,
        private val owner: () -> ViewModelOwner,
        private val parameters: ParametersDefinition?
    ) : () -> DeviceSettingsViewModel {
        override fun invoke(): DeviceSettingsViewModel =
            activity.getViewModel(
                qualifier,
                state,
                owner,
                DeviceSettingsViewModel::class,
                parameters
            )
    }

    /**
     * Resolved on first access, which is in setUpViewModel during onCreate.
     * LazyThreadSafetyMode.NONE adds no locking, so the first access has to happen on a single
     * thread.
     */
    val deviceSettingsViewModel : DeviceSettingsViewModel by lazy(
        LazyThreadSafetyMode.NONE,
        DeviceSettingsViewModelProvider(this, null, null, OwnerProvider(this), null)
    )

    /**
     * Change device name
     *
     */
    class ChangeDeviceNameListener(private val activity : DeviceSettingActivity, private val deviceName : String?) : TextInputDialog.OnCompletionListener {
        @OptIn(DelicateCoroutinesApi::class)
        override fun onComplete(text: String) : Boolean {
            var response = true
            // Because of short-circuiting, isNameUnique is called only for a non-empty trimmed
            // name.
            if (text.trim { it <= ' ' }.isNotEmpty() && AccessoryDAO.isNameUnique(text.trim { it <= ' ' })) {
                // When the copy has no uuid, nothing is renamed but the method still returns true.
                activity.accessoryCopy.uuid?.let { uuid -> run{
                    activity.accessoryCopy.let { it.name = text.trim { c -> c <= ' ' } }
                    // The !! cannot fail here, since the name was assigned a non-null value on the
                    // line before.
                    activity.deviceSettingsViewModel.deviceName.value = activity.accessoryCopy.name!!
                    activity.title = activity.accessoryCopy.name
                    // The work runs in GlobalScope, so it is not cancelled along with the
                    // activity. withContext(Dispatchers.Main) puts both the rename and the auto
                    // sync on the main thread.
                    GlobalScope.launch {
                        withContext(Dispatchers.Main) {
                            AccessoryDAO.renameAndSave(uuid, text.trim { it <= ' ' })
                            HomeSyncV2.getInstance(activity).tryToAutoSync(true)
                        }
                    }
                }}
            } else if (text.trim { it <= ' ' }.isEmpty()) {
                Helpers.sendCustomToast(AppR.string.nameIsEmptyMessage)
                response = false
            } else {
                Helpers.sendCustomToast(AppR.string.anotherObjectByThatNameExists)
                response = false
            }
            return response
        }

        // Cancelling the dialog leaves the name and the title unchanged.
        override fun onCancel() {}
    }

    /**
     * Delete Device (from HomeKit)
     *
     */
    class DeleteDeviceCallback : AccessoryPairRemoveCallback {
        override fun onPairRemoved() {
            JalnerelLog.e(DEBUG_TAG, "Success!")
        }

        override fun onPairRemoveFailure(ex: Exception) {
            JalnerelLog.e(DEBUG_TAG, "Error Deleting Device" )
        }
    }

    /**
     * Locate Device
     *
     */
    object LocateDeviceResponseListener : Response.Listener<ByteArray> {
        override fun onResponse(response: ByteArray) {
            JalnerelLog.d("DevicesList", "Got response!!!")
        }
    }

    /**
     * Any Volley error from the identify request shows the Wi-Fi-unavailable toast and logs the
     * error message.
     */
    object LocateDeviceErrorListener : Response.ErrorListener {
        override fun onErrorResponse(e: VolleyError)
        {
            Helpers.sendWifiUnavailableToast()
            JalnerelLog.d("DevicesList", "Got error:" + e.message)
        }
    }

    /**
     * DataRequest
     * runs the next request after the previous one
     */
    class DataRequestNextRunnable(private val request: DataRequest, private val prev: Runnable) :
        Runnable {
        override fun run() {
            request.nextRequest(prev)
        }
    }

    /**
     * A Runnable whose run does nothing.
     */
    object EmptyServiceConnectedRunnable : Runnable {
        override fun run() {}
    }

    /**
     * Overload keyed by UUID that deletes one stored accessory through AccessoryDAO. The
     * no-argument deleteDeviceFromMemory calls it from a coroutine for each matching Realm row.
     */
    private suspend fun deleteDeviceFromMemory(accessoryId: String) {
        AccessoryDAO.delete(accessoryId, this, false)
    }

    /**
     * Reads the accessory's NpK characteristic and strips null characters from its string. It then
     * registers the device with the cloud, but only when both the cleaned value and the Jalnerel
     * id are present; otherwise it only logs which one was missing.
     */
    private suspend fun provisionDevice() {
        val npk = readController.readNpK(accessoryCopy)
        if (npk?.stringValue != null) {
            JalnerelLog.d("DeviceSetting", "uncleaned npk read")
            val cleanedNpk = npk.stringValue?.let { Helpers.removeNullCharacters( it ) }
            JalnerelLog.d("DeviceSetting", "cleaned npk : " + if (cleanedNpk != null) "present" else "null")
            val jalnerelId = Accessory.getJalnerelId(accessoryCopy)
            JalnerelLog.e("DeviceSetting", "Start Device Provisioning")
            if (cleanedNpk != null) {
                if (!jalnerelId.isBlank()) {
                    // The callback's failure shows a toast only when a RetrofitError object is
                    // supplied; a null error is ignored.
                    JalnerelNetworking(applicationContext).addDeviceToCloud(cleanedNpk, jalnerelId, object : Callback<Void> {
                        override fun failure(error: RetrofitError?) {
                            if (error != null) {
                                Toast.makeText(this@DeviceSettingActivity,
                                    getString(AppR.string.provisioningFailedMessage, error.message),
                                    Toast.LENGTH_SHORT).show()
                            }
                        }

                        override fun success(v: Void?, response: RetrofitResponse) {
                            if (response.status >= 200) {
                                AccessoryDAO.setAccessoryProvisioned(jalnerelId)
                                // LiveData.setValue must be called on the main thread, so the
                                // provisioned flag is set through runOnUiThread.
                                runOnUiThread(java.lang.Runnable {
                                    deviceSettingsViewModel.isProvisioned.value = true
                                })
                            }
                        }
                    })
                } else {
                    JalnerelLog.e("DeviceSetting", "Serial number is blank")
                }
            } else {
                JalnerelLog.e("DeviceSetting", "NPK is null")
            }
        }
    }


    /* Init Config Requests */
    interface DataRequest {
        fun nextRequest(r: Runnable)
    }
    /**
     * The order here is the order the reads run in after the service connects. Each method either
     * queues a read whose completion and failure listeners both run the continuation, or runs the
     * continuation at once when it is not connected or the feature is missing. An exception caught
     * inside a method's own try block does not run the continuation, so the chain stops at that
     * request.
     */
    private val initRequests: LinkedList<DataRequest> = LinkedList(listOf(
        object : DataRequest{override fun nextRequest(r: Runnable) = requestTouchConfig(r)},
        object : DataRequest{override fun nextRequest(r: Runnable) = requestBrightnessSensor(r)},
        object : DataRequest{override fun nextRequest(r: Runnable) = readSceneChangeAnimation(r)},
        object : DataRequest{override fun nextRequest(r: Runnable) = requestRetainOnOffState(r)},
        object : DataRequest{override fun nextRequest(r: Runnable) = requestGlobalTouchConfig(r)},
    ))

    override fun getBrightness(): Int {
        // The characteristic's value has to be a non-null Long; anything else makes the cast throw
        // instead of returning.
        val brightness = (accessoryCopy.getCharacteristic("43", "8")?.value as Long).toInt()
        return brightness
    }

    /**
     * The service listener is set before the intent is checked, and the fragments are added only
     * on a fresh start. On recreation the FragmentManager restores the fragments that were added
     * before.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setListener(object : ServiceBoundActivity.ServiceConnectionListener {
            override fun serviceConnected(service: HubConnectionService) {
                JalnerelLog.d(TAG, "Service Connected $mServiceConnected")
                mServiceConnected = true

                // This is the last link of the chain; it only logs that every init read has
                // finished.
                var runnable: Runnable = Runnable{
                    JalnerelLog.d(TAG, "Finished Init Queue")
                }

                // Each request is chained so that it hands over to the one after it
                var i = initRequests.size
                // The list is walked backwards so that each wrapper can capture the chain already
                // built after it. With five requests, i runs from 4 down to 0, giving touch →
                // brightness → scene → retain → global touch → log.
                while (--i >= 0) {
                    val request = initRequests[i]
                    // Copying into a val matters. A Kotlin lambda that captured the var runnable
                    // would read its latest value when run, so every link would call itself
                    // instead of the next one. request is copied for the same reason, since i
                    // keeps changing.
                    val next = runnable
                    runnable = Runnable { request.nextRequest(next) }
                }
                // Starts the chain with the touch read, on the thread that delivered
                // serviceConnected.
                runnable.run()
            }

            // Only logs; mServiceConnected is left as it was.
            override fun serviceDisconnected() {
                JalnerelLog.d(TAG, "Disconnected")
            }
        })

        // A missing UUID extra becomes an empty string and is still looked up; a null lookup
        // result ends the activity with RESULT_CANCELED.
        if (intent != null && intent.extras != null) {
            val uuid = intent.getStringExtra("ACCESSORY_UUID_TAG") ?: ""
            val accessory = AccessoryRealmFinder.findAccessoryCopyFromUUID(uuid)
            if (accessory == null) {
                JalnerelLog.e(TAG, "Could not find accessoryCopy! Make sure UUID_EXTRA is set")
                setResult(Activity.RESULT_CANCELED)
                finish()
                // This return keeps setUpViewModel and setUpUI from reading the uninitialized
                // accessoryCopy.
                return
            } else {
                accessoryCopy = accessory
            }
        } else {
            setResult(Activity.RESULT_CANCELED)
            finish()
            return
        }

        setUpViewModel()
        setUpUI()

        // Only a fresh start adds the fragments, so a configuration change does not stack a second
        // set on top of the restored ones.
        if (savedInstanceState == null) {
            loadSystemSettingData()
        }

    }

    private fun setUpUI() {
        setContentView(R.layout.activity_device_setting)
        // The title shows the copy's current name; a rename in ChangeDeviceNameListener sets it
        // again.
        title = accessoryCopy.name
    }

    private fun setUpViewModel() {
        restoreVm = ViewModelProvider(this).get(DeviceRestoreViewModel::class.java)
        mRetainStateViewModel = ViewModelProvider(this).get(RetainStateViewModel::class.java)
        // The serial number comes from the copy's cached characteristic. When that characteristic
        // or its string is missing, the localized "not available" text is used instead.
        val characterstic =
            accessoryCopy.getCharacteristic(
                "3E",
                "30"
            )
        val serialNumber = characterstic?.stringValue ?: getString(AppR.string.notAvailable)
        deviceSettingsViewModel.serialNumber = serialNumber
        // Seeds the cloud value from the cached copy, with 0 when the characteristic is absent.
        // onServiceConnected later replaces it with a value read from the device.
        val cloudCharactersticWithoutIndicator = accessoryCopy.getCharacteristic(
            "A18EB901-CFA1-4D37-A10F-0071CEEEEEBD",
            "A18EB902-CFA1-4D37-A10F-0071CEEEEEBD"
        )
        deviceSettingsViewModel.cloudCharacterstic = cloudCharactersticWithoutIndicator?.longValue ?: 0L
        val isProvisionedLiveData = deviceSettingsViewModel.isProvisioned
        isProvisionedLiveData.value = accessoryCopy.isProvisioned
        // Only ever sets deviceAvailable to true. Otherwise it keeps whatever the view model
        // holds, and loadDeviceBackUp checks it.
        if(accessoryCopy.canBeConnected()) {
            deviceSettingsViewModel.deviceAvailable = true
        }

        // After this assignment the view model can call this activity's DeviceSettingDelegate
        // overrides, such as changeDeviceName and toggleBrightnessSensor.
        deviceSettingsViewModel.mDelegate = this

        // Canvas and ULP accessories watch the calibration step: step 1 starts sensor calibration,
        // step 3 stops it, and any other value, including null, does nothing. The observer follows
        // this activity's lifecycle.
        if (accessoryCopy.isCanvas || accessoryCopy.isULP) {
            val calibrationStep = deviceSettingsViewModel.calibrationStep
            calibrationStep.observe(this, Observer<Int> { step: Int? ->
                when (step){
                    1 -> startCalibrateBrightnessSensor()
                    3 -> stopCalibration()
                }
            })
        }

        // Called last, after the serial number, cloud value, availability and delegate are already
        // set on the view model.
        deviceSettingsViewModel.setAccessory(accessoryCopy)
    }

    /**
     * Starts at 0, which equals BRIGHTNESS_MODE_DECORATIVE. toggleBrightnessSensor and
     * changeMinMaxBrightness fall back to it when the view model's brightnessMode is null.
     */
    private var mode = 0

    /**
     * Created on the first locate that needs HTTP, reused afterwards, and stopped in onDestroy.
     */
    private var mLocateRequestQueue: RequestQueue? = null

    /**
     * Registers for six broadcast actions on every resume. onPause unregisters the same receiver,
     * so each registration is matched by one removal.
     */
    public override fun onResume() {
        super.onResume()
        val intentFilter = IntentFilter()
        intentFilter.addAction("me.jalnerel.jalnerel.ACCESSORY_BRIGHTNESS_SENSOR_PROGRESS_CHANGED")
        intentFilter.addAction("me.jalnerel.jalnerel.ACCESSORY_BRIGHTNESS_SENSOR_STATUS_CHANGED")
        intentFilter.addAction("me.jalnerel.jalnerel.ACCESSORY_RESTORE_PROGRESS_CHANGED")
        intentFilter.addAction("me.jalnerel.jalnerel.ACCESSORY_NEW_TOUCH_CONFIG")
        intentFilter.addAction("me.jalnerel.jalnerel.ACCESSORY_NEW_BRIGHTNESS_CONFIG")
        intentFilter.addAction("me.jalnerel.jalnerel.ACCESSORY_RESTORE_PROGRESS_COMPLETED")
        registerReceiver(updateReceiver, intentFilter)
    }

    /**
     * Built when the activity object is created, so onResume and onPause always have the same
     * receiver instance.
     */
    private val updateReceiver = UpdateReceiver(this)
    /**
     * Besides unregistering the receiver, this clears the read and write queues held by the
     * controllers when the screen leaves the foreground.
     */
    public override fun onPause() {
        super.onPause()
        unregisterReceiver(updateReceiver)
        getWriteController()?.clearQueuedWrites()
        getReadController()?.clearQueuedReads()
    }

    /**
     * This runs alongside the listener-driven init chain and reads the cloud sync characteristic.
     * Both the success and the failure callback copy the cached characteristic from accessoryCopy
     * into the view model, with 0 when it is absent.
     */
    override fun onServiceConnected(componentName: ComponentName?, iBinder: IBinder?) {
        super.onServiceConnected(componentName, iBinder)
        val readController = getReadController()
        if (readController != null) {
            readController.readCloudSync(accessoryCopy, { localCharacteristic ->
                run {
                    val cloudCharactersticWithoutIndicator =
                        accessoryCopy.getCharacteristic(
                            "A18EB901-CFA1-4D37-A10F-0071CEEEEEBD",
                            "A18EB902-CFA1-4D37-A10F-0071CEEEEEBD"
                        )
                    deviceSettingsViewModel.cloudCharacterstic = cloudCharactersticWithoutIndicator?.longValue ?: 0L
                    JalnerelLog.d(TAG, "Got cloud Characterstic ${deviceSettingsViewModel.cloudCharacterstic}")
                    // The backup toggle is set only for a logged-in user and a provisioned
                    // accessory. A value of 0 or 1 turns it off and any other value turns it on,
                    // so the 2 written by setDeviceSync(true) reads back as on.
                    if (User.isUserLoggedIn && accessoryCopy.isProvisioned) {
                        when(deviceSettingsViewModel.cloudCharacterstic){
                            0L -> deviceSettingsViewModel.deviceBackUpToggle.value = false
                            1L -> deviceSettingsViewModel.deviceBackUpToggle.value = false
                            else -> deviceSettingsViewModel.deviceBackUpToggle.value = true
                        }

                    }
                }
            }, {
                val cloudCharactersticWithoutIndicator =
                    accessoryCopy.getCharacteristic(
                        "A18EB901-CFA1-4D37-A10F-0071CEEEEEBD",
                        "A18EB902-CFA1-4D37-A10F-0071CEEEEEBD"
                    )
                deviceSettingsViewModel.cloudCharacterstic = cloudCharactersticWithoutIndicator?.longValue ?: 0L

            })
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.getItemId()) {
            // The toolbar's home arrow behaves like the back button.
            android.R.id.home ->{
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Shows the overlay and the enable-remote popup. Its texts depend on isThreadEnabled: true
     * asks to enable remote and disable Thread, false asks the reverse.
     */
    private fun showEnableRemotePopup() {
        val popupOverlay = findViewById<ConstraintLayout>(R.id.popupOverlay)
        popupOverlay.visibility = View.VISIBLE
        val popup = findViewById<ConstraintLayout>(R.id.enableRemotePopUp)
        popup.visibility = View.VISIBLE

        if (deviceSettingsViewModel.isThreadEnabled.value == true) {
            findViewById<TextView>(R.id.enableRemoteTitle).text = resources.getString(AppR.string.thread_update_enable_remote_disable_thread)
            findViewById<TextView>(R.id.enableRemoteDescription).text = resources.getString(AppR.string.thread_update_enable_remote_disable_thread_description)
        } else {
            findViewById<TextView>(R.id.enableRemoteTitle).text = resources.getString(AppR.string.thread_update_disable_remote_enable_thread)
            findViewById<TextView>(R.id.enableRemoteDescription).text = resources.getString(AppR.string.thread_update_disable_remote_enable_thread_description)
        }

        findViewById<TextView>(R.id.yesButton).setOnClickListener(
            ShowEnableRemoteClickListener(this)
        )

        // Cancel hides the overlay and all three popups through hidePopupOverlay.
        findViewById<TextView>(R.id.cancelButton).setOnClickListener(
            View.OnClickListener {
                hidePopupOverlay()
            }
        )
    }

    /**
     * Opens UpdatingRhythmModePopUp when enabling/disabling Rhythm Mode through
     * the device settings popup
     */
    fun showUpdatingRhythmModePopUp() {
        val popupOverlay = findViewById<ConstraintLayout>(R.id.popupOverlay)
        popupOverlay.visibility = View.VISIBLE
        val updatingRhythmModePopup = findViewById<ConstraintLayout>(R.id.updatingRhythmModePopUp)
        updatingRhythmModePopup.visibility = View.VISIBLE

        // The title says remote mode is being enabled when isThreadEnabled is true, and Thread
        // when it is false.
        if (deviceSettingsViewModel.isThreadEnabled.value == true) {
            findViewById<TextView>(R.id.updatingRhythmModeTitle).text = resources.getString(
                AppR.string.enabling_remote_mode)
        } else {
            findViewById<TextView>(R.id.updatingRhythmModeTitle).text = resources.getString(
                AppR.string.enabling_thread)
        }
    }

    /**
     * Shows the remote-control info popup, with a description that depends on isThreadEnabled.
     */
    fun showRemoteInfoPopup() {
        val popupOverlay = findViewById<ConstraintLayout>(R.id.popupOverlay)
        popupOverlay.visibility = View.VISIBLE
        val popup = findViewById<ConstraintLayout>(R.id.remoteControlInfoPopUp)
        popup.visibility = View.VISIBLE

        if (deviceSettingsViewModel.isThreadEnabled.value == true) {
            findViewById<TextView>(R.id.remoteControlInfoDescription).text = resources.getString(AppR.string.remote_control_popup_revert_description)
        } else {
            findViewById<TextView>(R.id.remoteControlInfoDescription).text = resources.getString(AppR.string.remote_control_popup_description)
        }

        findViewById<TextView>(R.id.okButton).setOnClickListener(
            View.OnClickListener {
                // hidePopupOverlay hides the overlay as well, so it has to run before
                // showEnableRemotePopup shows the overlay again. In the reverse order the second
                // popup would end up hidden.
                hidePopupOverlay()
                showEnableRemotePopup()
            }
        )
    }

    /**
     * Writes the opposite legacy mode: when the copy holds 1 it writes 2, and any other value,
     * such as 2 or 0, writes 1. The value sits in an IntRef so the success callback object reads
     * the same number that was written.
     */
    fun updateRhythmLegacyMode(callback: () -> Unit) {
        val legacyMode = Ref.IntRef().apply {
            this.element = 1
        }

        if (accessoryCopy.rhythmLegacyMode == 1) {
            legacyMode.element = 2
        }

        val writeController = getWriteController()
        writeController.setRhythmLegacyMode(
            accessoryCopy,
            legacyMode.element,
            {
                JalnerelLog.d(TAG, "Completed Write")
                // on the UI thread: the new mode on the copy and the view model, then the callback hides the popups
                UpdateRhythmLegacyModeCallback(this@DeviceSettingActivity, legacyMode, callback).invoke()
            },
            {
                JalnerelLog.d(TAG, "Write Error: $it")
                // On error the callback gets the error first, and only afterwards is the view
                // model's loading state turned off.
                UpdateRhythmLegacyModeErrorCallback(this@DeviceSettingActivity, callback).invoke(it)
                deviceSettingsViewModel.setLoading(false)
            })
    }

    /**
     * Hides the overlay and every popup, whichever one is showing, so every close path can use
     * this one method.
     */
    fun hidePopupOverlay() {
        val popupOverlay = findViewById<ConstraintLayout>(R.id.popupOverlay)
        popupOverlay.visibility = View.GONE
        val remoteControlPopup = findViewById<ConstraintLayout>(R.id.remoteControlInfoPopUp)
        remoteControlPopup.visibility = View.GONE
        val enableRemotePopup = findViewById<ConstraintLayout>(R.id.enableRemotePopUp)
        enableRemotePopup.visibility = View.GONE
        val updatingRhythmModePopup = findViewById<ConstraintLayout>(R.id.updatingRhythmModePopUp)
        updatingRhythmModePopup.visibility = View.GONE
    }

    /**
     * Every card is added in its own transaction into the same linear layout. The FragmentManager
     * runs pending transactions in commit order, so the cards appear in the order of these calls.
     * For a device with every feature except Essentials, the order is: touch title, global touch,
     * gestures, system title, brightness, scene animation, color calibration, remote title, remote
     * control, details title, backup, about, buttons.
     */
    private fun loadSystemSettingData() {
        if (accessoryCopy.supportsTouchFeature()) {
            val touchTitle = resources.getString(AppR.string.deviceTouchControl)
            addTitle(touchTitle)
            if (accessoryCopy.supportsTouchKillSwitch()) {
                // The global touch card is added before the gesture card, so it appears above it.
                loadGlobalTouchConfiguration()
            }

            loadTouchGesturesConfiguration()
        }
        if (!accessoryCopy.isEssentials) {
            val systemTitle = resources.getString(AppR.string.deviceSystemControl)
            addTitle(systemTitle)
        }
        if (accessoryCopy.supportsBrightnessSensorFeature()) {
            loadBrightnessConfiguration()
        }
        if (accessoryCopy.supportsSceneTransitionAndColorCalibration()) {
            loadSceneTransitionConfiguration()
            loadColorCalibrationConfiguration()
        }
        if (accessoryCopy.supportRhythmLegacyMode) {
            val remoteTitle = resources.getString(AppR.string.remoteControl)
            addTitle(remoteTitle)
            loadRemoteControlConfiguration()
        }
        // The retain on/off card is added only for Essentials accessories. requestRetainOnOffState
        // reads the device under the same condition.
        if (accessoryCopy.isEssentials) {
            supportFragmentManager
                .beginTransaction()
                .add(
                    R.id.deviceSettingLinearLayout,
                    DeviceSettingRetainOnOffStateFragment.newInstance()
                )
                .commit()
        }
        val deviceTitle = resources.getString(AppR.string.deviceSystemDetails)
        addTitle(deviceTitle)
        // Even when backup is supported, loadDeviceBackUp also needs deviceAvailable and
        // shouldShowBackup from the view model.
        if (accessoryCopy.supportsBackUp()) {
            loadDeviceBackUp()
        }
        loadAboutCard()
        supportFragmentManager
            .beginTransaction()
            .add(R.id.deviceSettingLinearLayout, DeviceSettingButtonsFragment.newInstance())
            .commit()
    }

    private fun loadGlobalTouchConfiguration() {
        val globalTouchFragement = DeviceSettingGlobalTouchFragment.newInstance()
        // The configuration model wraps the fragment and sends its events to this activity.
        // requestGlobalTouchConfig later feeds it the device's answer.
        mGlobalTouchConfigModel = TouchConfiguration(globalTouchFragement)
        mGlobalTouchConfigModel?.setListener(this)
        supportFragmentManager
            .beginTransaction()
            .add(R.id.deviceSettingLinearLayout, globalTouchFragement)
            .commit()
    }

    private fun loadTouchGesturesConfiguration() {
        val touchFragment = DeviceSettingTouchFragment.newInstance()
        // The gesture model wraps its fragment, and requestTouchConfig passes the decoded
        // configuration to its parseCardViewInfo.
        mTouchConfigModel = TouchGestureConfiguration(touchFragment)
        mTouchConfigModel?.setListener(this)
        supportFragmentManager
            .beginTransaction()
            .add(R.id.deviceSettingLinearLayout, touchFragment)
            .commit()
    }

    private fun loadBrightnessConfiguration() {
        supportFragmentManager
            .beginTransaction()
            .add(R.id.deviceSettingLinearLayout, DeviceSettingBrightnessFragment.newInstance())
            .commit()
    }

    private fun loadSceneTransitionConfiguration() {
        supportFragmentManager
            .beginTransaction()
            .add(
                R.id.deviceSettingLinearLayout,
                DeviceSettingSceneAnimationFragment.newInstance()
            )
            .commit()
    }

    private fun loadColorCalibrationConfiguration() {
        // The UUID is set before the color calibration card is committed, so the view model
        // already holds it when the card is added.
        deviceSettingsViewModel.deviceUuid = accessoryCopy.uuid

        supportFragmentManager
            .beginTransaction()
            .add(
                R.id.deviceSettingLinearLayout,
                DeviceSettingColorCalibrationFragment.newInstance()
            )
            .commit()
    }

    private fun loadRemoteControlConfiguration() {
        supportFragmentManager
            .beginTransaction()
            .add(
                R.id.deviceSettingLinearLayout,
                DeviceSettingRemoteControlFragment.newInstance()
            )
            .commit()
    }

    private fun loadDeviceBackUp() {
        // When either flag is false, no backup card is added.
        if (deviceSettingsViewModel.deviceAvailable && deviceSettingsViewModel.shouldShowBackup) {
            supportFragmentManager
                .beginTransaction()
                .add(
                    R.id.deviceSettingLinearLayout,
                    DeviceSettingBackupFragment.newInstance()
                )
                .commit()
        }
    }

    private fun loadAboutCard() {
        // The first matching flag wins, in the order written. An accessory for which both isCanvas
        // and isLines were true would get the Canvas branch. When no flag matches, the model is
        // "Unspecified".
        val modelName: String = if (accessoryCopy.isAurora) {
            "NL22"
        } else if (accessoryCopy.isCanvas) {
            "NL29"
        } else if (accessoryCopy.isElements) {
            "NL52"
        } else if (accessoryCopy.isULP) {
            "NL42"
        } else if (accessoryCopy.isLightStrip) {
            "NL55"
        } else if (accessoryCopy.isA19) {
            "NL45"
        } else if (accessoryCopy.isLines) {
            "NL59"
        } else if (accessoryCopy.isSecretLabsLightStrip) {
            "NL62"
        } else {
            "Unspecified"
        }
        deviceSettingsViewModel.modelNumber = modelName
        deviceSettingsViewModel.deviceName.value = accessoryCopy.name;
        val defaultNameCharacteristic = accessoryCopy.getCharacteristic("3E", "23");
        // The default-name characteristic and its string value both have to be present; otherwise
        // the !! throws while the about card is being built.
        deviceSettingsViewModel.defaultName = defaultNameCharacteristic!!.stringValue!!

        deviceSettingsViewModel.firmWareNumber = accessoryCopy.getFirmwareVersion()
        // The hardware version is read only for Aurora and Essentials accessories; all others show
        // "0.0.0".
        if (accessoryCopy.isAurora || accessoryCopy.isEssentials) {
            val hardwareVersion = accessoryCopy.getHardwareVersion();
            deviceSettingsViewModel.hardWareNumber = hardwareVersion
        } else {
            deviceSettingsViewModel.hardWareNumber = "0.0.0"
        }
        supportFragmentManager
            .beginTransaction()
            .add(
                R.id.deviceSettingLinearLayout,
                DeviceSettingAboutFragment.newInstance()
            )
            .commit()
    }

    /**
     * Adds a section heading card, placed after every card committed before it.
     */
    private fun addTitle(title: String) {
        supportFragmentManager
            .beginTransaction()
            .add(R.id.deviceSettingLinearLayout, DeviceSettingTitleFragment.newInstance(title))
            .commit()

    }

    /**
     * option and value are looked up by exact text in the two arrays. When value is not found, its
     * index is -1 and the dialog opens with no item preselected. option has to be one of the
     * touchConfigSettingOptions entries, because its index is used directly as a Gesture ordinal.
     */
    override fun showConfigSelectionDialog(option: String?, value: String?) {
        if (mGestures == null) {
            mGestures = ArrayList(resources.getStringArray(AppR.array.touchConfigSettingOptions).toList())
        }
        if (mSysActions == null) {
            mSysActions = ArrayList(resources.getStringArray(AppR.array.systemActions).toList())
        }
        val sysActionIndex = mSysActions!!.indexOf(value)
        val gestureIndex = mGestures!!.indexOf(option)
        val builder = AlertDialog.Builder(this)
        val dialogTitle = resources.getString(AppR.string.optionSelectMessage)
        builder.setTitle(dialogTitle.format(option))
        // No item listener is attached; the list view keeps track of the checked row, and the
        // positive button reads it from there.
        builder.setSingleChoiceItems(AppR.array.systemActions, sysActionIndex, null)
        builder.setPositiveButton(AppR.string.set, DialogInterface.OnClickListener { di, _ ->
            di.dismiss()
            val actionId = (di as AlertDialog).listView.checkedItemPosition
            // When no row is checked, the position is negative and nothing is written.
            if (actionId < 0) return@OnClickListener
            // Positions are mapped to enum constants by index. The order of each string array has
            // to match the order of the declarations in Gesture and SystemAction.
            mTouchConfigModel!!.assignSystemAction(
                TouchGestureConfiguration.Gesture.values()[gestureIndex],
                TouchGestureConfiguration.SystemAction.values()[actionId]
            )
        })
        builder.show()
    }

    fun requestRetainOnOffState(postRead: Runnable?) {
        // Only Essentials accessories are read. In every other case the continuation runs at once,
        // so the chain moves on to global touch.
        if (mServiceConnected && accessoryCopy.isEssentials) {
            try {
                getService().writeController.readRetainOffState(accessoryCopy,
                    {
                        // A null result counts as disabled. Otherwise the last byte decides, so
                        // [0, 1] gives enabled and [1, 0] gives disabled. The chain continues only
                        // from this success callback.
                        mRetainStateViewModel.setEnabled(it != null && it.last() == 1.toByte())
                        postRead?.run()
                    },
                    RequestRetainOnOffStateCallback)
            } catch (e: Exception) {
                JalnerelLog.e(TAG, "Error when making the read retain off state request", e)
            }
        } else {
            postRead?.run()
        }
    }

    /**
     * Writes the JSON command {"command":"requestTouchConfig"} and then reads the answer. The
     * Base64 answer is decoded to a string and passed to the gesture model.
     */
    fun requestTouchConfig(postRead: Runnable?) {
        if (mServiceConnected && accessoryCopy.supportsTouchFeature()) {
            try {
                val touchConfigJSON = JSONObject()
                touchConfigJSON.put("command", "requestTouchConfig")
                val command = touchConfigJSON.toString()
                val listener = object : WriteController.QueuedRead.QueuedReadListener {
                    override fun readCompleted(read: WriteController.QueuedRead) {
                        // When there is no byte array, the elvis operator returns through
                        // readFailed with INVALID_VALUE. That way postRead still runs exactly
                        // once, and no empty value is decoded.
                        val result = String(Base64.decode(read.characteristic?.byteArrayValue ?: return readFailed(read, Constants.FAILURE_REASON.INVALID_VALUE), Base64.DEFAULT))
                        mTouchConfigModel?.parseCardViewInfo(result)
                        postRead?.run()
                    }
                    override fun readFailed(read: WriteController.QueuedRead?, reason: Constants.FAILURE_REASON) {
                        JalnerelLog.e(TAG, "Queued Read Fails (Touch Gesture) $reason")
                        postRead?.run()
                    }
                }
                // getService() is dereferenced here without a null check; mServiceConnected being
                // true is the only guard.
                getService().writeController.queueWriteThenRead(accessoryCopy, command, listener)
            } catch (e: JSONException) {
                JalnerelLog.e(TAG, "Error when making touch gesture configuration request", e)
            }
        } else {
            postRead?.run()
        }
    }

    /**
     * Same pattern as requestTouchConfig, but with the getTouchKillSwitch command, and the decoded
     * answer goes to the global touch model.
     */
    fun requestGlobalTouchConfig(postRead: Runnable?) {
        if (mServiceConnected && accessoryCopy.supportsTouchKillSwitch()) {
            try {
                val touchConfigJSON = JSONObject()
                touchConfigJSON.put("command", "getTouchKillSwitch")
                val command = touchConfigJSON.toString()
                val listener = object : WriteController.QueuedRead.QueuedReadListener {
                    override fun readCompleted(read: WriteController.QueuedRead) {
                        val result = String(Base64.decode(read.characteristic?.byteArrayValue ?: return readFailed(read, Constants.FAILURE_REASON.INVALID_VALUE), Base64.DEFAULT))
                        mGlobalTouchConfigModel?.readResponse(result)
                        postRead?.run()
                    }
                    override fun readFailed(read: WriteController.QueuedRead?, reason: Constants.FAILURE_REASON) {
                        JalnerelLog.e(TAG, "Queued Read Fails (Touch Gesture) $reason")
                        postRead?.run()
                    }
                }
                getService().writeController.queueWriteThenRead(accessoryCopy, command, listener)
            } catch (e: JSONException) {
                JalnerelLog.e(TAG, "Error when making touch gesture configuration request", e)
            }
        } else {
            postRead?.run()
        }
    }

    /**
     * Reads the global touch setting again with no continuation, so no other init read runs after
     * it.
     */
    override fun requestGlobalTouchConfig() {
        requestGlobalTouchConfig(null)
    }

    /**
     * Reads the gesture configuration again with no continuation.
     */
    override fun requestTouchConfig() {
        requestTouchConfig(null)
    }

    /**
     * Writes gesture and system-action lists straight to the device, with no completion callback.
     * Nothing is written while the service is not connected.
     */
    override fun configureTouch(
        gesture: ArrayList<String>,
        systemAction: ArrayList<String>
    ) {
        if (!mServiceConnected) return
        getWriteController()?.writeTouchConfig(accessoryCopy, gesture, systemAction, null)
    }

    /**
     * The analytics event is sent before the connection check, so it is recorded even when the
     * write is skipped.
     */
    override fun toggleRetainOfOff(enabled: Boolean) {
        JalnerelApplication.mLoggingInstance.sendFirebaseEvent("DEVICE_DETAILS", "retain_on_off_toggled")
        if (!mServiceConnected) return
        getWriteController()?.writeRetainOffState(accessoryCopy, enabled, {})
    }

    override fun toggleTouch(enabled: Boolean) {
        JalnerelApplication.mLoggingInstance.sendFirebaseEvent("DEVICE_DETAILS", "touch_gesture_toggled")
        JalnerelApplication.mLoggingInstance.sendFirebaseEvent("TOUCH_GESTURE", if (enabled) "on" else "off")

        // Writes are dropped until the service is connected and a brightness config has been
        // parsed. The analytics events above are sent either way.
        if (!mServiceConnected || !firstRequestComplete) return
        getWriteController()?.writeTouchEnabled(accessoryCopy, enabled, null)

    }

    override fun toggleGlobalTouch(enabled: Boolean) {
        JalnerelApplication.mLoggingInstance.sendFirebaseEvent("DEVICE_DETAILS", "touch_gesture_toggled")
        JalnerelApplication.mLoggingInstance.sendFirebaseEvent("TOUCH_GESTURE", if (enabled) "on" else "off")

        if (!mServiceConnected || !firstRequestComplete) return
        // While global touch is being enabled, the gesture switch is made neither clickable nor
        // enabled, and disabling global touch restores it. This needs mTouchConfigModel to be
        // non-null.
        mTouchConfigModel!!.viewInfo.mSwitch.isClickable = !enabled;
        mTouchConfigModel!!.viewInfo.mSwitch.isEnabled = !enabled;
        getWriteController()?.writeGlobalTouchEnabled(accessoryCopy, enabled, null)

    }

    /**
     * A null name does nothing. Otherwise a rename dialog opens, prefilled with the current name,
     * and ChangeDeviceNameListener checks the result.
     */
    override fun changeDeviceName(deviceName: String?) {
        JalnerelLog.d("DeviceName", "change name on $deviceName")
        if (deviceName != null) {
            val title = getString(AppR.string.rename)
            val callback = ChangeDeviceNameListener(this, deviceName)
            TextInputDialog(title, deviceName, callback)
                .show(supportFragmentManager, TAG)
        }
    }

    override fun deleteDevice() {
        JalnerelLog.d(TAG, "Delete Device")

        AlertDialog.Builder(this)
            .setTitle(AppR.string.confirmDeleteLightPanel)
            .setNegativeButton(AppR.string.cancel, null)
            .setPositiveButton(AppR.string.delete) { _, _ ->
                JalnerelApplication.mLoggingInstance.sendFirebaseEvent(
                    FIREBASE_EVENT_LABEL,
                    "delete device"
                )

                // The unpair request goes over the accessory's current connection and uses the
                // pairing id's bytes. The local delete on the next line runs right away, without
                // waiting for DeleteDeviceCallback. accessoryPairingId has to be non-null here.
                getService().unPairWithConnection(
                    AccessoryConnectionManager.getConnection(
                        accessoryCopy
                    ), accessoryCopy.accessoryPairingId!!.toByteArray(), DeleteDeviceCallback()
                )
                deleteDeviceFromMemory()
            }
            .create()
            .show()
    }

    /**
     * First removes the stored long-term public key for this pairing id. Then it handles every
     * Realm row with the same pairing id: for a logged-in user a DELETE provisioning job is
     * queued, and the row is deleted by UUID in a coroutine. Finally it shows a toast and returns
     * RESULT_OK.
     */
    private fun deleteDeviceFromMemory() {
        HomekitUtils.removeAccessoryLongTermPublicKey(
            accessoryCopy.accessoryPairingId!!.toByteArray(),
            this
        )
        // use closes the Realm instance when the block ends, including after finish() has been
        // called inside it.
        Realm.getDefaultInstance().use {
            val results = it.where(Accessory::class.java)
                .equalTo("accessoryPairingId", accessoryCopy.accessoryPairingId)
                .findAll()

            for (result in results ?: emptyList<Accessory>()) {
                if (User.isUserLoggedIn) {
                    (application as JalnerelApplication).addDeviceProvisioningJobInBackground(
                        result,
                        "DELETE"
                    )
                }
                val deviceUUID: String? = result.uuid
                deviceUUID?.let {
                    // Runs on this activity's MainScope, whose job onDestroy cancels.
                    launch {
                        deleteDeviceFromMemory(it)
                    }
                }
            }
            Toast.makeText(this, AppR.string.deviceDeleted, Toast.LENGTH_LONG).show()
            val returnIntent = Intent()
            // The returned intent carries a fixed data Uri together with RESULT_OK; the caller
            // receives both when the activity finishes.
            returnIntent.data = Uri.parse("Deleted accessory")
            setResult(Activity.RESULT_OK, returnIntent)
            finish()
        }
    }

    override fun locateDevice() {
        JalnerelLog.d(TAG, "identify")
        // Nothing happens without a write controller, not even the HTTP fallback.
        if (getWriteController() == null) {
            return
        }
        val identifyCharacterstic =
            accessoryCopy.getCharacteristic(
                "3E",
                "14"
            )
        if (identifyCharacterstic != null) {
            getWriteController().writeDeviceIdentify(accessoryCopy, null)
        } else {
            JalnerelLog.d("DevicesList adapter", "identify")
            if (ConnectionUtils.isWifiConnected(this)) {
                val connection = AccessoryConnectionManager.getConnection(accessoryCopy)
                if (connection is IPConnection) {
                    val request = PairingRequest(
                        "http://" + Helpers.getHostString(connection.accessoryHost[0]) + ":"
                                + connection.accessoryPort + "/identify-android",
                        ByteArray(0),
                        LocateDeviceResponseListener,
                        LocateDeviceErrorListener
                    )
                    // Creates the Volley queue on first use and keeps it in the field, so later
                    // locates reuse it until onDestroy stops it.
                    val queue = mLocateRequestQueue
                        ?: Volley.newRequestQueue(this@DeviceSettingActivity).also { mLocateRequestQueue = it }
                    queue.add(request)
                } else {
                    Helpers.sendDeviceNotReachableToast()
                }
            } else {
                Helpers.sendDeviceNotReachableToast()
            }
        }
    }

    override fun setupOrientation() {
        JalnerelApplication.mLoggingInstance.sendFirebaseEvent(
            "TOUCH_GESTURE",
            "orientation"
        )
        // Opens the setup activity for this accessory's UUID, restricted to the single orientation
        // step.
        val intent = Intent(this, AuroraSetupActivity::class.java)
        intent.putExtra("ACCESSORY_UUID_TAG", accessoryCopy.uuid)
        intent.putExtra("SINGLE_STEP", "orientation")
        startActivity(intent)
    }

    /**
     * Finds the current mode's row by its label text in the brightnessSensorMode array; when the
     * label is not found, no row is preselected. The chosen row's position becomes the mode
     * number, so row 0 means decorative and row 1 functional.
     */
    override fun changeBrightnessSensorMode(brightnessSensorMode: String?) {
        val modeList = ArrayList(resources.getStringArray(AppR.array.brightnessSensorMode).toList())
        val modeIndex = modeList.indexOf(brightnessSensorMode)

        val builder = AlertDialog.Builder(this)
        builder.setTitle(resources.getString(AppR.string.autoBrightness))
        builder.setSingleChoiceItems(AppR.array.brightnessSensorMode, modeIndex, null)
        builder.setPositiveButton(AppR.string.set, DialogInterface.OnClickListener { dialogInterface, _ ->
            dialogInterface.dismiss()
            val id = (dialogInterface as AlertDialog).listView.checkedItemPosition
            // This field is the fallback mode for later toggles and min/max changes when the view
            // model holds none. It starts at 0 and is set only here. Values read from the device
            // go to the view model, not to this field.
            mode = id
            if (mode == BRIGHTNESS_MODE_DECORATIVE) {
                JalnerelApplication.mLoggingInstance.sendFirebaseEvent("AUTO_BRIGHTNESS", "mode_ambiance")
            } else if (mode == BRIGHTNESS_MODE_FUNCTTIONAL) {
                JalnerelApplication.mLoggingInstance.sendFirebaseEvent("AUTO_BRIGHTNESS", "mode_functional")
            }
            deviceSettingsViewModel.brightnessMode.value = mode
            // Choosing a mode always writes the sensor as enabled, using the view model's current
            // minimum and maximum brightness.
            setBrightnessConfig(true, mode, deviceSettingsViewModel.minBrightness, deviceSettingsViewModel.maxBrightness)
        })
        builder.show()
    }

    /**
     * Sent when the calibration step observer reports step 1; skipped while the service is not
     * connected.
     */
    private fun startCalibrateBrightnessSensor() {
        if (!mServiceConnected) return
        getWriteController()?.writeStartBrightnessCalibration(accessoryCopy)
    }

    /**
     * Sent when the calibration step observer reports step 3; skipped while the service is not
     * connected.
     */
    fun stopCalibration() {
        if (!mServiceConnected) return
        getWriteController()?.writeStopBrightnessCalibration(accessoryCopy)
    }

    override fun toggleBrightnessSensor(switchState: Boolean) {
        JalnerelApplication.mLoggingInstance.sendFirebaseEvent("AUTO_BRIGHTNESS ", if (switchState) "on" else "off")
        // There are three cases. Turning the sensor on while it is uncalibrated asks for
        // confirmation and then opens the calibration dialog, without writing. Turning it off
        // during calibration only opens the calibration dialog. Anything else writes the new
        // switch state.
        if (!deviceSettingsViewModel.isCalibrated && switchState) {
            AlertDialog.Builder(this)
                .setTitle(AppR.string.calibrationNeeded)
                .setMessage(AppR.string.calibrationNeededMessage)
                .setPositiveButton(AppR.string.continueButton,
                    DialogInterface.OnClickListener { _, _ ->
                        showCalibrationDialog()
                    })
                .setNegativeButton(AppR.string.cancel,
                    DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
                .show()
        } else if (deviceSettingsViewModel.isCalibrating && !switchState) {
            showCalibrationDialog()
        } else {
            // The mode comes from the view model, or from the mode field when the view model has
            // none. For example, a null brightnessMode with the field still at 0 writes decorative
            // mode.
            setBrightnessConfig(switchState, deviceSettingsViewModel.brightnessMode.value ?: mode, deviceSettingsViewModel.minBrightness, deviceSettingsViewModel.maxBrightness)
        }
    }

    override fun changeMinMaxBrightness(min: Int, max: Int) {
        // Changing the range also always writes the sensor as enabled, with the current mode held
        // by the view model.
        setBrightnessConfig(true, deviceSettingsViewModel.brightnessMode.value ?: mode, min, max)
    }

    /**
     * Shows a plain dialog with the given title and message and a single OK button that just
     * closes it.
     */
    override fun infoButtonPressed(info: String, message: String) {
        AlertDialog.Builder(this)
            .setTitle(info)
            .setMessage(message)
            .setPositiveButton(getString(AppR.string.ok), null)
            .show()
    }

    override fun showCalibrationDialog() {
        BrightnessSensorCalibrationDialog.newInstance().also {
            // The fixed tag lets the FragmentManager find this dialog by name.
            it.show(supportFragmentManager, CALIBRATION_DIALOG)
        }
    }

    /**
     * Writes requestBrightnessSensorConfig and parses the answer. Both listener paths run
     * postRead. When getWriteController() returns null, nothing is queued and postRead is not run.
     */
    fun requestBrightnessSensor(postRead: Runnable?) {
        if (mServiceConnected && accessoryCopy.supportsBrightnessSensorFeature()) {
            val json = JSONObject()
                .put("command", "requestBrightnessSensorConfig")
            val listener: WriteController.QueuedRead.QueuedReadListener =
                object : WriteController.QueuedRead.QueuedReadListener {
                    override fun readCompleted(read: WriteController.QueuedRead) {
                        // A missing byte array goes to readFailed with INVALID_VALUE, so the chain
                        // still moves on to the scene read.
                        val result = String(Base64.decode(read.characteristic?.byteArrayValue ?: return readFailed(read, Constants.FAILURE_REASON.INVALID_VALUE), Base64.DEFAULT))
                        parseBrightnessSensor(result)
                        postRead?.run()
                    }
                    override fun readFailed(read: WriteController.QueuedRead?, reason: Constants.FAILURE_REASON) {
                        JalnerelLog.e(TAG, "Queued Read Fails (Brightness Sensor):$reason")
                        postRead?.run()
                    }
                }
            val writeController = getWriteController()
            writeController?.queueWriteThenRead(accessoryCopy, json.toString(), listener)
        } else {
            postRead?.run()
        }
    }

    /**
     * Expects
     * {"brightnessSensorConfig":{"enabled","isCalibrated","isCalibrating","brightnessSensorMode","userMinBrightness","userMaxBrightness"}}.
     * A missing key throws JSONException partway through. The fields assigned before that key keep
     * their new values, while firstRequestComplete and the LiveData updates are skipped.
     */
    fun parseBrightnessSensor(response: String) {
        try {
            val json = JSONObject(response)
            val config = json.getJSONObject("brightnessSensorConfig")

            val brightnessSensorEnabled = config.getBoolean("enabled")
            // The enabled flag is stored for the accessory first, before any view model field is
            // touched.
            AccessoryDAO.writeBrightnessSensorEnabled(accessoryCopy.uuid, brightnessSensorEnabled)
            deviceSettingsViewModel.isCalibrated = config.getBoolean("isCalibrated")
            deviceSettingsViewModel.isCalibrating = config.getBoolean("isCalibrating")
            // The mode is read only when the sensor is enabled; otherwise the view model keeps the
            // mode it already had.
            if (brightnessSensorEnabled) {
                deviceSettingsViewModel.brightnessMode.value = config.getInt("brightnessSensorMode")
            }
            deviceSettingsViewModel.minBrightness = config.getInt("userMinBrightness")
            deviceSettingsViewModel.maxBrightness = config.getInt("userMaxBrightness")
            // From here on, toggleTouch and toggleGlobalTouch are allowed to write.
            firstRequestComplete = true
            deviceSettingsViewModel.brightnessToggleState.value = brightnessSensorEnabled
            deviceSettingsViewModel.didFirstCall.value = true
        } catch (e: JSONException) {
            JalnerelLog.e(TAG, "Cannot Parse JSON", e)
        }
    }

    /**
     * Sends the same command as requestBrightnessSensor, but refreshes only the min/max range, the
     * calibration flags and didFirstCall. It does not touch the enabled state, the mode or the
     * init chain.
     */
    fun updateBrightnessSensorInfo() {
        val json =
            JSONObject().put("command", "requestBrightnessSensorConfig")
        val writeController = getWriteController()
        writeController?.queueWriteThenRead(
            accessoryCopy,
            json.toString(),
            object : WriteController.QueuedRead.QueuedReadListener {
                override fun readCompleted(read: WriteController.QueuedRead) {
                    val result = String(
                        Base64.decode(
                            read.characteristic?.byteArrayValue,
                            Base64.DEFAULT
                        )
                    )
                    try {
                        val `object` = JSONObject(result)
                        val config = `object`.getJSONObject("brightnessSensorConfig")
                        deviceSettingsViewModel.minBrightness = config.getInt("userMinBrightness")
                        deviceSettingsViewModel.maxBrightness = config.getInt("userMaxBrightness")
                        deviceSettingsViewModel.isCalibrated = config.getBoolean("isCalibrated")
                        deviceSettingsViewModel.isCalibrating = config.getBoolean("isCalibrating")
                        deviceSettingsViewModel.didFirstCall.value = true
                    } catch (e: JSONException) {
                        JalnerelLog.e(TAG, "Cannot Parse JSON", e)
                    }
                }

                // A failed read is only logged; the view model keeps its previous values.
                override fun readFailed(
                    read: WriteController.QueuedRead?,
                    error_reason: Constants.FAILURE_REASON
                ) {
                    JalnerelLog.e(
                        TAG,
                        "Queued Read Fails (Brightness Sensor):$error_reason"
                    )
                }
            })
    }

    /**
     * The view model and AccessoryDAO are updated only in the write's completion callback, so they
     * hold the new values only after the device has accepted them. For example,
     * changeMinMaxBrightness(10, 80) writes enabled with the current mode, then stores 10 and 80.
     */
    private fun setBrightnessConfig(enabled: Boolean, mode: Int, minBrightness: Int, maxBrightness: Int) {
        if (!mServiceConnected) return
        getWriteController()?.writeBrightnessConfig(accessoryCopy, enabled, mode, minBrightness, maxBrightness, {
            JalnerelLog.e(TAG, "Queued Write Finished, Set Brightness to $minBrightness to $maxBrightness")
            deviceSettingsViewModel.brightnessMode.value = mode
            deviceSettingsViewModel.minBrightness = minBrightness
            deviceSettingsViewModel.maxBrightness = maxBrightness
            AccessoryDAO.setMaxMinBrightness(accessoryCopy.uuid, minBrightness, maxBrightness)
        })
    }

    /**
     * Asks the device whether scene change animation is enabled. didSceneTransitionCall becomes
     * true on every outcome: a parsed answer, a parse error or a failed read. The continuation
     * runs in all three cases.
     */
    private fun readSceneChangeAnimation(r: Runnable?) {
        if (mServiceConnected && accessoryCopy.supportsSceneTransitionAndColorCalibration()) {
            try {
                val commandJson = JSONObject()
                commandJson.put("command", "isSceneChangeAnimationEnabled")
                val command = commandJson.toString()
                val readListener = object : WriteController.QueuedRead.QueuedReadListener {
                    override fun readCompleted(read: WriteController.QueuedRead) {
                        val result = String(Base64.decode(read.characteristic?.byteArrayValue ?: return readFailed(read, Constants.FAILURE_REASON.INVALID_VALUE), Base64.DEFAULT))
                        JalnerelLog.d(TAG, "Reponse $result")
                        try {
                            val jsonObject = JSONObject(result)
                            // When the key is absent, the status is set to null rather than false.
                            if (jsonObject.has("sceneChangeAnimationEnabled")) {
                                // This inner val shadows the outer jsonObject and holds the
                                // Boolean value, not a JSON object.
                                val jsonObject = jsonObject.getBoolean(
                                    "sceneChangeAnimationEnabled")
                                deviceSettingsViewModel.sceneTransitionStatus.value = jsonObject
                            } else {
                                deviceSettingsViewModel.sceneTransitionStatus.value = null
                            }
                            deviceSettingsViewModel.didSceneTransitionCall.value = true
                        } catch (e: JSONException) {
                            deviceSettingsViewModel.didSceneTransitionCall.value = true
                            JalnerelLog.e(TAG, "Cannot Parse JSON", e)
                        }
                        r?.run()
                    }

                    override fun readFailed(
                        read: WriteController.QueuedRead?,
                        error_reason: Constants.FAILURE_REASON
                    ) {
                        deviceSettingsViewModel.didSceneTransitionCall.value = true
                        r?.run()
                    }
                }
                JalnerelLog.e(TAG, "Queued Write $command")
                val writeController = getWriteController()
                writeController?.queueWriteThenRead(accessoryCopy, commandJson.toString(), readListener)

            } catch (e: JSONException) {
                JalnerelLog.e(
                    TAG,
                    "Error when making isSceneChangeAnimationEnabled request",
                    e
                )
            }
        } else {
            r?.run()
        }
    }

    /**
     * Runs in the activity's MainScope. It reloads the accessory from Realm by UUID, so the
     * provisioning job gets the stored record rather than this screen's copy, and queues the job
     * only when that record is found.
     */
    override fun initDeviceProvisioning() {
        launch {
            deviceSettingsViewModel.setLoading(true)
            // The copy's uuid has to be non-null here, because of the !!.
            val updatedAccessory = AccessoryRealmFinder.findAccessoryCopyFromUUID(accessoryCopy.uuid!!)
            JalnerelLog.e(TAG, "Setup with User Account ${updatedAccessory.toString()}")
            if (updatedAccessory != null) {
                (application as JalnerelApplication).addDeviceProvisioningJobInBackground(
                    updatedAccessory,
                    Constants.PROVISIONING_ON_APP_REQUEST
                )
            }
        }
    }

    override fun showBackUpPrompt(date: String) {
        // The prompt appears only when canRestoreFromBackup is true, and it cannot be dismissed
        // except by one of its two buttons.
        if (deviceSettingsViewModel.canRestoreFromBackup.value == true) {
            AlertDialog.Builder(this)
                .setTitle(getString(AppR.string.deviceRestoreFromBackUpTitle))
                .setMessage(getString(AppR.string.deviceRestoreFromSettings).format(date))
                .setPositiveButton(
                    AppR.string.restore
                ) { _, _ ->
                    getWriteController()?.writeCloudRestore(accessoryCopy, true, null)
                    // Restore writes a cloud restore and then opens the restore status dialog.
                    // Cancel writes cloud sync value 1, the same value setDeviceSync writes when
                    // backup is disabled.
                    showBackUpProgress()
                }
                .setNegativeButton(
                    AppR.string.cancel
                ) { _, _ ->
                    getWriteController()?.writeCloudSync(
                        accessoryCopy,
                        1,
                        null
                    )
                }
                .setCancelable(false)
                .create().show()
        }
    }

    /**
     * Returns without doing anything when there is no write controller. The toast is shown only
     * from the write's success callback.
     */
    override fun resetPanelCalibration() {
        if (getWriteController() == null) return
        getWriteController().writeResetCalibration(accessoryCopy, {
            JalnerelLog.d(TAG, "User confirmed calibration reset")
            Toast.makeText(
                this,
                AppR.string.deviceCalibrationReset,
                Toast.LENGTH_SHORT
            ).show()
        }, null)
    }

    private fun showBackUpProgress() {
        DeviceRestoreStatusFragment.newInstance().show(
            supportFragmentManager,
            "DeviceRestoreStatusFragment"
        )
    }

    /**
     * Backup on writes 2 and backup off writes 1. onServiceConnected reads these values back: 1
     * shows the toggle off and 2 shows it on.
     */
    override fun setDeviceSync(backUpEnabled : Boolean) {
        getWriteController()?.writeCloudSync(
            accessoryCopy,
            if(backUpEnabled) 2 else 1,
            SetDeviceSyncCallback(this)
        )
    }

    override fun setDeviceSceneTransition(isEnabled: Boolean) {
        if (!mServiceConnected) return
        // Writes the scene transition flag with no completion callback; the view model's status is
        // not changed here.
        getWriteController()?.writeDeviceTransition(accessoryCopy, isEnabled, null)
    }

    /**
     * DEBUG_TAG and TAG hold the same log tag. The two brightness mode constants are the row
     * positions of the brightnessSensorMode array used by changeBrightnessSensorMode.
     */
    companion object {
        const val DEBUG_TAG = "DeviceSetting"
        const val TAG = "DeviceSetting"
        const val FIREBASE_EVENT_LABEL = "Devices"
        const val BRIGHTNESS_MODE_DECORATIVE = 0
        const val BRIGHTNESS_MODE_FUNCTTIONAL = 1
        private const val CALIBRATION_DIALOG = "CALIBRATION_DIALOG"
    }

    override fun onDestroy() {
        // cancel() ends the MainScope job, along with any coroutine this class launched that is
        // still pending, before the locate queue is stopped and the base class tears down.
        cancel()
        mLocateRequestQueue?.stop()
        super.onDestroy()
    }
}
