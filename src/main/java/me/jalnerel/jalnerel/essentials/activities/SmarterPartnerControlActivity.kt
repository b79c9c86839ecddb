/*
 * Drives the control screen for one light accessory, chosen by the ACCESSORY_UUID_TAG intent
 * extra. onCreate loads the Koin modules. setUpViewModel then finds the accessory in Realm, seeds
 * scene, colour and circadian state from its cached characteristics and registers LiveData
 * observers; setUpUI adds listeners and creates the fragments. A colour wheel, a circadian
 * timeline and a scene selector share one container, and each show method brings its own fragment
 * forward and hides the other two by tag. On resume, once the hub service connects, a chain of
 * DataRequest steps reads scene ids, then the auto-CCT state and the HSV values. User edits travel
 * through the ColorPickerViewModel and EssentialsControlViewModel LiveData into writeController
 * writes.
 */
package me.jalnerel.jalnerel.essentials.activities

import android.content.ComponentName
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.IBinder
import android.transition.AutoTransition
import android.transition.TransitionManager
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.CompoundButton
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.slider.Slider
import com.google.android.material.snackbar.Snackbar
import io.realm.Realm
import kotlinx.android.synthetic.main.activity_smarter_partner_control.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.R as AppR
import me.jalnerel.jalnerel.activities.CircadianSettingActivity
import me.jalnerel.jalnerel.activities.ServiceBoundActivity
import me.jalnerel.jalnerel.activities.WarningsActivity
import me.jalnerel.jalnerel.colorpicker.customui.ColorSelectorListView
import me.jalnerel.jalnerel.colorpicker.fragments.ColorPickerFragment
import me.jalnerel.jalnerel.colorpicker.viewmodels.ColorPickerViewModel
import me.jalnerel.jalnerel.customui.ColourPaletteDrawable
import me.jalnerel.jalnerel.customui.CustomTabStrip
import me.jalnerel.jalnerel.essentials.R
import me.jalnerel.jalnerel.essentials.fragments.CircadianTimelineFragment
import me.jalnerel.jalnerel.essentials.viewmodels.EssentialsControlViewModel
import me.jalnerel.jalnerel.fragments.dashboard.SimpleSceneFragment
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryConnectionManager
import me.jalnerel.jalnerel.homekitclient.networking.HubConnectionService
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.City
import me.jalnerel.jalnerel.models.dao.CircadianDAO
import me.jalnerel.jalnerel.models.dao.PaletteDAO
import me.jalnerel.jalnerel.models.dao.SimpleSceneDAO
import me.jalnerel.jalnerel.setMargin
import me.jalnerel.jalnerel.utilities.dashboard.DeviceSetting
import me.jalnerel.jalnerel.utilities.intentTo
import me.jalnerel.jalnerel.viewmodels.CircadianSettingViewModel
import me.jalnerel.jalnerel.viewmodels.dashboard.AnimationDisplay
import me.jalnerel.jalnerel.viewmodels.dashboard.SimpleSceneSelectorViewModel
import me.jalnerel.jalnerel.viewmodels.dashboard.SmarterPartnerSimpleSceneSelectorViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel
import java.io.IOException
import java.util.Date
import java.util.LinkedList
import java.util.TimeZone
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sqrt
import org.koin.core.context.loadKoinModules
import me.jalnerel.jalnerel.essentials.di.essentialsModules

/**
 * Lazy, so loadKoinModules runs at most once per process however many times the activity is
 * created; later reads of value return the cached Unit.
 */
private val essentialsDelegate = lazy { loadKoinModules(essentialsModules) }

/**
 * Forces the lazy module load. It must run before any by viewModel() delegate here is first read,
 * and onCreate ensures this by calling it before setUpViewModel.
 */
@Suppress("unused")
internal fun injectEssentialsViewModels() = essentialsDelegate.value

/**
 * The activity is also the swatch listener, the tab strip delegate, the on/off switch listener and
 * a main-thread coroutine scope, and CurrentSceneIdHandler launches its work in that scope.
 */
class SmarterPartnerControlActivity : ServiceBoundActivity(), ColorSelectorListView.ColorSelectorColorChangeListener, CustomTabStrip.CustomTabStripDelegate, CoroutineScope by MainScope(), CompoundButton.OnCheckedChangeListener {

    companion object {
        const val TAG = "SMEssentialsControl"
        private const val SETTINGS_REQUEST_CODE = 101
        const val CIRCADIAN_SETTINGS_REQUEST_CODE = 102
        /**
         * Fragment tags; findFragmentByTag uses them to decide whether a fragment must be added or
         * only shown or hidden.
         */
        const val COLOR_WHEEL_FRAGMENT = "ColorWheel"
        const val SIMPLE_SCENE_FRAGMENT = "SceneSelector"
        const val CIRCADIAN_TIMELINE_FRAGMENT = "Timeline"

        /**
         * Tab indices in the order of the labels passed to tabSwitcher.setTabs: basic, scene,
         * favorites.
         */
        const val BASIC_FRAG_INDEX = 0
        const val SCENE_FRAG_INDEX = 1
        const val FAV_FRAG_INDEX = 2
    }

    /**
     * One step of the start-up read chain. An implementation does its read and must call r.run()
     * so the next step starts.
     */
    interface DataRequest {
        fun nextRequest(r: Runnable)
    }

    internal val vm: EssentialsControlViewModel by viewModel()
    private val colorPickerViewModel: ColorPickerViewModel by viewModel()
    lateinit var circVM: CircadianSettingViewModel
    private var colorPickerFragment: ColorPickerFragment? = null
    private var sceneSelectorFragment: SimpleSceneFragment? = null
    private var circadianTimelineFragment: CircadianTimelineFragment? = null
    /**
     * Remembered so that tabSelectedAtIndex can reapply the same tab after the circadian or
     * auto-CCT state changes.
     */
    private var currentTabIndex: Int = 0
    internal val mSmSceneVM: SmarterPartnerSimpleSceneSelectorViewModel by viewModel()
    /**
     * Set when the screen density is above 3; hideSwatches then keeps the smarterPartner layout
     * hidden.
     */
    private var smallScreen : Boolean = false
    /**
     * Kept open while the activity lives, because the managed Accessory found through it stays in
     * use. It is closed in onDestroy.
     */
    private var accessoryRealm: Realm? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        JalnerelLog.d(TAG, "Launching EssentialControlActivity")
        // Both inject calls must come before setUpViewModel, whose first view model reads need the
        // Koin modules loaded.
        injectColorPicker()
        injectEssentialsViewModels()
        setContentView(R.layout.activity_smarter_partner_control)
        // setUpViewModel registers the observers and creates the first tab's fragment, then
        // setUpUI creates any missing fragments. LiveData only delivers to these observers once
        // the activity is started, and by then both methods have run.
        setUpViewModel()
        setUpUI()
    }

    private fun setUpViewModel() {
        circVM = ViewModelProvider(this).get(CircadianSettingViewModel::class.java)
        circVM.readDB()

        // With no accessory matching the intent's uuid, the activity finishes before touching any
        // view or observer.
        val uuid = intent.getStringExtra("ACCESSORY_UUID_TAG")
        accessoryRealm = Realm.getDefaultInstance()
        val acc = accessoryRealm!!.where(Accessory::class.java).equalTo(
            "uuid",
            uuid
        ).findFirst()
        if (acc == null) {
            finish()
            return
        }
        vm.init(acc)
        colorPickerViewModel.accessory.value = vm.accessory

        // These starting values come from characteristics cached on the accessory; the live device
        // values arrive later through readHSVT.
        val hue = (vm.accessory.getCharacteristic("43", "13")?.value as Number).toFloat()
        var saturation = (vm.accessory.getCharacteristic("43", "2F")?.value as Number).toFloat()
        val brightness = (vm.accessory.getCharacteristic("43", "8")?.value as Number).toFloat()
        val temperature = (vm.accessory.getCharacteristic("43", "A18E5901-CFA1-4D37-A10F-0071CEEEEEBD")?.value as Number).toFloat()

        // A value such as *Dynamic*12 yields scene id 12; a missing value falls back to id 0.
        val currentDynamicAnimation = vm.accessory.getCharacteristic("A18E6901-CFA1-4D37-A10F-0071CEEEEEBD", "A18E6902-CFA1-4D37-A10F-0071CEEEEEBD")?.stringValue
        var playingDynamicAnimation = false
        try {
            val selectedSceneId = currentDynamicAnimation?.replace("*Dynamic*", "") ?: "0"
            mSmSceneVM.currentScene.value = AnimationDisplay(SimpleSceneDAO.getSimpleSceneCopyFromID(selectedSceneId, vm.accessory.uuid!!))
            playingDynamicAnimation = true
            JalnerelLog.d(TAG, "Currently playing scene $selectedSceneId")
        } catch (e: Exception) {
            // Any exception from the scene lookup lands here, so the header shows a temperature or
            // basic fill scene instead.
            playingDynamicAnimation = false
        }
        if (!playingDynamicAnimation) {
            // In temperature mode the header palette takes the hue and saturation of the colour
            // derived from the temperature; otherwise it uses the cached hue and saturation,
            // always at full value.
            if (currentDynamicAnimation != null && currentDynamicAnimation == "*Temperature*") {
                val hsv = FloatArray(3)
                Color.colorToHSV(Helpers.colorFromTemperature(temperature), hsv)
                mSmSceneVM.currentScene.value = AnimationDisplay(baseContext.getString(AppR.string.temperature), PaletteDAO.createOneFillPalette(hsv[0], hsv[1] * 100, 100f))
            } else {
                mSmSceneVM.currentScene.value = AnimationDisplay(baseContext.getString(AppR.string.basicScene), PaletteDAO.createOneFillPalette(hue, saturation, 100f))
            }
            JalnerelLog.e(TAG, "Not playing any dynamic animation")
        }
        colorSelectorListView.circadianSupported = if (acc.isSecretLabsLightStrip) {
            //CL is not supported on secret labs strips
            false
        } else {
            //CL is supported if firmware is at least 1.3.24
            Helpers.versionGreaterThanOrEqualTo(vm.accessory.getFirmwareVersion(), "1.3.24")
        }
        JalnerelLog.d(TAG, "Circadian Lighting is ${if (colorSelectorListView.circadianSupported) "" else "not "}supported")

        //Observers
        mSmSceneVM.snackbarUpdates.observe(this, Observer { update ->
            when (update) {
                // DELETING shows an indefinite snackbar, DELETED and DELETE_FAILED show a short
                // one with the result text, and any other event is ignored.
                SimpleSceneSelectorViewModel.SnackBarEvent.DELETED -> showSceneDeleteResultSnackbar(getString(AppR.string.sceneDeleted))
                SimpleSceneSelectorViewModel.SnackBarEvent.DELETING -> showSceneDeletingSnackbar()
                SimpleSceneSelectorViewModel.SnackBarEvent.DELETE_FAILED -> showSceneDeleteResultSnackbar(getString(AppR.string.sceneDeleteFailed))
                else -> {
                }
            }
        })

        // Redraws the header for each scene: the name, the palette drawable if one is present, and
        // the icons. The first true flag among isGame, isRhythm and isSecretLabs picks the type
        // icon; basic and temperature scenes get the paint bucket, and every other scene gets the
        // colour icon.
        mSmSceneVM.currentScene.observe(this, Observer { anim ->
            anim?.let { scene ->
                sceneNameTextView.text = scene.name
                scene.palette?.let { p ->
                    paletteImageView.setImageDrawable(ColourPaletteDrawable(p.coloursArray.toMutableList()).apply { smarterPartner = true })
                }
                sceneIcon.setImageResource(AppR.drawable.ic_secretlab_magrgb)
                when {
                    scene.isGame == true -> sceneTypeIcon.setImageResource(AppR.drawable.ic_puzzle)
                    scene.isRhythm == true -> sceneTypeIcon.setImageResource(AppR.drawable.ic_rhythm_music)
                    scene.isSecretLabs == true -> {
                        sceneTypeIcon.setImageResource(AppR.drawable.ic_secretlab_magrgb)
                        // Only these two names have their own scene icon; every other name keeps
                        // the default icon set above.
                        when (scene.name){
                            "Team Liquid" -> {
                                sceneIcon.setImageResource(AppR.drawable.ic_secretlabs_team_liquid)
                            }
                            "Cloud9" -> {
                                sceneIcon.setImageResource(AppR.drawable.ic_secretlabs_cloud9)
                            }
                            else -> {
                                //We don't have a icon for this
                            }
                        }
                    }
                    (scene.name == getString(AppR.string.basicScene) || scene.name == getString(AppR.string.temperature)) -> sceneTypeIcon.setImageResource(AppR.drawable.ic_paint_bucket)
                    else -> sceneTypeIcon.setImageResource(AppR.drawable.ic_colour)
                }
            }
            // Showing any scene marks the device as on, which updates the switch through the
            // onOffLiveData observer without writing to the device.
            vm.onOffLiveData.value = true
        })

        vm.brightnessLiveData.observe(this, Observer { b ->
            brightnessBar.slider.value = b.toFloat()
        })

        vm.onOffLiveData.observe(this, Observer { on ->
            deviceSwitch.setOnCheckedChangeListener(null)
            deviceSwitch.isChecked = on
            deviceSwitch.setOnCheckedChangeListener(this)
        })

        //Set up the circadian observer
        if (colorSelectorListView.circadianSupported) {
            // When enabled, the header shows the circadian name, the CCT swatch is selected and
            // the timeline replaces the wheel. When disabled, a CCT selection is cleared and the
            // wheel returns. Either way the current tab is reapplied, so a selected scene tab
            // stays in front.
            vm.circadianEnabled.observe(this, Observer { enabled ->
                if (enabled.booleanValue) {
                    mSmSceneVM.currentScene.value = AnimationDisplay(baseContext.getString(AppR.string.circadian_lighting))
                    colorSelectorListView.selectedIndex = ColorSelectorListView.INDEX_CCT
                    showCircadianTimeline()
                } else {
                    if (colorSelectorListView.selectedIndex == ColorSelectorListView.INDEX_CCT)
                        colorSelectorListView.selectedIndex = ColorSelectorListView.INDEX_UNSELECTED
                    showColorPickerWheel()
                }
                tabSelectedAtIndex(currentTabIndex)
            })
        } else {
            // Without circadian support no observer will ever bring up the wheel, so it is created
            // and shown here.
            if (colorPickerFragment == null) {
                colorPickerFragment = ColorPickerFragment()
                showColorPickerWheel()
            }
        }

        colorPickerViewModel.minMaxMeanTemperature.value = colorPickerViewModel.getMinMaxPanelTemperature()
        // When hue, saturation and the mean panel temperature are all zero, saturation is raised
        // to 100 so the seeded colour is not grey. For example, hue 0 with brightness 80 then
        // gives red at 80 percent value.
        if (hue == 0f && saturation == 0f && colorPickerViewModel.minMaxMeanTemperature.value!!.mean == 0f) {
            saturation = 100f
        }
        colorPickerViewModel.shouldShowPaletteLayout = false
        // Saturation and brightness are kept as 0 to 100, while HSVToColor expects 0 to 1; for
        // example 50 and 80 become 0.5 and 0.8.
        val color = Color.HSVToColor(floatArrayOf(hue, saturation / 100, brightness / 100))
        colorSelectorListView.setInitialColor(color)
        colorPickerViewModel.currentColor.value = color
        // Every colour change from the picker ends up here. A change caused by the brightness
        // slider only consumes the flag set there, so no second write is sent.
        colorPickerViewModel.currentColor.observe(this, Observer { c ->
            if (c == null) return@Observer
            if (vm.didUserUpdateBrightnessSlider) {
                vm.didUserUpdateBrightnessSlider = false
            } else {
                val hsv = FloatArray(3)
                Color.colorToHSV(c, hsv)

                val writeCommand = colorPickerViewModel.accessoryWrite.value
                // An accessoryWrite value of 1 leads to a colour write and a basic scene header. A
                // value of 2 writes the brightness taken from the colour's value (0.6 becomes 60),
                // then the mean panel temperature, and sets a temperature header. Any other value
                // writes nothing.
                if (writeCommand != null && writeCommand == 1) {
                    vm.setColor(c, vm.updateHSV)
                    mSmSceneVM.currentScene.value = AnimationDisplay(baseContext.getString(AppR.string.basicScene), PaletteDAO.createOneFillPalette(hsv[0], hsv[1] * 100, 100f))
                } else if (writeCommand != null && writeCommand == 2) {
                    vm.brightnessLiveData.value = (hsv[2] * 100).toInt()
                    writeController.writeBrightness(vm.accessory, vm.brightnessLiveData.value!!)
                    vm.setTemp(colorPickerViewModel.minMaxMeanTemperature.value!!.mean, vm.updateHSV, vm.brightnessLiveData.value!!)
                    mSmSceneVM.currentScene.value = AnimationDisplay(baseContext.getString(AppR.string.temperature), PaletteDAO.createOneFillPalette(hsv[0], hsv[1] * 100, 100f))
                }
            }
            colorSelectorListView.currentColor = c
            // Reset to true after each change. readHSVT sets it to false just before pushing a
            // colour read from the device, so only that one change is passed on with false.
            vm.updateHSV = true
        })

        // A user edit on the wheel while circadian mode is on calls toggleAutoCCT, which in that
        // state writes the auto-CCT flag off. userUpdated is then cleared, so one edit causes only
        // one toggle.
        colorPickerViewModel.updateColorWheel.observe(this, Observer {
            if (colorPickerViewModel.userUpdated) {
                if (vm.circadianEnabled.value!!.booleanValue) {
                    toggleAutoCCT()
                }
                colorPickerViewModel.userUpdated = false
            }
        })

        val activeScene = vm.accessory.getCharacteristic("A18E6901-CFA1-4D37-A10F-0071CEEEEEBD", "A18E6902-CFA1-4D37-A10F-0071CEEEEEBD")?.stringValue
        // This is the same characteristic read above. A *Dynamic* prefix opens the scene tab with
        // the swatches hidden; anything else opens the basic tab with the wheel.
        if (activeScene != null && activeScene.startsWith("*Dynamic*")) {
            if (sceneSelectorFragment == null) {
                sceneSelectorFragment = SimpleSceneFragment.Instance.newInstance(vm.accessory, true, false)
            }
            hideSwatches()
            showSceneSelector()
            tabSwitcher.setCurrentTab(SCENE_FRAG_INDEX, false)
            currentTabIndex = SCENE_FRAG_INDEX
        } else {
            if (colorPickerFragment == null) {
                colorPickerFragment = ColorPickerFragment()
            }
            showColorPickerWheel()
            tabSwitcher.setCurrentTab(BASIC_FRAG_INDEX, false)
            currentTabIndex = BASIC_FRAG_INDEX
        }
    }

    private fun setUpUI() {
        paletteImageView.clipToOutline = true

        //Hide action bar
        supportActionBar?.hide()

        colorSelectorListView.initialize()

        // Only user drags act here. The view model gets the new brightness, and the flag makes the
        // currentColor observer skip its write. The current colour is rebuilt with the slider as
        // its value (40 sets V to 0.4), then the picker and the wheel are told to refresh.
        brightnessBar.slider.addOnChangeListener { _, value, fromUser ->
            if (fromUser) {
                vm.brightnessSliderValueChanged(value.toInt(), false)
                vm.didUserUpdateBrightnessSlider = true
                colorPickerViewModel.userUpdated = false
                colorPickerViewModel.currentColor.value?.let {
                    val hsv = FloatArray(3)
                    Color.colorToHSV(it, hsv)
                    hsv[2] = value / 100f
                    colorPickerViewModel.currentColor.value = Color.HSVToColor(hsv)
                    colorPickerViewModel.updatePicker.value = true
                    colorPickerViewModel.updateColorWheel.value = true
                }
            }
        }

        brightnessBar.slider.addOnSliderTouchListener(object: Slider.OnSliderTouchListener {
            override fun onStartTrackingTouch(slider: Slider) {

            }

            // When the finger lifts, the final brightness is sent again, this time with true.
            override fun onStopTrackingTouch(slider: Slider) {
                vm.brightnessSliderValueChanged(slider.value.toInt(), true)
            }
        })

        // The order of these labels defines the BASIC, SCENE and FAV indices in the companion
        // object.
        tabSwitcher.setTabs(
            intArrayOf(AppR.string.basic, AppR.string.scene, AppR.string.favorites), "SmarterPartnerDashboard", this, true
        )

        /* Create fragments */
        if (colorPickerFragment == null) {
            colorPickerFragment = ColorPickerFragment()
        }
        if (circadianTimelineFragment == null) {
            circadianTimelineFragment = CircadianTimelineFragment(vm.accessory)
        }
        if (sceneSelectorFragment == null) {
            sceneSelectorFragment = SimpleSceneFragment.Instance.newInstance(vm.accessory, true, false)
        }

        deviceSettingsIconImageView.setOnClickListener {
            goToDeviceSettings()
        }

        colorSelectorListView.setColorChangeListener(this)


        backButton.setOnClickListener {
            onBackPressed()
        }

        // Update the font
        Helpers.setCustomFont(colorPickerScrollView, ResourcesCompat.getFont(applicationContext, AppR.font.secretlabs)!!)

        val metrics = DisplayMetrics()
        this.windowManager.defaultDisplay.getMetrics(metrics)

        val density = resources.displayMetrics.density
        JalnerelLog.d(TAG,"Density is: $density")
        // A density above 3 counts as a small screen here and hides the smarterPartner views at
        // once.
        if (density > 3) {
            smallScreen = true
            JalnerelLog.d(TAG,"Hiding Smarter Partner Icon")
            smarterPartner.visibility = View.GONE
            smarterPartnerLayout.visibility = View.GONE
        }

        // Captured by the listener, so it only reacts when the offset actually changes.
        var previousOffset = -1
        appBarLayout.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBarLayout, offset ->
            if(offset!=previousOffset) {
                // When fully collapsed (absolute offset equals totalScrollRange), the top controls
                // are hidden and the margin removed. When fully expanded (offset 0), they are
                // restored with a negative top margin of a tenth of the coordinator height, for
                // example -200 for 2000 pixels. Offsets in between change nothing.
                if (abs(abs(offset) - appBarLayout.totalScrollRange) == 0) {
                    JalnerelLog.d(TAG,"hiding top control view because of offset")
                    controlLayout_top.visibility = View.GONE
                    controlLayout.setMargin(topMargin = 0)
                } else if (abs(offset) == 0) {
                    JalnerelLog.d(TAG,"showing top control view because of offset")
                    controlLayout_top.visibility = View.VISIBLE
                    controlLayout.setMargin(topMargin = (coordinatorLayout.height*-0.1f).toInt())
                }
            }
            previousOffset = offset
        })
    }

    /**
     * Device settings open for a result, so onActivityResult can close this screen if the
     * accessory was deleted there.
     */
    private fun goToDeviceSettings() {
        val intent = intentTo(DeviceSetting)
        intent.putExtra("ACCESSORY_UUID_TAG", vm.accessory.uuid)
        startActivityForResult(intent, SETTINGS_REQUEST_CODE)
    }

    private fun onWarningsPressed() {
        val warningActivityIntent = Intent(this, WarningsActivity::class.java)
        warningActivityIntent.putExtra("ACCESSORY_UUID_TAG", vm.accessory.uuid)
        startActivity(warningActivityIntent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == SETTINGS_REQUEST_CODE && resultCode == RESULT_OK) {
            // A settings result whose data text is Deleted accessory ends this screen, because its
            // accessory no longer exists.
            if (data?.data.toString() == "Deleted accessory") {
                finish()
            }
        } else if (requestCode == CIRCADIAN_SETTINGS_REQUEST_CODE && resultCode == RESULT_OK) {
            // After circadian settings return OK, the settings are reloaded from the database and
            // the colours are read again. If rebuilding the timeline throws, toggleAutoCCT runs
            // instead.
            circVM.readDB()
            readHSVT(null)
            try {
                circadianTimelineFragment?.initializeView()
            } catch (e: Exception) {
                toggleAutoCCT()
            }
        }
    }

    override fun onServiceConnected(className: ComponentName, service: IBinder) {
        super.onServiceConnected(className, service)
        // The view model only holds a write controller while the service is bound; it is cleared
        // again on disconnect.
        vm.writeController = writeController
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        super.onServiceDisconnected(name)
        vm.writeController = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // Queued service work is cleared and any open transaction on the default Realm is
        // cancelled. use closes the extra instance obtained here, and the instance opened in
        // setUpViewModel is closed last.
        service.clearQueues()
        Realm.getDefaultInstance().use { realm ->
            if (realm.isInTransaction) {
                realm.cancelTransaction()
            }
        }
        vm.writeController = null
        accessoryRealm?.close()
    }

    /**
     * Set to Unit once the listener is registered, so later resumes skip registering it again.
     */
    private var serviceListener : Unit? = null
    override fun onResume() {
        super.onResume()
        if(serviceListener == null){
            setListener(object : ServiceBoundActivity.ServiceConnectionListener {
                override fun serviceConnected(service: HubConnectionService) {
                    var r = Runnable {}
                    // The chain only starts if a connection for this accessory exists and reports
                    // that it is connected.
                    AccessoryConnectionManager.getConnection(vm.accessory)?.let {
                        if (it.isConnected) {
                            // Chain the requests so that each one runs the previously built chain when done
                            for (i in initRequests.size - 1 downTo 0) {
                                val req = initRequests[i]
                                val next = r
                                r = Runnable {
                                    req.nextRequest(next)
                                }
                            }
                            r.run()
                        }
                    }
                }

                override fun serviceDisconnected() {
                    Log.d(TAG,"Disconnected")
                }
            })
            serviceListener = Unit
        }
        // This runs on every resume, even before the service connects.
        updateAccessory()
    }

    fun backButtonClicked(view: View) {
        onBackPressed()
    }

    override fun onColorSelectorColorChanged(color: Int) {
        // Selecting a swatch shows the wheel and initialises the picker with that colour.
        showColorPickerWheel()
        colorPickerViewModel.initEssentials(color)
    }

    override fun circadianClicked(callback: ((Boolean) -> Unit)?) {
        // There are three cases. With circadian on, the timeline is simply shown. Otherwise, an
        // empty location string opens circadian settings for a result. In every other case a
        // confirm dialog appears: OK reports true and calls toggleAutoCCT, which in this state
        // writes the circadian commands, while Cancel reports false.
        if (vm.circadianEnabled.value!!.booleanValue) {
            showCircadianTimeline()
        } else if (circVM.location == "" || vm.circadianEnabled.value!!.booleanValue) {
            val circadianSettingIntent = Intent(this, CircadianSettingActivity::class.java)
            circadianSettingIntent.putExtra("OPENED_FROM", 0)
            circadianSettingIntent.putExtra("ACCESSORY_UUID_TAG", vm.accessory.uuid)
            startActivityForResult(circadianSettingIntent, CIRCADIAN_SETTINGS_REQUEST_CODE)
        } else {
            AlertDialog.Builder(this, AppR.style.DialogTheme)
                    .setTitle("Circadian Lighting Enabled")
                    .setMessage("The color of the bulb is being set automatically according to time of day. Do not turn off with physical switch.")
                    .setPositiveButton(AppR.string.ok) { _, _ ->
                        callback?.invoke(true)
                        toggleAutoCCT()
                    }.setNegativeButton(AppR.string.cancel) { _, _ ->
                        callback?.invoke(false)
                    }.show()
        }
    }

    /**
     * Start-up chain steps in run order: first the scene ids, then the auto-CCT state. The second
     * step ends by reading HSV and temperature before calling the rest of the chain.
     */
    private val initRequests = LinkedList<DataRequest>(listOf(object: DataRequest {
        override fun nextRequest(r: Runnable) {
            getAllScenes(r)
        }
    }, object: DataRequest {
        override fun nextRequest(r: Runnable) {
            readDeviceAutoCCTState(r)
        }
    }))

    override fun onCheckedChanged(buttonView: CompoundButton?, checked: Boolean) {
        // This fires only for user taps, because the onOffLiveData observer detaches the listener
        // while it sets the switch.
        writeController?.writeOnOff(vm.accessory, checked)
    }

    /**
     * Reads hue, saturation, value and temperature from the device. On success, the colour seeds
     * the swatches and the picker with updateHSV set to false; for example 120, 50, 80 becomes HSV
     * 120, 0.5, 0.8. On failure, it falls back to the cached characteristics and only updates a
     * visible timeline. postRead runs in both cases, so a chain continues.
     */
    fun readHSVT(postRead: Runnable?) {
        service?.writeController?.readHSVT(vm.accessory, { hsvt ->
            hsvt?.let {
                JalnerelLog.d(TAG, "Read HSV and Temp: ${it.joinToString(" ")}")
                val color = Color.HSVToColor(floatArrayOf(it[0], it[1] / 100, it[2] / 100))
                vm.updateHSV = false
                colorSelectorListView.setInitialColor(color)
                colorPickerViewModel.currentColor.value = color
                supportFragmentManager.findFragmentByTag(CIRCADIAN_TIMELINE_FRAGMENT)?.let {
                    if(it.isVisible) {
                        // Update Circadian timeline
                        circadianTimelineFragment?.updateHSV(color)
                    }
                }
            }
            postRead?.run()
        }, { _ ->
            JalnerelLog.e(TAG, "Could not read HSV and Temp Values")
            val hue = (vm.accessory.getCharacteristic("43", "13")?.floatValue as Number).toFloat()
            val saturation = (vm.accessory.getCharacteristic("43", "2F")?.floatValue as Number).toFloat()
            val brightness = (vm.accessory.getCharacteristic("43", "8")?.longValue as Number).toFloat()
            val temperature = (vm.accessory.getCharacteristic("43", "A18E5901-CFA1-4D37-A10F-0071CEEEEEBD")?.value as Number).toFloat()

            // In this fallback, circadian on with a positive temperature takes the colour from the
            // temperature; otherwise the colour comes from the cached hue, saturation and
            // brightness.
            val color = if (vm.circadianEnabled.value != null && vm.circadianEnabled.value!!.booleanValue && temperature > 0)
                Helpers.colorFromTemperature(temperature)
            else
                Color.HSVToColor(floatArrayOf(hue, saturation / 100, brightness / 100))

            supportFragmentManager.findFragmentByTag(CIRCADIAN_TIMELINE_FRAGMENT)?.let {
                if(it.isVisible) {
                    // Update Circadian timeline
                    circadianTimelineFragment?.updateHSV(color)
                }
            }
            postRead?.run()
        })
    }

    fun getAllScenes(r: Runnable) {
        // The semaphore is shared with the callback. r runs right after the read starts, so the
        // next chain step does not wait for the scene ids.
        val semaphore = Semaphore(1)
        // Scene ids are recorded and each scene missing locally is read from the device and saved.
        readController.readAllSimpleSceneId(vm.accessory, SmarterPartnerAllScenesCallback(this, semaphore),
            SmarterPartnerAllScenesFailureHandler)
        r.run()
    }

    fun getCurrentScene(r: Runnable) {
        // Stores the device's current scene id in scheduledSCID. Like getAllScenes, it calls r
        // without waiting for the result.
        readController.readCurrentSimpleScene(vm.accessory, { sceneId ->
            mSmSceneVM.scheduledSCID.value = sceneId!!
        }, {
            JalnerelLog.e(TAG, "Could not get current scene")
        })
        r.run()
    }

    /**
     * On success, shows the timeline or the wheel to match the device state, reapplies the current
     * tab, refreshes the swatches and then reads HSV. On failure it only reads HSV. Either way
     * postRead is passed on to readHSVT.
     */
    private fun readDeviceAutoCCTState(postRead: Runnable?) {
        service?.writeController?.readAutoCCTStatus(vm.accessory, { enabled ->
            JalnerelLog.d(TAG, if (enabled!!) "AutoCCT is enabled on device" else "AutoCCT is not enabled on device")
            if (enabled) {
                showCircadianTimeline()
            } else {
                showColorPickerWheel()
            }
            tabSelectedAtIndex(currentTabIndex)
            colorSelectorListView.updateViews()
            readHSVT(postRead)
        }, {
            JalnerelLog.e(TAG, "Could not readAUTOCCT Characteristic")
            readHSVT(postRead)
        })
    }

    private fun toggleAutoCCT() {
        // With circadian off, pending writes are dropped and the time, zone, location and setting
        // are written. With circadian on, the enabled flag is written as off.
        val enabled = vm.circadianEnabled.value!!.booleanValue
        if (!enabled) {
            writeController.clearQueuedWrites()
            writeCLCommands()
        } else {
            turnOnOffAutoCCT()
        }
    }

    /**
     * Writes the opposite of the current circadian flag. On success the swatch selection follows
     * the flag as read at that moment and the colours are read again; on failure the toast is
     * shown.
     */
    private fun turnOnOffAutoCCT() {
        writeController?.let { writeController ->
            writeController.writeAutoCCTEnabled(vm.accessory, !vm.circadianEnabled.value!!.booleanValue, {
                JalnerelLog.d(TAG, "Set AutoCCT ${vm.circadianEnabled.value!!.booleanValue}")
                if (vm.circadianEnabled.value!!.booleanValue) {
                    colorSelectorListView.selectedIndex = ColorSelectorListView.INDEX_CCT
                    deviceSwitch.isChecked = true
                } else {
                    if (colorSelectorListView.selectedIndex == ColorSelectorListView.INDEX_CCT)
                        colorSelectorListView.selectedIndex = ColorSelectorListView.INDEX_UNSELECTED
                }
                readHSVT(null)
            }, { _ ->
                JalnerelLog.e(TAG, "Unable to set AutoCCT ${vm.circadianEnabled.value}")
                failedWrite()
            })
        }
    }

    private fun writeCLCommands() {
        // The circadian parameters are encoded as hex: the current Unix time in seconds as 16
        // digits, and the zone offset in seconds as 16 digits. Longitude and then latitude are
        // multiplied by 1000 and written as 8 digits each. Negative values use two's complement,
        // so longitude -122.4 gives fffe21e0 and latitude 37.7 gives 00009344.
        val time = System.currentTimeMillis()
        val tm = String.format("%016x", time / 1000L)
        JalnerelLog.d(TAG, "tm: $tm")
        // getOffset returns milliseconds for this instant, so an offset of 3600000 becomes 3600,
        // written as 0000000000000e10.
        val tz = String.format("%016x", circVM.timeZone.getOffset(Date().time) / 1000L)
        JalnerelLog.d(TAG, "tz: $tz")
        var lglt = ""
        lglt += String.format("%08x", (circVM.longitude * 1000).toInt())
        lglt += String.format("%08x", (circVM.latitude * 1000).toInt())
        JalnerelLog.d(TAG, "lglt: $lglt")
        val clst = circVM.type?.let { CircadianDAO.getCircadianLightingSetting(it) }.toString()

        // On success the CCT swatch is selected and three display flags are read. Any flag that
        // cannot be read is written as true, and a failed write shows the toast.
        writeController.writeAutoCCT(vm.accessory, Helpers.toByteArray(tm), Helpers.toByteArray(tz), Helpers.toByteArray(lglt), Helpers.toByteArray(clst), {
            JalnerelLog.d(TAG, "Set AutoCCT TM:$tm, TZ:$tz, LGLT:$lglt, CLPS:$clst")
            colorSelectorListView.selectedIndex = ColorSelectorListView.INDEX_CCT
            readController.readAutoCCTDisplayed(vm.accessory, {}, { _ ->
                writeController.writeAutoCCTDisplayed(true, vm.accessory, null, { _ ->
                    failedWrite()
                })
            })
            readController.readAutoCCTDayDisplayed(vm.accessory, {}, { _ ->
                writeController.writeAutoCCTDayDisplayed(true, vm.accessory, null, { _ ->
                    failedWrite()
                })
            })
            readController.readAutoCCTGraphDisplayed(vm.accessory, {}, { _ ->
                writeController.writeAutoCCTGraphDisplayed(true, vm.accessory, null, { _ ->
                    failedWrite()
                })
            })
        }, { _ ->
            failedWrite()
        })
    }

    /**
     * Internal, so WriteCLCommandsTask can report its write failures through the same toast.
     */
    internal fun failedWrite() {
        Toast.makeText(this, AppR.string.circadian_failed, Toast.LENGTH_SHORT).show()
    }

    /**
     * Reattaches the switch listener and refreshes the characteristics, names and warnings. An
     * accessory without a room shows Unassigned Devices.
     */
    private fun updateAccessory() {
        /* Set up values */
        deviceSwitch.setOnCheckedChangeListener(this)
        vm.readDeviceCharacteristic()
        deviceNameTextView.text = vm.accessory.name
        roomNameTextView.text = vm.accessory.room?.name ?: "Unassigned Devices"

        /*Warning Status*/
        if (vm.accessory.displayWarnings.isNotEmpty()) {
            warningLayout.visibility = View.VISIBLE
            warningTextView.text = getString(AppR.string.number_of_warnings_format, vm.accessory.displayWarnings.size)
            warningLayout.setOnClickListener { onWarningsPressed() }
        } else {
            warningLayout.visibility = View.GONE
        }
    }

    /**
     * Hides the timeline and scene fragments, then shows the wheel, adding it on first use. The
     * transaction is executed at once, so later findFragmentByTag and isVisible checks see the new
     * state.
     */
    fun showColorPickerWheel() {
        JalnerelLog.d(TAG, "Showing color picker wheel")
        val fm = supportFragmentManager
        val ft = fm.beginTransaction()
        // Hide or Show
        if (fm.findFragmentByTag(CIRCADIAN_TIMELINE_FRAGMENT) != null) {
            fm.findFragmentByTag(CIRCADIAN_TIMELINE_FRAGMENT)?.let { ft.hide(it) }
        }
        if (fm.findFragmentByTag(SIMPLE_SCENE_FRAGMENT) != null) {
            fm.findFragmentByTag(SIMPLE_SCENE_FRAGMENT)?.let { ft.hide(it) }
        }
        if (fm.findFragmentByTag(COLOR_WHEEL_FRAGMENT) != null) {
            fm.findFragmentByTag(COLOR_WHEEL_FRAGMENT)?.let { ft.show(it) }
        } else {
            // colorPickerFragment must already exist by this point; setUpViewModel or setUpUI
            // creates it.
            ft.add(R.id.colorPickerLayout, colorPickerFragment!!, COLOR_WHEEL_FRAGMENT)
        }

        ft.addToBackStack(null)
        ft.commit()
        fm.executePendingTransactions()
    }

    private fun showSceneSelector() {
        JalnerelLog.d(TAG, "Showing simple scene selector")
        val fm = supportFragmentManager
        val ft = fm.beginTransaction()
        // Hide or Show
        if (fm.findFragmentByTag(CIRCADIAN_TIMELINE_FRAGMENT) != null) {
            fm.findFragmentByTag(CIRCADIAN_TIMELINE_FRAGMENT)?.let { ft.hide(it) }
        }
        if (fm.findFragmentByTag(COLOR_WHEEL_FRAGMENT) != null) {
            fm.findFragmentByTag(COLOR_WHEEL_FRAGMENT)?.let { ft.hide(it) }
        }
        if (fm.findFragmentByTag(SIMPLE_SCENE_FRAGMENT) != null) {
            fm.findFragmentByTag(SIMPLE_SCENE_FRAGMENT)?.let { ft.show(it) }
        } else {
            ft.add(R.id.colorPickerLayout, sceneSelectorFragment!!, SIMPLE_SCENE_FRAGMENT)
        }

        ft.addToBackStack(null)
        ft.commit()
        fm.executePendingTransactions()
    }

    /**
     * Follows the same pattern as showColorPickerWheel with the timeline in front, and also
     * selects the CCT swatch.
     */
    private fun showCircadianTimeline() {
        JalnerelLog.d(TAG, "Showing timeline")
        val fm = supportFragmentManager
        val ft = fm.beginTransaction()
        // Hide or Show
        if (fm.findFragmentByTag(COLOR_WHEEL_FRAGMENT) != null) {
            fm.findFragmentByTag(COLOR_WHEEL_FRAGMENT)?.let { ft.hide(it) }
        }
        if (fm.findFragmentByTag(SIMPLE_SCENE_FRAGMENT) != null) {
            fm.findFragmentByTag(SIMPLE_SCENE_FRAGMENT)?.let { ft.hide(it) }
        }
        if (fm.findFragmentByTag(CIRCADIAN_TIMELINE_FRAGMENT) != null) {
            fm.findFragmentByTag(CIRCADIAN_TIMELINE_FRAGMENT)?.let { ft.show(it) }
        } else {
            ft.add(R.id.colorPickerLayout, circadianTimelineFragment!!, CIRCADIAN_TIMELINE_FRAGMENT)
        }

        ft.addToBackStack(null)
        ft.commit()
        colorSelectorListView.selectedIndex = ColorSelectorListView.INDEX_CCT
        fm.executePendingTransactions()
    }

    /**
     * Hides the wheel and the timeline without showing anything; the scene tabs call it before
     * showing the selector.
     */
    fun hideBasic() {
        JalnerelLog.d(TAG, "Hiding timeline and color picker")
        val fm = supportFragmentManager
        val ft = fm.beginTransaction()

        if (fm.findFragmentByTag(COLOR_WHEEL_FRAGMENT) != null) {
            fm.findFragmentByTag(COLOR_WHEEL_FRAGMENT)?.let { ft.hide(it) }
        }
        if (fm.findFragmentByTag(CIRCADIAN_TIMELINE_FRAGMENT) != null) {
            fm.findFragmentByTag(CIRCADIAN_TIMELINE_FRAGMENT)?.let { ft.hide(it) }
        }

        ft.addToBackStack(null)
        ft.commit()

    }

    /**
     * Back closes the screen directly, so the back stack entries added by the show methods are
     * never popped.
     */
    override fun onBackPressed() {
        finish()
    }

    /**
     * Basic shows the swatches and either the timeline (circadian supported and on) or the wheel.
     * Scene and favorites hide the swatches and the basic fragments, and switch the list shown by
     * the same selector fragment. The tab strip and currentTabIndex are synced afterwards.
     */
    override fun tabSelectedAtIndex(index: Int) {
        when (index) {
            BASIC_FRAG_INDEX -> {
                showSwatches()
                if (colorSelectorListView.circadianSupported) {
                    if (vm.circadianEnabled.value!!.booleanValue) {
                        showCircadianTimeline()
                    } else {
                        showColorPickerWheel()
                    }
                } else
                    showColorPickerWheel()
            }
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
        tabSwitcher.setCurrentTab(index, false)
        currentTabIndex = index
    }

    private fun showSceneDeletingSnackbar () {
        Snackbar.make(parentLayout, getString(AppR.string.sceneDeleting), Snackbar.LENGTH_INDEFINITE).show()
    }

    private fun showSceneDeleteResultSnackbar (message: String){
        Snackbar.make(parentLayout, message, Snackbar.LENGTH_SHORT).show()
    }

    private fun showSwatches() {
        smarterPartnerLayout.visibility = View.GONE
        controlLayout_top.visibility = View.GONE
        colorSelectorListView.visibility = View.VISIBLE
        val colorPickerParams = colorPickerLayout.layoutParams
        val metrics = DisplayMetrics()
        this.windowManager.defaultDisplay.getMetrics(metrics)
        // In swatch mode the container gets 55 percent of the screen height, for example 1100 of
        // 2000 pixels.
        colorPickerParams.height = (0.55 * metrics.heightPixels).toInt()
        colorPickerLayout.layoutParams = colorPickerParams
        controlLayout.setMargin(topMargin = 0)
        animateConstraintLayout(controlLayout, 500)
    }

    private fun hideSwatches() {
        smarterPartnerLayout.visibility = if (!smallScreen) View.VISIBLE else View.GONE
        controlLayout_top.visibility = View.VISIBLE
        colorSelectorListView.visibility = View.GONE
        val colorPickerParams = colorPickerLayout.layoutParams
        val metrics = DisplayMetrics()
        this.windowManager.defaultDisplay.getMetrics(metrics)
        // In scene mode the container gets 85 percent of the screen height (1700 of 2000 pixels),
        // and the negative top margin of a tenth of the coordinator height is restored.
        colorPickerParams.height = (0.85 * metrics.heightPixels).toInt()
        colorPickerLayout.layoutParams = colorPickerParams
        controlLayout.setMargin(topMargin = (coordinatorLayout.height*-0.1f).toInt())
        animateConstraintLayout(controlLayout, 500)
    }

    /**
     * Reads allCities.tsv, one city per line with name, country, longitude, latitude and zone id.
     * It returns the closest city whose longitude and latitude each differ from the inputs by less
     * than 0.25. For example, input 10.0, 50.0 and a city at 10.1, 50.2 pass the check and score
     * sqrt(0.01 + 0.04), about 0.224. With no city in range the first row is returned, and an
     * empty file makes cities[0] throw.
     */
    @Throws(IOException::class)
    fun getNearestCity(long: Float, lat: Float): City {
        val cities = ArrayList<City>()
        val inputStream = assets.open("allCities.tsv")
        inputStream.reader().buffered().use {
            it.readLines().forEach { cityString ->
                var cityFields = cityString.split("\t").toTypedArray()
                val name = cityFields[0]
                val country = cityFields[1]
                val longitudeCity = cityFields[2].toFloat()
                val latitudeCity = cityFields[3].toFloat()
                val timeZone = TimeZone.getTimeZone(cityFields[4])
                cities.add(City(name,country,longitudeCity,latitudeCity,timeZone))
            }
        }

        var nearestCity = cities[0]
        var minDistance = Float.POSITIVE_INFINITY
        for (city in cities) {
            val cityDistance = distance(city.longitude, long, city.latitude, lat)
            if(withinRange(city.longitude,long) && withinRange(city.latitude,lat) && cityDistance < minDistance){
                nearestCity = city
                minDistance = cityDistance
            }
        }
        return nearestCity
    }

    /**
     * A strict check: a difference of exactly 0.25 counts as out of range.
     */
    private fun withinRange(v1: Float, v2: Float): Boolean {
        val range = .25
        val diff = abs(v1-v2)
        return diff < range
    }

    /**
     * Euclidean distance over the two coordinate differences, with the first pair being longitudes
     * and the second latitudes.
     */
    private fun distance(x1: Float, x2: Float, y1: Float, y2: Float): Float {
        return sqrt(((x1 - x2).pow(2)) + ((y1 - y2).pow(2)))
    }

    /**
     * Animates, with the given duration and easing, the layout changes made to this view group
     * before its next layout pass.
     */
    private fun animateConstraintLayout(constraintLayout: ViewGroup, duration: Long) {
        val transition = AutoTransition()
        transition.duration = duration
        transition.interpolator = AccelerateDecelerateInterpolator()
        TransitionManager.beginDelayedTransition(constraintLayout, transition)
    }
}
