/*
 * Shows a control screen for one stored accessory: a read-only panel preview, power switch,
 * brightness slider, current animation with its palette, and an animation selector with all,
 * favourites and playlist tabs. onCreate first loads the accessory and its current animation from
 * Realm, then wires the view models, then builds the views. Both parseIntent and the animation
 * observer write colorArray and the animation name, and the screen reads them. Once the hub
 * service connects, onResume starts a chain of two device reads: the brightness sensor config
 * first, then the layout data. Child screens for scene creation, device settings and orientation
 * setup report back through onActivityResult.
 */
package me.jalnerel.jalnerel.activities.dashboard

import android.content.ComponentName
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.IBinder
import android.util.Base64
import android.util.Log
import android.view.ContextMenu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.slider.Slider
import com.google.android.material.snackbar.Snackbar

import io.realm.Realm

import java.util.LinkedList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.copy
import me.jalnerel.jalnerel.activities.AuroraSetupActivity
import me.jalnerel.jalnerel.activities.ServiceBoundActivity
import me.jalnerel.jalnerel.activities.WarningsActivity
import me.jalnerel.jalnerel.customui.ColourPaletteDrawable
import me.jalnerel.jalnerel.customui.CustomSlider
import me.jalnerel.jalnerel.customui.CustomTabStrip
import me.jalnerel.jalnerel.customui.panel.AuroraView
import me.jalnerel.jalnerel.customui.panel.CanvasView
import me.jalnerel.jalnerel.customui.panel.LinesView
import me.jalnerel.jalnerel.customui.panel.PanelView
import me.jalnerel.jalnerel.customui.panel.UlpView
import me.jalnerel.jalnerel.customui.panel.ZoomableLayout
import me.jalnerel.jalnerel.dialogfragments.TextInputDialog
import me.jalnerel.jalnerel.fragments.dashboard.AnimationSelectorFragment
import me.jalnerel.jalnerel.homekitclient.networking.HubConnectionService
import me.jalnerel.jalnerel.homekitclient.networking.WriteCommands
import me.jalnerel.jalnerel.homekitclient.networking.WriteController
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Animation
import me.jalnerel.jalnerel.models.Characteristic
import me.jalnerel.jalnerel.models.dao.AnimationDAO
import me.jalnerel.jalnerel.models.dao.BasicAnimationDAO
import me.jalnerel.jalnerel.models.dao.PaletteDAO
import me.jalnerel.jalnerel.models.dao.PlaylistDAO
import me.jalnerel.jalnerel.utilities.intentTo
import me.jalnerel.jalnerel.utilities.dashboard.BasicSceneCreator
import me.jalnerel.jalnerel.utilities.dashboard.DeviceSetting
import me.jalnerel.jalnerel.utilities.dashboard.PlaylistCreateActivity
import me.jalnerel.jalnerel.utilities.dashboard.SceneCreator
import me.jalnerel.jalnerel.viewmodels.dashboard.AnimationDisplay
import me.jalnerel.jalnerel.viewmodels.dashboard.AnimationSelectorViewModel
import me.jalnerel.jalnerel.viewmodels.dashboard.LPControlViewModel

import org.json.JSONException
import org.json.JSONObject

/**
 * Acts as the tab strip's delegate for the three animation tabs and as a main-thread coroutine
 * scope.
 */
class DashboardLPControlViewActivity : ServiceBoundActivity(), CustomTabStrip.CustomTabStripDelegate, CoroutineScope by MainScope() {
    companion object {
        const val TAG = "DashboardLPControlView"

        /**
         * These indices follow the order of tabNames in setUpUI: all, favourites, playlist.
         * tabSelectedAtIndex switches on them.
         */
        const val ALL_FRAG_INDEX: Int = 0
        const val FAV_FRAG_INDEX: Int = 1
        const val PLAYLIST_FRAG_INDEX: Int = 2

        /**
         * ACCESSORY_ID has the same value as the literal extra key read in parseIntent and
         * onCreate. ANIMATION_NAME has the same value as the key that onActivityResult reads from
         * scene creator results.
         */
        const val ACCESSORY_ID = "ACCESSORY_ID"
        const val ANIMATION_NAME = "ANIMATION_NAME"
    }
    /**
     * Request code for the device settings screen. onActivityResult compares against it to close
     * this screen when the accessory was deleted.
     */
    private val requestCode = 101

    /**
     * animation is assigned only on the non-solid path of parseIntent. Code that reads it must
     * check isInitialized first, as setUpUI does.
     */
    internal lateinit var animation: Animation
    internal lateinit var accessory: Accessory
    /**
     * Starts as the stored layout characteristic value and is replaced when getLayoutString reads
     * fresh data. The panel only picks up the new value on the next onRestart.
     */
    private lateinit var accessoryLayoutString: String
    /**
     * Holds the name shown under the palette. It starts as the accessory's animation name
     * characteristic, becomes a basic animation name for solid colours, and is replaced after a
     * scene is created.
     */
    private lateinit var animationNameCharacteristic: String
    internal lateinit var panelView: PanelView
    lateinit var vm: LPControlViewModel
    lateinit var animVM: AnimationSelectorViewModel
    /**
     * Last brightness sensor mode read by setBrightnessIcon. It is updated only when the sensor is
     * reported as enabled.
     */
    private var brightnessMode: Int = 0
    /**
     * Kept as a reference so the rotation can be read again after the orientation setup screen
     * returns.
     */
    private var orientationCharacteristic: Characteristic? = null
    /**
     * Colours for the palette image. It starts empty, is filled by parseIntent and is replaced
     * whenever the current animation has a palette.
     */
    private var colorArray: IntArray = intArrayOf()

    /**
     * Used only as a flag. It stays null until onResume registers the service listener, and Unit
     * then stops later resumes from registering it again.
     */
    private var serviceListener: Unit? = null

    private var animationSelectorFragment: AnimationSelectorFragment? = null

    /**
     * Set on the first finger lift on the power switch. Until then, checked changes (such as the
     * initial isChecked assignment) do not send a write.
     */
    private var switchFromUserTouch = false


    /**
     * Pushes the current layout string back into the panel, which may have been refreshed by
     * getLayoutString while this screen was stopped.
     */
    override fun onRestart() {
        super.onRestart()
        panelView.updateLayoutString(accessoryLayoutString)
    }

    /**
     * Requests run in list order, one after another. The brightness config read runs first, and
     * the layout read starts only when it calls its runnable. The chain is assembled in onResume.
     */
    private val initRequests: LinkedList<DataRequest> =
    LinkedList(listOf(
        object : DataRequest {
            override fun nextRequest(r: Runnable) {
                setBrightnessIcon(r)
            }
        },
        object : DataRequest {
            override fun nextRequest(r: Runnable) {
                getLayoutString(r)
            }
        }
    ))

    /**
     * Order matters: parseIntent sets the lateinit accessory that setUpViewModel hands to the view
     * model, and setUpUI reads the view model's characteristic values.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        parseIntent()
        setUpViewModel()
        setUpUI()

        Log.d(TAG, intent.getStringExtra("ACCESSORY_ID")!!)
    }

    /**
     * Looks up the accessory by the uuid extra and derives the layout string, animation name,
     * orientation characteristic and palette colours from its characteristics.
     */
    private fun parseIntent() {
        val id = intent.getStringExtra("ACCESSORY_ID")
        val accessory = Realm.getDefaultInstance()
            .where(Accessory::class.java)
            .equalTo("uuid", id)
            .findFirst()
        // With no matching accessory nothing is assigned, and the lateinit fields stay unset.
        if (accessory != null) {
            this.accessory = accessory
            val layoutDataChar = accessory.getCharacteristic("A18E7901-CFA1-4D37-A10F-0071CEEEEEBD", "A18E7903-CFA1-4D37-A10F-0071CEEEEEBD")
            accessoryLayoutString = layoutDataChar?.stringValue ?: ""
            animationNameCharacteristic = accessory.getCharacteristic("A18E6901-CFA1-4D37-A10F-0071CEEEEEBD", "A18E6902-CFA1-4D37-A10F-0071CEEEEEBD")?.stringValue ?: ""
            orientationCharacteristic = accessory.getCharacteristic("A18E7901-CFA1-4D37-A10F-0071CEEEEEBD", "A18E7904-CFA1-4D37-A10F-0071CEEEEEBD")
            // For a solid colour there is no animation to look up. The colour is rebuilt from the
            // accessory's colour characteristics and matched to a basic animation name, falling
            // back to the literal name.
            if (animationNameCharacteristic == "*Solid*") {
                if (this.accessory.isElements) {
                    // The reading is divided into 1,000,000 to give the value for
                    // colorFromTemperature. A reading of 250 gives 4000, and the resulting
                    // colour's HSV is used both for the swatch and for the basic animation lookup.
                    val colorValue = this.accessory.getCharacteristic("43", "CE")?.value as Number
                    val temp = 1000000 / colorValue.toFloat()
                    val hsv = FloatArray(3)
                    Color.colorToHSV(Helpers.colorFromTemperature(temp), hsv)
                    colorArray = intArrayOf(Color.HSVToColor(floatArrayOf(hsv[0], hsv[1], hsv[2])))
                    animationNameCharacteristic = BasicAnimationDAO.getBasicAnimationCopy(hsv[0].toInt(), hsv[1].toInt(), temp.toInt())?.name ?: "*Solid*"
                } else {
                    // Hue is in degrees, and saturation and brightness are percentages scaled to
                    // 0..1 for HSVToColor. For example, hue 120, sat 50 and bri 80 give HSV (120,
                    // 0.5, 0.8).
                    val hue = (this.accessory.getCharacteristic("43", "13")?.value as Float).toInt()
                    val sat = (this.accessory.getCharacteristic("43", "2F")?.value as Float).toInt()
                    val bri = this.accessory.getCharacteristic("43", "8")?.value as Long
                    colorArray = intArrayOf(Color.HSVToColor(floatArrayOf(hue.toFloat(), sat / 100f, bri.toInt() / 100f)))
                    animationNameCharacteristic = BasicAnimationDAO.getBasicAnimationCopy(hue, sat, 0)?.name ?: "*Solid*"
                }
            }
            else {
                // Any missing animation, palette or colour array returns at once. That also skips
                // the default-palette fallback below, so colorArray stays empty.
                animation = AnimationDAO.animationForName(animationNameCharacteristic, this.accessory, Realm.getDefaultInstance()) ?: return
                val palette = animation.palette ?: return
                colorArray = palette.coloursArray ?: return
            }

            // An empty palette falls back to the default custom palette's colours, or stays empty
            // if there is none.
            if (colorArray.isEmpty()) {
                colorArray = PaletteDAO.defaultCustomPaletteCopy?.coloursArray ?: intArrayOf()
            }

        }
    }

    /**
     * Gives the view model the accessory and starts its characteristic read, then binds live data
     * to views.
     */
    private fun setUpViewModel() {
        vm = ViewModelProvider(this).get(LPControlViewModel::class.java)
        animVM = ViewModelProvider(this).get(AnimationSelectorViewModel::class.java)
        vm.accessory = accessory
        vm.readDeviceCharacteristic()
        // LiveData delivers to observers only once the activity is at least started, so these
        // findViewById calls run after setContentView in setUpUI.
        vm.brightnessCharacteristic.observe(this, Observer { c ->
            val slider = findViewById<CustomSlider>(R.id.brightnessCustomSlider)
            slider.slider.value = c.longValue.toFloat()
        })
        vm.onCharacteristic.observe(this, Observer { c ->
            val compat = findViewById<SwitchCompat>(R.id.deviceSwitch)
            compat.isChecked = c.booleanValue
        })
        // Each change of the selected animation replaces the shown name and the palette (when it
        // has one), and picks the plugin icon: game, then rhythm, otherwise colour.
        animVM.currentAnimation.observe(this, Observer { display ->
            display?.let { d ->
                val textView = findViewById<TextView>(R.id.animationNameTextView)
                textView.text = d.name
                d.palette?.let { p ->
                    colorArray = p.coloursArray
                    val paletteImageView = findViewById<ImageView>(R.id.paletteImageView)
                    paletteImageView.setImageDrawable(ColourPaletteDrawable(colorArray.toMutableList()))
                }
                if (d.isGame == true) {
                    findViewById<ImageView>(R.id.pluginTypeIcon).setImageResource(R.drawable.ic_puzzle)
                } else if (d.isRhythm == true) {
                    findViewById<ImageView>(R.id.pluginTypeIcon).setImageResource(R.drawable.ic_rhythm_music)
                } else {
                    findViewById<ImageView>(R.id.pluginTypeIcon).setImageResource(R.drawable.ic_colour)
                }
            }
        })
        // Shrinks the device info area as the list scrolls, but never below 1 px. With a 200 px
        // dimension, an offset of 50 gives 150 and an offset of 300 gives 1.
        animVM.onScrollChanged.observe(this, Observer { yOffset ->
            val imageParams = findViewById<ConstraintLayout>(R.id.deviceInfoLayout).layoutParams
            imageParams.height = Math.max((resources.getDimension(R.dimen.lp_control_view_device_info_layout_height) - yOffset).toInt(), 1)
            findViewById<ConstraintLayout>(R.id.deviceInfoLayout).layoutParams = imageParams
        })
    }

    /**
     * Builds the views from the state set by parseIntent and setUpViewModel, and attaches
     * listeners that write to the device through the service.
     */
    private fun setUpUI() {
        setContentView(R.layout.activity_dashboard_lp_control_view)

        findViewById<TextView>(R.id.homeTextView).text = accessory.room?.name
        findViewById<TextView>(R.id.deviceNameTextView).text = accessory.name
        findViewById<ImageView>(R.id.paletteImageView).clipToOutline = true
        findViewById<ImageView>(R.id.paletteImageView).setImageDrawable(ColourPaletteDrawable(colorArray.toMutableList()))
        findViewById<TextView>(R.id.animationNameTextView).text = animationNameCharacteristic

        // Panel type is chosen in order of checks: Aurora, then Canvas, then ULP, with LinesView
        // as the fallback for anything else.
        panelView = if (accessory.isAurora) {
            AuroraView(this)
        } else if (accessory.isCanvas) {
            CanvasView(this)
        } else if (accessory.isULP) {
            UlpView(this)
        } else {
            LinesView(this)
        }
        if (accessory.isLines) {
            (panelView as LinesView).isControlPanelPreview = true
        }

        // Zoom and touch are turned off so the panel acts only as a preview. Taps go to the
        // overlay view instead.
        findViewById<ZoomableLayout>(R.id.zoomableLayout).addView(panelView)
        panelView.listener = AuroraListener(this)
        findViewById<ZoomableLayout>(R.id.zoomableLayout).setZoomEnabled(false)
        findViewById<ZoomableLayout>(R.id.zoomableLayout).setTouchEnabled(false)
        // Opens the setup flow for just the orientation step. Its result, FROM_DASHBOARD, makes
        // onActivityResult apply the rotation again.
        findViewById<View>(R.id.overlayLayoutView).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                Log.d(TAG, "Intent sent to AuroraSetupActivity")
                val intent = Intent(this@DashboardLPControlViewActivity, AuroraSetupActivity::class.java)
                intent.putExtra("ACCESSORY_UUID_TAG", vm.accessory.uuid)
                intent.putExtra("SINGLE_STEP", "orientation")
                startActivityForResult(intent, AuroraSetupActivity.FROM_DASHBOARD)
            }
        })
        JalnerelLog.d(TAG, "new layout string $accessoryLayoutString")

        // Posting defers setup until after panelView has been added to the zoomable layout. A
        // missing orientation characteristic gives a rotation of 0.
        panelView.post(object : Runnable {
            override fun run() {
                panelView.initWithLayoutString(accessoryLayoutString)
                panelView.rotationAngle = (orientationCharacteristic?.value as? Number)?.toFloat() ?: 0f
                panelView.isEnabled = false
                panelView.rotationEnabled = false
            }
        })

        // Game and interactive plugins both get the puzzle icon, a color type gets the colour
        // icon, and every other plugin gets the rhythm icon.
        if (::animation.isInitialized) {
            if (animation.plugin?.features?.contains("game") == true)
                findViewById<ImageView>(R.id.pluginTypeIcon).setImageResource(R.drawable.ic_puzzle)
            else if (animation.plugin?.features?.contains("interactive") == true)
                findViewById<ImageView>(R.id.pluginTypeIcon).setImageResource(R.drawable.ic_puzzle)
            else if (animation.plugin?.type == "color") {
                findViewById<ImageView>(R.id.pluginTypeIcon).setImageResource(R.drawable.ic_colour)
            } else {
                findViewById<ImageView>(R.id.pluginTypeIcon).setImageResource(R.drawable.ic_rhythm_music)
            }
        }

        val onOffSwitch = findViewById<SwitchCompat>(R.id.deviceSwitch)
        // The cast requires the view model to already hold an on/off characteristic, and the same
        // holds for the brightness cast below.
        onOffSwitch.isChecked = (vm.onCharacteristic.value as Characteristic).booleanValue
        // Consumes every touch so dragging cannot toggle the switch. A finger lift marks the
        // change as user-made and toggles it through performClick.
        onOffSwitch.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                if (event?.actionMasked == MotionEvent.ACTION_UP) {
                    switchFromUserTouch = true
                    v?.performClick()
                }
                return true
            }
        })

        // Writes the new power state only after a user touch, so the initial assignment from the
        // view model and its observer does not echo a write back to the device.
        onOffSwitch.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(button: CompoundButton, checked: Boolean) {
                if (!switchFromUserTouch) return
                (service.writeController as WriteCommands).writeOnOff(accessory, checked)
                // Analytics events are sent only for Elements and ULP accessories. Other types
                // just get the write.
                if (accessory.isElements) {
                    if (checked) JalnerelApplication.mLoggingInstance.sendFirebaseEvent("CV", "power_on_NL52")
                    else JalnerelApplication.mLoggingInstance.sendFirebaseEvent("CV", "power_off_NL52")
                } else if (accessory.isULP) {
                    if (checked) JalnerelApplication.mLoggingInstance.sendFirebaseEvent("CV", "power_on_NL42")
                    else JalnerelApplication.mLoggingInstance.sendFirebaseEvent("CV", "power_off_NL42")
                }
            }
        })

        val slider = findViewById<CustomSlider>(R.id.brightnessCustomSlider).slider
        slider.value = (vm.brightnessCharacteristic.value as Characteristic).longValue.toFloat()
        // When the finger is released, the final value is sent with true.
        findViewById<CustomSlider>(R.id.brightnessCustomSlider).slider.addOnSliderTouchListener(object : Slider.OnSliderTouchListener {
            override fun onStopTrackingTouch(slider: Slider) {
                vm.brightnessSliderValueChanged(slider.value.toInt(), true)
            }
            override fun onStartTrackingTouch(slider: Slider) {} })

        // While dragging, each user-driven value is sent with false. Programmatic changes from the
        // observer are ignored.
        findViewById<CustomSlider>(R.id.brightnessCustomSlider).slider.addOnChangeListener(object : Slider.OnChangeListener {
            override fun onValueChange(slider: Slider, value: Float, fromUser: Boolean) {
                if (fromUser) vm.brightnessSliderValueChanged(value.toInt(), false)
            }
        })

        val tab = findViewById<CustomTabStrip>(R.id.animationTab)
        val tabNames = intArrayOf(R.string.all, R.string.favorites, R.string.playlist)
        // Tab taps come back to this activity through tabSelectedAtIndex.
        tab.setTabs(tabNames, "Dashboard", this)

        findViewById<Button>(R.id.basicButton).setOnClickListener { createBasicScene() }
        // Registers and opens the context menu on each click. Its two items lead to the paint and
        // dynamic scene creators.
        findViewById<Button>(R.id.sceneButton).setOnClickListener { view ->
            registerForContextMenu(view)
            openContextMenu(view)
        }
        findViewById<Button>(R.id.playlistButton).setOnClickListener { createPlayList() }

        // The selector gets the accessory uuid and fixed flags, and is placed in the
        // animationSelector container.
        if (animationSelectorFragment == null)
            animationSelectorFragment = AnimationSelectorFragment.newInstance(accessory.uuid, true, true, false, true, true)

        supportFragmentManager.beginTransaction()
            .replace(R.id.animationSelector, animationSelectorFragment!!)

            .commit()

        findViewById<ImageView>(R.id.deviceSettingsIconImageView).setOnClickListener { goToDeviceSettings() }
        findViewById<ImageView>(R.id.searchView).setOnClickListener  { goToSceneSearch() }

        // Starts hidden. onTopPressed scrolls the list back and restores the full device info
        // height.
        findViewById<ImageView>(R.id.topButton).visibility = View.GONE
        findViewById<ImageView>(R.id.topButton).setOnClickListener { onTopPressed() }
        findViewById<ImageView>(R.id.backButton).setOnClickListener { onBackPressed() }

        // The warning count is shown only when the accessory has display warnings. The text links
        // to the warnings screen.
        if(accessory.displayWarnings.isNotEmpty()) {
            findViewById<Group>(R.id.warningGroup).visibility = View.VISIBLE
            findViewById<TextView>(R.id.warningTextView).text = getString(R.string.number_of_warnings_format, accessory.displayWarnings.size)
        } else {
            findViewById<Group>(R.id.warningGroup).visibility = View.GONE
        }
        findViewById<TextView>(R.id.warningTextView).setOnClickListener { onWarningsPressed() }
        // Starting visibility matches the All tab's layout in tabSelectedAtIndex.
        findViewById<Button>(R.id.sceneButton).visibility = View.VISIBLE
        findViewById<Button>(R.id.basicButton)?.visibility = View.VISIBLE
        findViewById<Button>(R.id.playlistButton).visibility = View.INVISIBLE

    }

    /**
     * First step of the init chain. It asks the device for its brightness sensor config and sets
     * the brightness icon from the reply, then runs postRead whether the read succeeds, fails or
     * cannot be parsed.
     */
    private fun setBrightnessIcon(postRead: Runnable) {
        // Aurora devices send no request and continue straight to postRead.
        if (accessory.isAurora) {
            postRead.run()
            return
        }
        // The command is sent as a JSON string, and the read that follows returns the config.
        val writeCommand = JSONObject().put("command", "requestBrightnessSensorConfig")
        val writeController = writeController

        writeController?.queueWriteThenRead(accessory.copy(), writeCommand.toString(), object : WriteController.QueuedRead.QueuedReadListener {
            override fun readCompleted(read: WriteController.QueuedRead) {
                // The reply is Base64-encoded JSON. A missing byte value is routed to readFailed,
                // which still continues the chain.
                val animationDataResponse = String(Base64.decode(read.characteristic?.byteArrayValue ?: return readFailed(read, Constants.FAILURE_REASON.INVALID_VALUE), Base64.DEFAULT))

                try {
                    val brightnessSensorConfig = JSONObject(animationDataResponse)
                    val brightnessSensorObject = brightnessSensorConfig.getJSONObject("brightnessSensorConfig")
                    // Expects the reply shaped as {"brightnessSensorConfig": {"enabled": ...,
                    // "brightnessSensorMode": ...}}. Modes 0 and 1 show the auto icon, any other
                    // mode or a disabled sensor shows the plain icon, and a parse error leaves the
                    // icon unchanged.
                    if (brightnessSensorObject.getBoolean("enabled")) {
                        brightnessMode = brightnessSensorObject.getInt("brightnessSensorMode")
                        if (brightnessMode == 0 || brightnessMode == 1) {
                            findViewById<ImageView>(R.id.brightnessIcon).setImageResource(R.drawable.ic_autobrightness)
                        } else {
                            findViewById<ImageView>(R.id.brightnessIcon).setImageResource(R.drawable.ic_brightness)
                        }
                    } else {
                        findViewById<ImageView>(R.id.brightnessIcon).setImageResource(R.drawable.ic_brightness)
                    }
                } catch (e: JSONException) {
                    Log.e(TAG, "Cannot Parse JSON", e)
                }
                postRead.run()
            }

            // A failed read leaves the icon as is but still hands control to the next request.
            override fun readFailed(read: WriteController.QueuedRead?, reason: Constants.FAILURE_REASON) {
                Log.e(TAG, "Queued Read Fails (Brightness Sensor):" + reason)
                postRead.run()
            }
        })
    }

    /**
     * Builds the scene type menu that the scene button opens.
     */
    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo?) {
        super.onCreateContextMenu(menu, v, menuInfo)
        menu.setHeaderTitle(R.string.sceneCreator)
        menuInflater.inflate(R.menu.menu_scene_type_creator, menu)
    }

    /**
     * Handles only the paint and dynamic items and passes any other item to the superclass.
     */
    override fun onContextItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.create_paint_scene -> {
                createPaintScene()
                true
            }
            R.id.create_dynamic_scene -> {
                createDynamicScene()
                true
            }
            else -> super.onContextItemSelected(item)
        }
    }

    /**
     * Opens the basic scene creator only when the accessory is reachable. Otherwise it shows a
     * Wi-Fi unavailable toast.
     */
    private fun createBasicScene() {
        if(accessory.isReachable) {
            val basicSceneIntent = BasicSceneCreator.intentTo()
            basicSceneIntent.putExtra("IS_CREATING_BASIC_SCENE", true)
            basicSceneIntent.putExtra("ACCESSORY_UUID_TAG", accessory.uuid)
            JalnerelApplication.mLoggingInstance.sendFirebaseEvent("DASHBOARD", "new_basic_scene")
            startActivity(basicSceneIntent)
        } else {
            Helpers.sendWifiUnavailableToast()
        }
    }

    private fun createPaintScene() {
        if (accessory.isReachable) {
            JalnerelApplication.mLoggingInstance.sendFirebaseEvent("DashBoard", "new paint scene")
            // Switches the device off before opening the scene creator, for both paint and dynamic
            // scenes.
            writeController.writeOnOff(accessory, false)
            val intent = SceneCreator.intentTo()
            intent.putExtra("IS_CREATING_NEW_EFFECT", true)
            intent.putExtra("IS_CREATING_PAINT_EFFECT", true)
            intent.putExtra("AURORA_UUID_EXTRA", accessory.uuid)
            // The current animation's name is passed only when one is selected.
            animVM.currentAnimation.value?.let {
                intent.putExtra("ANIMATION_NAME_EXTRA", it.name)
            }

            // Both scene creators return under this code, so onActivityResult handles their
            // results together.
            startActivityForResult(intent, MainActivity.SCENE_EDIT_CREATE_RESULT)
        } else {
            Helpers.sendWifiUnavailableToast()
        }
    }

    /**
     * Same flow as createPaintScene, but with IS_CREATING_PAINT_EFFECT set to false.
     */
    private fun createDynamicScene() {
        if (accessory.isReachable) {
            JalnerelApplication.mLoggingInstance.sendFirebaseEvent("DashBoard", "new dynamic scene")
            writeController.writeOnOff(accessory, false)
            val sceneCreatorIntent = SceneCreator.intentTo()
            sceneCreatorIntent.putExtra("IS_CREATING_NEW_EFFECT", true)
            sceneCreatorIntent.putExtra("IS_CREATING_PAINT_EFFECT", false)
            sceneCreatorIntent.putExtra("AURORA_UUID_EXTRA", accessory.uuid)
            animVM.currentAnimation.value?.let {
                sceneCreatorIntent.putExtra("ANIMATION_NAME_EXTRA", it.name)
            }

            startActivityForResult(sceneCreatorIntent, MainActivity.SCENE_EDIT_CREATE_RESULT)
        } else {
            Helpers.sendWifiUnavailableToast()
        }
    }

    /**
     * Asks for a playlist name in a text dialog and opens the playlist editor for this accessory
     * when the name is not taken.
     */
    private fun createPlayList() {
        val context = applicationContext ?: return

        val title = context.getString(R.string.createPlaylist)
        val listener = object : TextInputDialog.OnCompletionListener {
            override fun onCancel() {}
            override fun onComplete(text: String): Boolean {
                // Strips leading and trailing characters up to and including the space, so "
                // Party  " becomes "Party".
                val name = text.trim { it <= ' ' }

                // The returned value tells the dialog whether the name was accepted. A duplicate
                // shows a toast and returns false.
                if (PlaylistDAO.isNameUnique(name)) {
                    val uuid = vm.accessory.uuid
                    JalnerelLog.d("DashboardFragment", "Current Aurora uuid: " + uuid)
                    // With no accessory uuid, nothing is opened, but the name still counts as
                    // accepted.
                    if (uuid != null) {
                        JalnerelApplication.mLoggingInstance.sendFirebaseEvent("DASHBOARD", "new_playlist")
                        val intent = PlaylistCreateActivity.intentTo().apply {
                            putExtra("DEVICE_UUID", uuid)
                            putExtra("PLAYLIST_NAME", name)
                            putExtra("PLAYLIST_CREATE", true)
                        }
                        startActivity(intent)
                    }


                    return true
                } else {
                    Helpers.sendCustomToast(R.string.anotherObjectByThatNameExists)
                    return false
                }
            }
        }

        val textInputDialog = TextInputDialog(title, "", listener)
        textInputDialog.show(supportFragmentManager, "DashboardFragment")
    }

    /**
     * Opens settings under requestCode. A result reporting a deleted accessory closes this screen.
     */
    private fun goToDeviceSettings() {
        val intent = DeviceSetting.intentTo().apply {
            putExtra("ACCESSORY_UUID_TAG", accessory.uuid)
        }
        startActivityForResult(intent, requestCode)
    }

    private fun goToSceneSearch() {
        JalnerelLog.d(TAG, "Going to scene search")
        val intent = Intent(this, SceneSearchActivity::class.java)
        intent.putExtra("ACCESSORY_UUID_TAG", accessory.uuid)
        startActivity(intent)
    }

    /**
     * Undoes the scroll shrink from the onScrollChanged observer: it scrolls the list to the top,
     * resets the view model's scroll, and restores the full dimension height.
     */
    private fun onTopPressed() {
        animationSelectorFragment?.view?.findViewById<RecyclerView>(R.id.animationsRecyclerView)?.layoutManager?.scrollToPosition(0)
        animVM.setScroll(0)
        val imageParams = findViewById<ConstraintLayout>(R.id.deviceInfoLayout).layoutParams
        imageParams.height = resources.getDimension(R.dimen.lp_control_view_device_info_layout_height).toInt()
        findViewById<ConstraintLayout>(R.id.deviceInfoLayout).layoutParams = imageParams
    }

    private fun onWarningsPressed() {
        val intent = Intent(this, WarningsActivity::class.java)
        intent.putExtra("ACCESSORY_UUID_TAG", accessory.uuid)
        startActivity(intent)
    }

    /**
     * Moving to All turns off any active favourite or playlist filter. Favourites and Playlist act
     * only when their filter is not already on, and each sets which buttons are shown for that
     * tab.
     */
    override fun tabSelectedAtIndex(index: Int) {
        when (index) {
            ALL_FRAG_INDEX -> {
                animVM.setPluginType(Animation.PluginType.ALL)
                // The fragment's toggles flip state, so each is called only while its filter is
                // on, which turns it off.
                if (animVM.favToggled) {
                    animationSelectorFragment?.toggleFav()
                }
                if (animVM.playlistToggled) {
                    animationSelectorFragment?.togglePlaylist()
                }
                findViewById<Button>(R.id.sceneButton).visibility = View.VISIBLE
                findViewById<Button>(R.id.basicButton)?.visibility = View.VISIBLE
                findViewById<ImageView>(R.id.favButton).visibility = View.VISIBLE
                findViewById<Button>(R.id.playlistButton).visibility = View.INVISIBLE
            }
            FAV_FRAG_INDEX -> {
                if (!animVM.favToggled) {
                    findViewById<Button>(R.id.sceneButton).visibility = View.VISIBLE
                    findViewById<Button>(R.id.basicButton)?.visibility = View.VISIBLE
                    findViewById<ImageView>(R.id.favButton).visibility = View.VISIBLE
                    findViewById<Button>(R.id.playlistButton).visibility = View.INVISIBLE
                    animationSelectorFragment?.toggleFav()
                }
            }
            PLAYLIST_FRAG_INDEX -> {
                // The playlist tab hides the scene, basic and favourite buttons and shows only the
                // playlist button.
                if (!animVM.playlistToggled) {
                    findViewById<Button>(R.id.sceneButton).visibility = View.INVISIBLE
                    findViewById<Button>(R.id.basicButton)?.visibility = View.INVISIBLE
                    findViewById<ImageView>(R.id.favButton).visibility = View.INVISIBLE
                    findViewById<Button>(R.id.playlistButton).visibility = View.VISIBLE
                    animationSelectorFragment?.togglePlaylist()
                }
            }
        }
    }

    /**
     * Hands the write controller to the view model once the service is bound, so its brightness
     * writes can reach the device.
     */
    public override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        super.onServiceConnected(name, binder)
        vm.writeController = writeController
    }

    /**
     * Shows an indefinite snackbar with zeroed margins while a scene is being deleted. It stays
     * until another snackbar or the system replaces it.
     */
    fun showSceneDeletingSnackbar() {
        val snackbar = Snackbar.make(findViewById(R.id.coordinatorLayout), getString(R.string.sceneDeleting), Snackbar.LENGTH_INDEFINITE)
        val snackbarView = snackbar.view
        val snackbarText = snackbarView.findViewById<TextView>(R.id.snackbar_text)
        snackbarText.setTextColor(ContextCompat.getColor(this, R.color.textColor))
        val params = snackbarView.layoutParams as CoordinatorLayout.LayoutParams
        params.setMargins(0, 0, 0, 0)
        snackbarView.layoutParams = params
        snackbar.show()
    }

    /**
     * Same styling as showSceneDeletingSnackbar, but with the given message shown for a short
     * time.
     */
    fun showSceneDeleteResultSnackbar(message: String) {
        val snackbar = Snackbar.make(findViewById(R.id.coordinatorLayout), message, Snackbar.LENGTH_SHORT)
        val snackbarView = snackbar.view
        val snackbarText = snackbarView.findViewById<TextView>(R.id.snackbar_text)
        snackbarText.setTextColor(ContextCompat.getColor(this, R.color.textColor))
        val params = snackbarView.layoutParams as CoordinatorLayout.LayoutParams
        params.setMargins(0, 0, 0, 0)
        snackbarView.layoutParams = params
        snackbar.show()
    }

    /**
     * Registers the service listener only once per activity instance. Each time the service
     * connects, the listener starts the init request chain again.
     */
    override fun onResume() {
        super.onResume()
        if (serviceListener == null) {
            val listener = object : ServiceBoundActivity.ServiceConnectionListener {
                override fun serviceConnected(service: HubConnectionService) {
                    // With two requests this builds Runnable { setBrightnessIcon { getLayoutString
                    // { } } }. The last request gets the empty runnable, so the chain ends there.
                    var currentRunnable = Runnable { }
                    // Walks the requests backwards, handing each one the previously built runnable as its completion callback
                    val it = this@DashboardLPControlViewActivity.initRequests.listIterator(this@DashboardLPControlViewActivity.initRequests.size)
                    while (it.hasPrevious()) {
                        val currentRequest = it.previous()
                        val rest = currentRunnable
                        currentRunnable = Runnable { currentRequest.nextRequest(rest) }
                    }
                    // Only the head of the chain is started here. Each request starts the next one
                    // through its runnable.
                    currentRunnable.run()
                }

                override fun serviceDisconnected() {
                    Log.d(TAG, "Disconnected")
                }
            }
            setListener(listener)
            serviceListener = Unit
        }
    }

    /**
     * Handles results from device settings, the scene creators and the orientation setup step.
     * Other results are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when {
            requestCode == this.requestCode && resultCode == RESULT_OK -> {
                // The settings screen signals deletion through the result's data URI text. A
                // missing URI turns into the string "null" and does not match.
                if(data?.data.toString() == "Deleted accessory")
                    finish()
            }
            // Paint and dynamic scene creation both use SCENE_EDIT_CREATE_RESULT. The name falls back to the
            // accessory's current animation name. If no animation matches, the method returns
            // before scrollToAnimationName is set.
            requestCode == MainActivity.SCENE_EDIT_CREATE_RESULT && resultCode == RESULT_OK -> {
                // After a new scene, this shows the review prompt, reloads the selector list and
                // makes the new scene the current animation.
                Helpers.showReviewPrompt(this, findViewById(R.id.coordinatorLayout))
                animationSelectorFragment?.refreshList()
                animationNameCharacteristic = data?.getStringExtra("ANIMATION_NAME") ?: accessory.getCharacteristic("A18E6901-CFA1-4D37-A10F-0071CEEEEEBD", "A18E6902-CFA1-4D37-A10F-0071CEEEEEBD")?.stringValue ?: ""
                animVM.currentAnimation.value = AnimationDisplay(AnimationDAO.animationForName(animationNameCharacteristic, accessory, Realm.getDefaultInstance()) ?: return)
                // The selector is asked to scroll only when the result carried a name.
                data?.getStringExtra("ANIMATION_NAME")?.let { animVM.scrollToAnimationName = it }
            }
            // Orientation may have changed in setup, so the rotation is read again from the same
            // characteristic and applied on the panel's next frame.
            requestCode == AuroraSetupActivity.FROM_DASHBOARD && resultCode == RESULT_OK -> {
                panelView.post(object : Runnable {
                    override fun run() {
                        panelView.rotationAngle = (orientationCharacteristic?.value as? Number)?.toFloat() ?: 0f
                    }
                })
            }
        }
    }

    /**
     * Second step of the init chain. After the layout read finishes, it takes the layout string
     * from the accessory's characteristic (empty if absent) and then continues the chain.
     */
    private fun getLayoutString(postRead: Runnable) {
        readController.readLayoutData(accessory) {
            val characteristic = accessory.getCharacteristic("A18E7901-CFA1-4D37-A10F-0071CEEEEEBD", "A18E7903-CFA1-4D37-A10F-0071CEEEEEBD")
            accessoryLayoutString = characteristic?.stringValue ?: ""
            postRead.run()
        }
    }

    /**
     * One step of the init chain. An implementation must call r when it is done, or the steps
     * after it never run.
     */
    interface DataRequest {
        fun nextRequest(r: Runnable)
    }
}
