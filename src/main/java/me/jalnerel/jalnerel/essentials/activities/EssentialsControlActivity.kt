/*
 * Shows and controls one accessory, loaded from Realm by the UUID in the launch intent, with a
 * brightness slider, an on/off switch and a picker area under a three-tab strip that swaps between
 * a color wheel, a circadian timeline and a scene list. onCreate runs setUpViewModel and then
 * setUpUI; setUpUI creates the fragments that the show methods later add by tag. Color state is
 * shared through colorPickerViewModel.currentColor, whose observer writes color or temperature to
 * the device, while didUserUpdateBrightnessSlider, userUpdated and updateHSV keep slider moves and
 * device reads from being written back a second time. Once the hub service connects, onResume
 * starts a chain that reads scenes, then the auto CCT state, then the current HSV values. Turning
 * circadian lighting on first writes time, zone, location and config bytes, and enables auto CCT
 * only when that write succeeds.
 */
package me.jalnerel.jalnerel.essentials.activities

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.IBinder
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.slider.Slider
import com.google.android.material.snackbar.Snackbar
import io.realm.Realm
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.util.Date
import java.util.LinkedList
import java.util.TimeZone
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.sync.Semaphore
import kotlin.jvm.internal.Ref
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.activities.CircadianSettingActivity
import me.jalnerel.jalnerel.activities.ServiceBoundActivity
import me.jalnerel.jalnerel.activities.WarningsActivity
import me.jalnerel.jalnerel.colorpicker.customui.ColorSelectorListView
import me.jalnerel.jalnerel.colorpicker.fragments.ColorPickerFragment
import me.jalnerel.jalnerel.colorpicker.viewmodels.ColorPickerViewModel
import me.jalnerel.jalnerel.customui.CustomSlider
import me.jalnerel.jalnerel.customui.CustomTabStrip
import me.jalnerel.jalnerel.essentials.R
import me.jalnerel.jalnerel.essentials.fragments.CircadianTimelineFragment
import me.jalnerel.jalnerel.essentials.viewmodels.EssentialsControlViewModel
import me.jalnerel.jalnerel.fragments.dashboard.SimpleSceneFragment
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryConnection
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryConnectionManager
import me.jalnerel.jalnerel.homekitclient.networking.HubConnectionService
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.City
import me.jalnerel.jalnerel.models.dao.CircadianDAO
import me.jalnerel.jalnerel.models.dao.SimpleSceneDAO
import me.jalnerel.jalnerel.utilities.dashboard.DeviceSetting
import me.jalnerel.jalnerel.utilities.intentTo
import me.jalnerel.jalnerel.viewmodels.CircadianSettingViewModel
import me.jalnerel.jalnerel.viewmodels.dashboard.AnimationDisplay
import me.jalnerel.jalnerel.viewmodels.dashboard.SimpleSceneSelectorViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel
import me.jalnerel.jalnerel.colorpicker.di.colorPickerModules
import org.koin.core.context.loadKoinModules

/**
 * Loads the color picker Koin modules the first time it is read, and at most once per process
 * however many activities call injectColorPicker.
 */
private val colorPicker by lazy {
    loadKoinModules(colorPickerModules)
}

/**
 * Reading the lazy property is enough to trigger the module load; the value itself is ignored.
 */
internal fun injectColorPicker() {
    colorPicker
}

class EssentialsControlActivity : ServiceBoundActivity(), ColorSelectorListView.ColorSelectorColorChangeListener, CustomTabStrip.CustomTabStripDelegate, CoroutineScope by MainScope(),
    CompoundButton.OnCheckedChangeListener {
    /**
     * Assigned in setUpViewModel, so it must not be touched before onCreate reaches that call.
     */
    lateinit var vm: EssentialsControlViewModel
    private val colorPickerViewModel: ColorPickerViewModel by viewModel()
    /**
     * The three fragments are created once, held here, and added to colorPickerLayout under the
     * companion tags by the show methods, which dereference them with !!.
     */
    private var colorPickerFragment: ColorPickerFragment? = null
    private var circadianTimelineFragment: CircadianTimelineFragment? = null
    private var sceneSelectorFragment: SimpleSceneFragment? = null
    lateinit var simpleSceneVM : SimpleSceneSelectorViewModel

    lateinit var circVM: CircadianSettingViewModel

    /**
     * Tracks the selected tab so observers and read callbacks can call tabSelectedAtIndex again to
     * refresh the visible fragment.
     */
    private var currentTabIndex = 0

    /**
     * Opened in setUpViewModel and closed in onDestroy; the Accessory object read from it is used
     * for the whole life of the screen.
     */
    private var realm: Realm? = null

    companion object {
        /**
         * Request codes tell onActivityResult which screen returned.
         */
        private const val SETTINGS_REQUEST_CODE = 101
        const val CIRCADIAN_SETTINGS_REQUEST_CODE = 102
        /**
         * These indices follow the order of the labels passed to setTabs: basic, scene, favorites.
         */
        const val BASIC_FRAG_INDEX = 0
        const val SCENE_FRAG_INDEX = 1
        const val FAV_FRAG_INDEX = 2
        /**
         * Fragment tags used with findFragmentByTag to see whether a fragment has already been
         * added.
         */
        const val COLOR_WHEEL_FRAGMENT = "ColorWheel"
        const val CIRCADIAN_TIMELINE_FRAGMENT = "Timeline"
        const val SIMPLE_SCENE_FRAGMENT = "SceneSelector"
        const val TAG = "EssentialsControl"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        JalnerelLog.d(TAG, "Launching EssentialControlActivity")
        // Has to run before colorPickerViewModel is first read, because that property resolves its
        // view model through Koin only on first access.
        injectColorPicker()
        setContentView(R.layout.activity_essentials_control)
        // setUpViewModel runs first because setUpUI builds CircadianTimelineFragment and
        // SimpleSceneFragment from vm.accessory.
        setUpViewModel()
        setUpUI()
    }

    private fun setUpViewModel() {
        vm = ViewModelProvider(this).get(EssentialsControlViewModel::class.java)
        circVM = ViewModelProvider(this).get(CircadianSettingViewModel::class.java)
        simpleSceneVM = ViewModelProvider(this).get(SimpleSceneSelectorViewModel::class.java)

        circVM.readDB()

        val id = intent.getStringExtra("ACCESSORY_UUID_TAG")
        realm = Realm.getDefaultInstance()
        val acc = realm!!.where(Accessory::class.java).equalTo("uuid", id).findFirst()

        // With no matching accessory the screen closes itself before any view model is given data.
        if (acc == null) {
            finish()
            return
        }

        vm.init(acc)
        // The color picker view model works on the same Accessory object as vm.
        colorPickerViewModel.accessory.value = vm.accessory


        // If currently playing scene, we set the sceneID if it exists
        try {
            // A value such as "*Dynamic*7" becomes "7"; if the characteristic or its string is
            // missing, the ID falls back to "0".
            val sceneID = vm.accessory.getCharacteristic(
                "A18E6901-CFA1-4D37-A10F-0071CEEEEEBD",
                "A18E6902-CFA1-4D37-A10F-0071CEEEEEBD"
            )?.stringValue?.replace("*Dynamic*", "") ?: "0"

            // Any exception from the lookup or from building the display is caught below, leaving
            // currentScene unset.
            simpleSceneVM.currentScene.value = AnimationDisplay(SimpleSceneDAO.getSimpleSceneCopyFromID(sceneID, vm.accessory.uuid!!))
            JalnerelLog.d(TAG, "Currently playing scene $sceneID")
        }
        catch (e: Exception) {
            JalnerelLog.e(TAG, "Not playing any dynamic animation")
        }

        // Circadian support depends on the firmware version compared with "1.3.24"; this flag
        // decides whether the circadian observer is registered and what the basic tab shows.
        findViewById<ColorSelectorListView>(R.id.colorSelectorListView).circadianSupported =
            Helpers.versionGreaterThanOrEqualTo(vm.accessory.getFirmwareVersion(), "1.3.24")

        JalnerelLog.d(TAG, "Circadian Lighting is ${if(!findViewById<ColorSelectorListView>(R.id.colorSelectorListView).circadianSupported) "not " else ""}supported")

        // Turns scene deletion events into snackbars; the deleting snackbar stays up until the
        // result snackbar replaces it.
        simpleSceneVM.snackbarUpdates.observe(this, Observer {
            when (it) {
                SimpleSceneSelectorViewModel.SnackBarEvent.DELETE_FAILED -> showSceneDeleteResultSnackbar(getString(me.jalnerel.jalnerel.R.string.sceneDeleteFailed))
                SimpleSceneSelectorViewModel.SnackBarEvent.DELETING -> showSceneDeletingSnackbar()
                SimpleSceneSelectorViewModel.SnackBarEvent.DELETED -> showSceneDeleteResultSnackbar(getString(me.jalnerel.jalnerel.R.string.sceneDeleted))
                else -> {}
            }
        })


        // Set brightness bar and on/off button listeners
        vm.brightnessLiveData.observe(this, {
            // The slider takes a Float, so the integer brightness is converted before it is
            // assigned.
            findViewById<CustomSlider>(R.id.brightnessBar).slider.value = it.toFloat()
        })

        vm.onOffLiveData.observe(this, { onOff ->
            findViewById<SwitchCompat>(R.id.deviceSwitch).setOnCheckedChangeListener(null)
            findViewById<SwitchCompat>(R.id.deviceSwitch).isChecked = onOff
            findViewById<SwitchCompat>(R.id.deviceSwitch).setOnCheckedChangeListener(this)
        })

        if(findViewById<ColorSelectorListView>(R.id.colorSelectorListView).circadianSupported) {
            // Each change of the circadian state selects or clears the CCT swatch, switches
            // between timeline and wheel, then reapplies the current tab.
            vm.circadianEnabled.observe(this, { enabled ->
                if(enabled.booleanValue) {
                    simpleSceneVM.currentScene.value = AnimationDisplay(baseContext.getString(me.jalnerel.jalnerel.R.string.circadian_lighting))
                    findViewById<ColorSelectorListView>(R.id.colorSelectorListView).selectedIndex = ColorSelectorListView.INDEX_CCT
                    showCircadianTimeline()
                }
                else {
                    // The selection is cleared only when the CCT swatch is the selected one, so a
                    // swatch the user picked is kept.
                    if(findViewById<ColorSelectorListView>(R.id.colorSelectorListView).selectedIndex == ColorSelectorListView.INDEX_CCT)
                        findViewById<ColorSelectorListView>(R.id.colorSelectorListView).selectedIndex = ColorSelectorListView.INDEX_UNSELECTED
                    showColorPickerWheel()
                }

                tabSelectedAtIndex(currentTabIndex)     // re-select the current tab to refresh the shown fragment
            })
        }
        else if(colorPickerFragment == null) {
            colorPickerFragment = ColorPickerFragment()
            showColorPickerWheel()
        }

        // Update color picker
        var hue = (vm.accessory.getCharacteristic(
            "43",
            "13"
        )?.value as Number).toFloat()
        var sat = (vm.accessory.getCharacteristic(
            "43",
            "2F"
        )?.value as Number).toFloat()
        var briV = (vm.accessory.getCharacteristic(
            "43",
            "8"
        )?.value as Number).toFloat()

        // The min, max and mean temperature are computed before the check below, which relies on
        // the mean.
        colorPickerViewModel.minMaxMeanTemperature.value = colorPickerViewModel.getMinMaxPanelTemperature()

        // When hue, saturation and mean temperature are all 0, saturation is forced to 100; for
        // example hue 0, sat 0, briV 50 gives HSV (0, 1.0, 0.5) rather than gray.
        if (hue == 0f && sat == 0f && colorPickerViewModel.minMaxMeanTemperature.value!!.mean == 0f) {
            sat = 100f
        }
        colorPickerViewModel.shouldShowPaletteLayout = false
        // Saturation and brightness are stored on a 0 to 100 scale and HSVToColor expects 0 to 1;
        // hue 200, sat 50, briV 80 becomes (200, 0.5, 0.8).
        var color = Color.HSVToColor(floatArrayOf(hue, sat / 100, briV / 100))
        findViewById<ColorSelectorListView>(R.id.colorSelectorListView).setInitialColor(color)
        colorPickerViewModel.currentColor.value = color

        // Every new color reaches this observer; it writes to the device unless the change came
        // from the brightness slider, which has already sent its own value.
        colorPickerViewModel.currentColor.observe(this, { color ->
            if (color == null) return@observe
            // The slider listener sets this flag just before changing currentColor; it is cleared
            // here so only that one emission skips the write.
            if (vm.didUserUpdateBrightnessSlider) {
                vm.didUserUpdateBrightnessSlider = false
            } else {
                val hsv = FloatArray(3)
                Color.colorToHSV(color, hsv)

                // Should only set color if in one color fill mode
                when (colorPickerViewModel.accessoryWrite.value) {
                    1 -> {
                        vm.setColor(color, vm.updateHSV)
                        simpleSceneVM.currentScene.value = AnimationDisplay(baseContext.getString(me.jalnerel.jalnerel.R.string.one_color_fill))
                    }
                    2 -> {
                        // Temperature version
                        vm.brightnessLiveData.value = (hsv[2] * 100).toInt()
                        vm.setTemp(colorPickerViewModel.minMaxMeanTemperature.value!!.mean, vm.updateHSV, vm.brightnessLiveData.value!!)
                        simpleSceneVM.currentScene.value = AnimationDisplay(baseContext.getString(me.jalnerel.jalnerel.R.string.temperature))
                    }
                }
            }

            findViewById<ColorSelectorListView>(R.id.colorSelectorListView).currentColor = color
            // readHSVT sets updateHSV to false before pushing a color read from the device, so
            // that emission passes false to setColor or setTemp; it is reset to true here after
            // every emission.
            vm.updateHSV = true

        })

        // Any user color change while circadian lighting is on calls toggleAutoCCT, which in the
        // enabled case writes auto CCT off.
        colorPickerViewModel.updateColorWheel.observe(this, {
            if (colorPickerViewModel.userUpdated) {
                // Turn circadian lighting off when the user changes the color
                if(vm.circadianEnabled.value!!.booleanValue) toggleAutoCCT()
                // Clearing userUpdated means later programmatic updates of updateColorWheel do not
                // toggle circadian lighting again.
                colorPickerViewModel.userUpdated = false
            }
        })

        val sceneValue = vm.accessory.getCharacteristic(
            "A18E6901-CFA1-4D37-A10F-0071CEEEEEBD",
            "A18E6902-CFA1-4D37-A10F-0071CEEEEEBD"
        )?.stringValue
        // A stored scene value starting with "*Dynamic*" opens the scene tab with swatches hidden;
        // otherwise, including when the value is null, the basic tab with the color wheel is
        // shown.
        if (sceneValue?.startsWith("*Dynamic*") == true) {
            if (sceneSelectorFragment == null) {
                sceneSelectorFragment = SimpleSceneFragment.newInstance(vm.accessory, true, false)
            }
            hideSwatches()
            showSceneSelector()
            findViewById<CustomTabStrip>(R.id.tabSwitcher).setCurrentTab(SCENE_FRAG_INDEX, false)
            currentTabIndex = SCENE_FRAG_INDEX
        }
        else {
            if (colorPickerFragment == null) {
                colorPickerFragment = ColorPickerFragment()
            }
            showColorPickerWheel()
            findViewById<CustomTabStrip>(R.id.tabSwitcher).setCurrentTab(BASIC_FRAG_INDEX, false)
            currentTabIndex = BASIC_FRAG_INDEX
        }
    }

    /**
     * Used only as a run-once marker: it is null until onResume has registered the service
     * listener, then Unit.
     */
    private var serviceListener : Unit? = null
    private fun setUpUI() {
        supportActionBar?.hide()
        findViewById<ColorSelectorListView>(R.id.colorSelectorListView).initialize()
        // Only user drags are handled; setting the slider from brightnessLiveData fires this with
        // fromUser false and is ignored.
        findViewById<CustomSlider>(R.id.brightnessBar).slider.addOnChangeListener { slider, value, fromUser ->
            if(fromUser) {
                vm.brightnessSliderValueChanged(value.toInt(), false)
                vm.didUserUpdateBrightnessSlider = true
                // userUpdated is cleared so the updateColorWheel emission below does not turn
                // circadian lighting off because of a brightness change.
                colorPickerViewModel.userUpdated = false
                colorPickerViewModel.currentColor.value?.let {
                    val hsv = FloatArray(3)
                    Color.colorToHSV(it, hsv)
                    // The slider runs 0 to 100 and V runs 0 to 1, so a value of 40 gives V 0.4
                    // while hue and saturation stay the same.
                    hsv[2] = value/100
                    colorPickerViewModel.currentColor.value = Color.HSVToColor(hsv)
                    colorPickerViewModel.updatePicker.value = true
                    colorPickerViewModel.updateColorWheel.value = true
                }
            }
        }
        // Drag updates pass false to brightnessSliderValueChanged and the release passes true with
        // the slider's final value.
        findViewById<CustomSlider>(R.id.brightnessBar).slider.addOnSliderTouchListener(object : Slider.OnSliderTouchListener {
            override fun onStartTrackingTouch(slider: Slider) { }

            override fun onStopTrackingTouch(slider: Slider) {
                vm.brightnessSliderValueChanged(slider.value.toInt(), true)
            }

        })

        // The label order here fixes the meaning of BASIC_FRAG_INDEX, SCENE_FRAG_INDEX and
        // FAV_FRAG_INDEX.
        findViewById<CustomTabStrip>(R.id.tabSwitcher).setTabs(
            intArrayOf(me.jalnerel.jalnerel.R.string.basic, me.jalnerel.jalnerel.R.string.scene, me.jalnerel.jalnerel.R.string.favorites),
            "EssentialsDashboard",
            this,
            true
        )


        // Each fragment is created only if setUpViewModel has not already made it, so the show
        // methods always find an instance.
        if(colorPickerFragment == null) {
            colorPickerFragment = ColorPickerFragment()
        }

        if(circadianTimelineFragment == null) {
            circadianTimelineFragment = CircadianTimelineFragment(vm.accessory)
        }

        if(sceneSelectorFragment == null) {
            sceneSelectorFragment = SimpleSceneFragment.newInstance(vm.accessory, true, false)
        }

        findViewById<ImageView>(R.id.deviceSettingsIconImageView).setOnClickListener { goToDeviceSettings() }
        findViewById<ColorSelectorListView>(R.id.colorSelectorListView).setColorChangeListener(this)
        findViewById<ImageView>(R.id.backButton).setOnClickListener{
            onBackPressed()
        }
    }

    /**
     * The accessory UUID is passed so the settings screen can load the same record; its result
     * arrives in onActivityResult.
     */
    private fun goToDeviceSettings() {
        val settingsIntent = intentTo(DeviceSetting)
        settingsIntent.putExtra("ACCESSORY_UUID_TAG", vm.accessory.uuid)
        startActivityForResult(settingsIntent, SETTINGS_REQUEST_CODE)
    }

    private fun onWarningsPressed() {
        val warningsIntent = Intent(this, WarningsActivity::class.java)
        warningsIntent.putExtra("ACCESSORY_UUID_TAG", vm.accessory.uuid)
        startActivity(warningsIntent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The settings screen reports a deletion through the result data; if data is null,
        // toString gives "null" and the screen stays open.
        if (requestCode == SETTINGS_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            if (data?.data.toString() == "Deleted accessory") {
                finish()
            }
        }
        else if (requestCode == CIRCADIAN_SETTINGS_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // After circadian settings are saved, stored settings are read again and the device
            // color is refreshed.
            circVM.readDB()
            readHSVT(null)
            try {
                circadianTimelineFragment?.initializeView()
            }
            catch (e: Exception) {
                // If the timeline cannot be initialised with the new settings, circadian lighting
                // is toggled instead.
                toggleAutoCCT()
            }
        }
    }

    override fun onServiceConnected(name: ComponentName, binder: IBinder?) {
        super.onServiceConnected(name, binder)
        // The view model can only write to the device while the service is bound; it is handed the
        // controller here and loses it on disconnect and in onDestroy.
        vm.writeController = writeController
    }

    override fun onServiceDisconnected(name: ComponentName) {
        super.onServiceDisconnected(name)
        vm.writeController = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // Queued work for this screen is dropped before the Realm instances are closed.
        service.clearQueues()
        // Another default instance is opened on this thread so any open transaction can be
        // cancelled; use closes it, and the instance from setUpViewModel is closed next.
        Realm.getDefaultInstance().use {
            if (it.isInTransaction) {
                it.cancelTransaction()
            }
        }
        realm?.close()
        vm.writeController = null
    }

    /**
     * One step in the startup read chain; an implementation must run the given Runnable when its
     * work is done so the following step can start.
     */
    interface DataRequest {
        fun nextRequest(r: Runnable)
    }

    /**
     * Steps run in list order: scene list first, then auto CCT state, which in turn reads HSV
     * values before calling its continuation.
     */
    private val initRequests: LinkedList<DataRequest> = LinkedList(listOf(
        object : DataRequest {
            override fun nextRequest(r: Runnable) {
                getAllScenes(r)
            }
        },
        object : DataRequest {
            override fun nextRequest(r: Runnable) {
                readDeviceAutoCCTState(r)
            }
        }
    ))


    override fun onResume() {
        super.onResume()

        // Setup listeners and request initial data for controlled bulb
        if(serviceListener == null) {
            setListener(object : ServiceBoundActivity.ServiceConnectionListener {
                override fun serviceConnected(service: HubConnectionService) {
                    // Initialize chain of read requests, using an empty runnable as a dummy callback
                    val init = Runnable { }
                    var next = init

                    // Pull device scenes and autoCCT state only if connected
                    val connection: AccessoryConnection? = AccessoryConnectionManager.getConnection(vm.accessory)
                    // With no open connection to the accessory nothing is read; serviceConnected
                    // does not retry.
                    if (connection != null && connection.isConnected) {
                        // The chain is built from the last step back: with two requests, next
                        // becomes Runnable { getAllScenes(Runnable { readDeviceAutoCCTState(init)
                        // }) }, so running it starts with the scene read.
                        var i = initRequests.size
                        while (--i >= 0) {
                            val request = initRequests[i]
                            val callback = next
                            next = Runnable { request.nextRequest(callback) }
                        }
                        next.run()
                    }
                }

                override fun serviceDisconnected() {
                    Log.d(TAG, "Disconnected")
                }
            })
            serviceListener = Unit
        }

        // Runs on every resume, so name, room, warnings and characteristics are refreshed after
        // returning from settings or warnings screens.
        updateAccessory()
    }


    /**
     * Does the same as the back arrow, which finishes the activity.
     */
    fun backButtonClicked(view: View){
        onBackPressed()
    }

    // Function callback for a user color swatch press
    override fun onColorSelectorColorChanged(color: Int) {
        // The wheel is shown before its view model gets the new swatch color.
        showColorPickerWheel()
        colorPickerViewModel.initEssentials(color)
    }

    // Function callback for a user circadian swatch press
    override fun circadianClicked(callback : ((enabled : Boolean) -> Unit)?) {
        // With circadian lighting already on, a press only reopens the timeline.
        if(vm.circadianEnabled.value!!.booleanValue) {
            showCircadianTimeline()
        }
        else {
            // With no stored location the settings screen is opened first; its OK result is
            // handled in onActivityResult.
            if(circVM.location == "" || vm.circadianEnabled.value!!.booleanValue) {
                val i = Intent(this, CircadianSettingActivity::class.java)
                i.putExtra("OPENED_FROM", 0)
                i.putExtra("ACCESSORY_UUID_TAG", vm.accessory.uuid)
                startActivityForResult(i, CIRCADIAN_SETTINGS_REQUEST_CODE)
            }
            else {
                // Confirming reports true to the caller and calls toggleAutoCCT, which here writes
                // the circadian commands; cancelling only reports false.
                AlertDialog.Builder(this, me.jalnerel.jalnerel.R.style.DialogTheme)
                    .setTitle("Circadian Lighting Enabled")
                    .setMessage("The color of the bulb is being set automatically according to time of day. Do not turn off with physical switch.")
                    .setPositiveButton(me.jalnerel.jalnerel.R.string.ok) { _, _->
                        callback?.invoke(true)
                        toggleAutoCCT()
                    }
                    .setNegativeButton(me.jalnerel.jalnerel.R.string.cancel) { _, _ ->
                        callback?.invoke(false)
                    }
                    .show()
            }
        }
    }

    // On/Off switch check change listener
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // Does nothing while no write controller is bound, so the switch can show a state that was
        // not sent.
        writeController?.writeOnOff(vm.accessory, isChecked)
    }

    // Read device's current color settings
    fun readHSVT(postRead: Runnable?) {
        // Both the success and failure callbacks run postRead, so a chain continues whether or not
        // the read succeeds.
        service?.writeController?.readHSVT(vm.accessory,{ hsv ->
            if (hsv != null) {
                JalnerelLog.d(TAG, "Read HSV and Temp: ${hsv.joinToString(" ")}")
                // Saturation and value arrive on a 0 to 100 scale; a read of 120, 50, 80 gives HSV
                // (120, 0.5, 0.8).
                val color = Color.HSVToColor(floatArrayOf(hsv[0], hsv[1] / 100, hsv[2] / 100))

                // Update the color picker
                vm.updateHSV = false
                findViewById<ColorSelectorListView>(R.id.colorSelectorListView).setInitialColor(color)
                colorPickerViewModel.currentColor.value = color

                // The timeline is updated only when its fragment has been added and is visible.
                val timelineFragment = supportFragmentManager.findFragmentByTag(CIRCADIAN_TIMELINE_FRAGMENT)
                if(timelineFragment != null && timelineFragment.isVisible) {
                    circadianTimelineFragment?.updateHSV(color)
                }
            }

            postRead?.run()
        }, { _ ->
            JalnerelLog.e(TAG, "Could not HSV and Temp Values")

            // Fall back to the stored characteristic values
            val hue = (vm.accessory.getCharacteristic(
                "43",
                "13"
            )?.floatValue as Number).toFloat()
            val sat = (vm.accessory.getCharacteristic(
                "43",
                "2F"
            )?.floatValue as Number).toFloat()
            val bri = (vm.accessory.getCharacteristic(
                "43",
                "8"
            )?.longValue as Number).toFloat()
            val temperature = (vm.accessory.getCharacteristic(
                "43",
                "A18E5901-CFA1-4D37-A10F-0071CEEEEEBD"
            )?.value as Number).toFloat()

            var color: Int
            val ac = vm.circadianEnabled.value
            // With circadian lighting on and a stored temperature above 0 the color comes from the
            // temperature; otherwise from hue, saturation and brightness.
            if (ac != null && ac.booleanValue && temperature > 0) {
                color = Helpers.colorFromTemperature(temperature)
            } else {
                color = Color.HSVToColor(floatArrayOf(hue, sat / 100, bri / 100))
            }

            val timelineFragment = supportFragmentManager.findFragmentByTag(CIRCADIAN_TIMELINE_FRAGMENT)
            if(timelineFragment != null && timelineFragment.isVisible) {
                circadianTimelineFragment?.updateHSV(color)
            }

            postRead?.run()
        })
    }

    private fun readDeviceAutoCCTState(postRead: Runnable) {
        service?.writeController?.readAutoCCTStatus(vm.accessory, {
            // A null result throws here through !!, which stops the chain before readHSVT.
            JalnerelLog.d(TAG,
                if(it!!) "AutoCCT is enabled on device" else "AutoCCT is not enabled on device"
            )

            // The device's own auto CCT state decides whether the timeline or the wheel is shown,
            // and the current tab is then reapplied on top of it.
            if(it) {
                showCircadianTimeline()
            }
            else {
                showColorPickerWheel()
            }
            tabSelectedAtIndex(currentTabIndex) // re-select the current tab to refresh the shown fragment

            findViewById<ColorSelectorListView>(R.id.colorSelectorListView).updateViews()
            // The HSV read is the next step and passes postRead on, so the chain continues after
            // it.
            readHSVT(postRead)
        }, {
            JalnerelLog.e(TAG, "Could not readAUTOCCT Characteristic")
            // A failed state read still moves on to the HSV read so the chain does not stop.
            readHSVT(postRead)
        })
    }

    private fun toggleAutoCCT() {
        // When circadian lighting is off, pending writes are dropped and the full command set is
        // sent; auto CCT is enabled only after that write succeeds.
        if(!vm.circadianEnabled.value!!.booleanValue) {
            writeController.clearQueuedWrites()
            writeCLCommands()
        }
        else turnOnOffAutoCCT()
    }

    private fun turnOnOffAutoCCT() {
        // Writes the opposite of the current state; from toggleAutoCCT this path is reached only
        // when circadian lighting is on, so it writes false.
        writeController?.writeAutoCCTEnabled(vm.accessory, !vm.circadianEnabled.value!!.booleanValue, {
            JalnerelLog.d(TAG, "Set AutoCCT ${vm.circadianEnabled.value!!.booleanValue}")

            // Branches on vm.circadianEnabled as it stands when the success callback runs.
            if(vm.circadianEnabled.value!!.booleanValue) {
                // Showing CL enabled
                findViewById<ColorSelectorListView>(R.id.colorSelectorListView).selectedIndex = ColorSelectorListView.INDEX_CCT
                findViewById<SwitchCompat>(R.id.deviceSwitch).isChecked = true
            }
            else {
                if(findViewById<ColorSelectorListView>(R.id.colorSelectorListView).selectedIndex == ColorSelectorListView.INDEX_CCT)
                    findViewById<ColorSelectorListView>(R.id.colorSelectorListView).selectedIndex = ColorSelectorListView.INDEX_UNSELECTED
            }

            // After a successful write the device color is read again to refresh the picker and
            // timeline.
            readHSVT(null)
        }, {
            JalnerelLog.e(TAG, "Unable to set AutoCCT ${vm.circadianEnabled.value}")
            failedWrite()
        })
    }

    private fun writeCLCommands() {
        // Seconds since the epoch as 16 hex digits; 1,000,000,000 seconds becomes
        // "000000003b9aca00".
        val tm = String.format("%016x", System.currentTimeMillis() / 1000)
        JalnerelLog.d(TAG, "tm: $tm")

        // The zone offset in seconds at the current instant, as 16 hex digits; +3600 gives
        // "0000000000000e10" and -3600 gives "fffffffffffff1f0".
        val tz = String.format("%016x", circVM.timeZone.getOffset(Date().time) / 1000L)
        JalnerelLog.d(TAG, "tz: $tz")

        // Longitude and latitude are scaled by 1000, truncated to Int and written as 8 hex digits
        // each: 12.345 gives "00003039" and -0.5 gives "fffffe0c", for 16 digits in total.
        var lglt = String.format("%08x", (circVM.longitude * 1000).toInt())
        lglt += String.format("%08x", (circVM.latitude * 1000).toInt())
        JalnerelLog.d(TAG, "lglt: $lglt")

        // With no circadian type the value becomes the string "null".
        val cl = circVM.type?.let { CircadianDAO.getCircadianLightingSetting(it) }.toString()

        // All four hex strings are converted to byte arrays; on success WriteClCommandsAction logs
        // them and enables auto CCT, and on failure a toast is shown.
        writeController.writeAutoCCT(vm.accessory, Helpers.toByteArray(tm), Helpers.toByteArray(tz), Helpers.toByteArray(lglt), Helpers.toByteArray(cl),
            WriteClCommandsAction(this, tm, tz, Ref.ObjectRef<String?>().apply { element = lglt }, cl)
        , { failedWrite() })
    }

    /**
     * Shared failure path for circadian writes, also used from WriteClCommandsAction's failure
     * callback.
     */
    internal fun failedWrite(){
        Toast.makeText(this, me.jalnerel.jalnerel.R.string.circadian_failed, Toast.LENGTH_SHORT).show()
    }

    // Update the device's information
    private fun updateAccessory() {
        // The switch listener is attached here as well as in the onOff observer, so it is active
        // even before any device value arrives.
        findViewById<SwitchCompat>(R.id.deviceSwitch).setOnCheckedChangeListener(this)

        vm.readDeviceCharacteristic()

        findViewById<TextView>(R.id.deviceNameTextView).text = vm.accessory.name

        // Accessories with no room show a fixed label instead.
        findViewById<TextView>(R.id.roomNameTextView).text = vm.accessory.room?.name ?: "Unassigned Devices"


        // The warnings row is shown and made clickable only when there is at least one warning.
        if (vm.accessory.displayWarnings.isNotEmpty()) {
            findViewById<ConstraintLayout>(R.id.warningLayout).visibility = View.VISIBLE
            findViewById<TextView>(R.id.warningTextView).text =
                getString(me.jalnerel.jalnerel.R.string.number_of_warnings_format, vm.accessory.displayWarnings.size)
            findViewById<ConstraintLayout>(R.id.warningLayout).setOnClickListener { onWarningsPressed() }
        } else {
            findViewById<ConstraintLayout>(R.id.warningLayout).visibility = View.GONE
        }

    }

    fun showColorPickerWheel() {
        JalnerelLog.d(TAG, "Showing color picker wheel")
        // Each show method hides the other two tagged fragments, shows its own if it has already
        // been added, or adds it into colorPickerLayout under its tag.
        val fragmentTransaction = supportFragmentManager.beginTransaction()

        supportFragmentManager.findFragmentByTag(CIRCADIAN_TIMELINE_FRAGMENT)?.let {
            fragmentTransaction.hide(it)
        }

        supportFragmentManager.findFragmentByTag(SIMPLE_SCENE_FRAGMENT)?.let {
            fragmentTransaction.hide(it)
        }

        if(supportFragmentManager.findFragmentByTag(COLOR_WHEEL_FRAGMENT) != null) {
            supportFragmentManager.findFragmentByTag(COLOR_WHEEL_FRAGMENT)?.let {
                fragmentTransaction.show(it)
            }
        }
        else {
            fragmentTransaction.add(me.jalnerel.jalnerel.essentials.R.id.colorPickerLayout, colorPickerFragment!!, COLOR_WHEEL_FRAGMENT)
        }

        // Each switch goes on the back stack, but onBackPressed finishes the activity, so the back
        // button does not step through these entries.
        fragmentTransaction.addToBackStack(null)
        fragmentTransaction.commit()
        // Executing at once makes the new fragment visible to findFragmentByTag and isVisible
        // checks made right after this call.
        supportFragmentManager.executePendingTransactions()
    }

    private fun showSceneSelector() {
        JalnerelLog.d(TAG, "Showing simple scene selector")
        val fragmentTransaction = supportFragmentManager.beginTransaction()

        supportFragmentManager.findFragmentByTag(CIRCADIAN_TIMELINE_FRAGMENT)?.let {
            fragmentTransaction.hide(it)
        }

        supportFragmentManager.findFragmentByTag(COLOR_WHEEL_FRAGMENT)?.let {
            fragmentTransaction.hide(it)
        }

        if(supportFragmentManager.findFragmentByTag(SIMPLE_SCENE_FRAGMENT) != null) {
            supportFragmentManager.findFragmentByTag(SIMPLE_SCENE_FRAGMENT)?.let {
                fragmentTransaction.show(it)
            }
        }
        else {
            fragmentTransaction.add(me.jalnerel.jalnerel.essentials.R.id.colorPickerLayout, sceneSelectorFragment!!, SIMPLE_SCENE_FRAGMENT)
        }

        fragmentTransaction.addToBackStack(null)
        fragmentTransaction.commit()
        supportFragmentManager.executePendingTransactions()
    }

    private fun showCircadianTimeline() {
        JalnerelLog.d(TAG, "Showing timeline")
        val fragmentTransaction = supportFragmentManager.beginTransaction()

        supportFragmentManager.findFragmentByTag(COLOR_WHEEL_FRAGMENT)?.let {
            fragmentTransaction.hide(it)
        }

        supportFragmentManager.findFragmentByTag(SIMPLE_SCENE_FRAGMENT)?.let {
            fragmentTransaction.hide(it)
        }

        if(supportFragmentManager.findFragmentByTag(CIRCADIAN_TIMELINE_FRAGMENT) != null) {
            supportFragmentManager.findFragmentByTag(CIRCADIAN_TIMELINE_FRAGMENT)?.let {
                fragmentTransaction.show(it)
            }
        }
        else {
            fragmentTransaction.add(me.jalnerel.jalnerel.essentials.R.id.colorPickerLayout, circadianTimelineFragment!!, CIRCADIAN_TIMELINE_FRAGMENT)
        }


        fragmentTransaction.addToBackStack(null)
        fragmentTransaction.commit()
        // Showing the timeline always selects the CCT swatch as well.
        findViewById<ColorSelectorListView>(R.id.colorSelectorListView).selectedIndex = ColorSelectorListView.INDEX_CCT
        supportFragmentManager.executePendingTransactions()
    }

    fun hideBasic() {
        JalnerelLog.d(TAG, "Hiding timeline and color picker")
        // Pending transactions are not executed here; the callers follow with showSceneSelector,
        // whose executePendingTransactions runs both.
        val fragmentTransaction = supportFragmentManager.beginTransaction()

        supportFragmentManager.findFragmentByTag(COLOR_WHEEL_FRAGMENT)?.let {
            fragmentTransaction.hide(it)
        }

        supportFragmentManager.findFragmentByTag(CIRCADIAN_TIMELINE_FRAGMENT)?.let {
            fragmentTransaction.hide(it)
        }

        fragmentTransaction.addToBackStack(null)
        fragmentTransaction.commit()
    }

    // Pulls list of current scenes stored on bulb
    fun getAllScenes(r: Runnable) {
        // One permit, none taken; the semaphore is handed to the success callback along with this
        // activity.
        val sem = Semaphore(1, 0)

        readController.readAllSimpleSceneId(vm.accessory,
            GetAllScenesCallback(this, sem),
            GetAllScenesFailureCallback)

        // The continuation runs right after the read is issued, without waiting for its callbacks,
        // so the next chain step starts at once.
        r.run()
    }

    // Pulls current scene stored on bulb
    fun getCurrentScene(r: Runnable){
        // Not part of initRequests; like getAllScenes, it runs r without waiting for the read to
        // finish.
        readController.readCurrentSimpleScene(vm.accessory,
            GetCurrentSceneCallback(this),
            GetCurrentSceneFailureCallback)

        r.run()
    }

    override fun onBackPressed() {
        // Finishes the activity directly instead of popping the fragment back stack.
        finish()
    }

    override fun tabSelectedAtIndex(index: Int) {
        when (index) {
            // The basic tab shows swatches and picks the timeline or the wheel from the circadian
            // state, using the wheel when circadian is unsupported.
            BASIC_FRAG_INDEX -> {
                showSwatches()

                if(findViewById<ColorSelectorListView>(R.id.colorSelectorListView).circadianSupported) {
                    if(vm.circadianEnabled.value!!.booleanValue) {
                        showCircadianTimeline()
                    } else {
                        showColorPickerWheel()
                    }
                }
                else {
                    showColorPickerWheel()
                }
            }
            // Scenes and favorites share the same fragment and differ only in the mode it is told
            // to show.
            SCENE_FRAG_INDEX -> {
                hideSwatches()
                hideBasic()
                showSceneSelector()
                sceneSelectorFragment?.showScenes()
            }
            FAV_FRAG_INDEX -> {
                hideSwatches()
                hideBasic()
                showSceneSelector()
                sceneSelectorFragment?.showFav()
            }
        }
        // Updating the strip without animation keeps it in step when tabs are selected from code;
        // an unknown index changes only the strip and currentTabIndex.
        findViewById<CustomTabStrip>(R.id.tabSwitcher).setCurrentTab(index, false)
        currentTabIndex = index
    }

    private fun showSceneDeletingSnackbar() {
        // The snackbar stays until replaced, since only one snackbar is shown at a time and the
        // result snackbar dismisses it.
        Snackbar.make(
            findViewById<ConstraintLayout>(R.id.parentLayout),
            getString(me.jalnerel.jalnerel.R.string.sceneDeleting),
            Snackbar.LENGTH_INDEFINITE
        ).show()
    }

    private fun showSceneDeleteResultSnackbar(message: String) {
        Snackbar.make(
            findViewById<ConstraintLayout>(R.id.parentLayout),
            message,
            Snackbar.LENGTH_SHORT
        ).show()
    }

    private fun showSwatches() {
        findViewById<ColorSelectorListView>(R.id.colorSelectorListView).apply {
            visibility = View.VISIBLE
        }
        val params = findViewById<FrameLayout>(R.id.colorPickerLayout).layoutParams
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        // With swatches visible the picker area takes 55 percent of the screen height, so a 2000
        // pixel display gives 1100 pixels.
        params.height = (displayMetrics.heightPixels * 0.55).toInt()
        findViewById<FrameLayout>(R.id.colorPickerLayout).layoutParams = params
    }

    private fun hideSwatches() {
        findViewById<ColorSelectorListView>(R.id.colorSelectorListView).apply {
            visibility = View.GONE
        }
        val params = findViewById<FrameLayout>(R.id.colorPickerLayout).layoutParams
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        // With swatches hidden the picker area grows to 85 percent, 1700 pixels on a 2000 pixel
        // display.
        params.height = (displayMetrics.heightPixels * 0.85).toInt()
        findViewById<FrameLayout>(R.id.colorPickerLayout).layoutParams = params
    }

    /**
     * Reads every line of allCities.tsv and returns the closest city within 0.25 of the given
     * point on both axes, or the first city in the file when none is that close.
     */
    @Throws(IOException::class)
    fun getNearestCity(long: Float, lat: Float): City {
        val allCities: ArrayList<City> = arrayListOf()
        // Opening from the assets folder
        val isStream: InputStream = assets.open("allCities.tsv")

        // Reading from the stream
        val reader = BufferedReader(InputStreamReader(isStream, "UTF-8"))

        val cityLines = reader.use { it.readLines() }

        for(cityLine in cityLines) {
            // Each line needs five tab-separated columns: code, name, longitude, latitude and zone
            // ID; a short line or non-numeric coordinate throws.
            val components = cityLine.split("\t")
            val code = components[0]
            val name = components[1]
            val long = components[2].toFloat()
            val lat = components[3].toFloat()
            val tz = TimeZone.getTimeZone(components[4])

            allCities.add(City(code, name, long, lat, tz))
        }

        // An empty file makes this index throw.
        var nearestCity = allCities[0]
        var minDistance: Float = Float.POSITIVE_INFINITY
        for(city in allCities) {
            val distance = distance(city.longitude, long, city.latitude, lat)
            // Example: for the point (10.0, 20.0), a city at (10.1, 20.1) passes both range checks
            // with distance about 0.141.
            if(withinRange(city.longitude, long) && withinRange(city.latitude, lat) && distance < minDistance) {
                minDistance = distance
                nearestCity = city
            }
        }

        return nearestCity
    }

    private fun withinRange(v1: Float, v2: Float): Boolean {
        // The limit is strict, so a difference of exactly 0.25 is out of range.
        return abs(v1 - v2) < 0.25f
    }

    private fun distance(x1: Float, x2: Float, y1: Float, y2: Float): Float {
        // Plain Euclidean distance in degrees, with no correction for the curvature of the earth.
        return sqrt(abs(x1 - x2).toDouble().pow(2.0).toFloat() + abs(y1 - y2).toDouble().pow(2.0).toFloat())
    }
}
