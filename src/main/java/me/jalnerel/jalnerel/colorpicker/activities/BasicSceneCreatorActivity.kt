/*
 * Hosts the colour picker screen for six uses: writing colours live to one accessory, editing the
 * bulbs of a room or scene, setting a circadian temperature, filling a scene with one colour,
 * creating a palette and creating a basic scene. onCreate runs a fixed chain: Koin modules load,
 * then the layout is set, then intent flags and UUIDs are read, then ColorPickerViewModel is set
 * up, then the pager is built and tabs, palette and tutorial are initialised. LiveData observers
 * in the view model turn colour and temperature changes into accessory writes. The back and save
 * paths persist data or put it in a result Intent before finishing. The tutorial is a step counter
 * on tutorialView that stepThroughPaletteCreatorTutorial moves forward one step per call.
 */
package me.jalnerel.jalnerel.colorpicker.activities

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.LinearInterpolator

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.Observer

import io.realm.Realm
import io.realm.kotlin.where

import kotlinx.android.synthetic.main.activity_basic_scene_creator.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import me.jalnerel.jalnerel.activities.ServiceBoundActivity
import me.jalnerel.jalnerel.colorpicker.CCTColorPicker
import me.jalnerel.jalnerel.colorpicker.R
import me.jalnerel.jalnerel.colorpicker.adapters.ColorPickerPagerAdapter
import me.jalnerel.jalnerel.colorpicker.viewmodels.ColorPickerViewModel
import me.jalnerel.jalnerel.customui.CustomTabStrip
import me.jalnerel.jalnerel.customui.PaletteView
import me.jalnerel.jalnerel.customui.TutorialView
import me.jalnerel.jalnerel.dialogfragments.TextInputDialog
import me.jalnerel.jalnerel.models.Palette
import me.jalnerel.jalnerel.models.dao.PaletteDAO
import me.jalnerel.jalnerel.R as AppR

import org.json.JSONArray
import org.koin.androidx.viewmodel.ext.android.viewModel
import me.jalnerel.jalnerel.colorpicker.di.colorPickerModules
import org.koin.core.context.loadKoinModules

// Loads the color picker Koin modules once, on first access
private val colorPicker by lazy { loadKoinModules(colorPickerModules) }

/**
 * Reading the lazy property calls loadKoinModules on the first call only, and later calls do
 * nothing. onCreate calls this before anything touches colorPickerViewModel, so the Koin
 * definitions exist when the view model is first resolved.
 */
internal fun injectColorPicker() {
    colorPicker
}

/**
 * MainScope makes every launch in this class run on the main thread, and onDestroy cancels that
 * scope. The interfaces let the tab strip, palette view and tutorial overlay call back into this
 * activity.
 */
class BasicSceneCreatorActivity : ServiceBoundActivity(),
        CustomTabStrip.CustomTabStripDelegate,
        PaletteView.PaletteViewListener,
        TutorialView.TutorialViewListener,
        CoroutineScope by MainScope() {

    /**
     * The view model is resolved from Koin on first access. It is public so the listener classes
     * in this package can read and save through it.
     */
    val colorPickerViewModel: ColorPickerViewModel by viewModel()

    /**
     * This is assigned only in setupColorPickerPager, so it cannot be read before onCreate has
     * reached that call.
     */
    private lateinit var colorPickerPagerAdapter: FragmentPagerAdapter

    /**
     * The overlay is created on demand by stepThroughPaletteCreatorTutorial and set back to null
     * by tutorialSkipButtonClicked. A null value means no tutorial overlay is attached.
     */
    private var tutorialView: TutorialView? = null

    private var isCreatingBasicScene = false

    private var isForSimpleScene = false

    private var isSettingCircadianTemp = false

    private var isComingFromGroupScene = false

    /**
     * BasicSceneCreatorActivityShowSaveDialogListener reads this flag to choose between saving a
     * palette and saving a basic animation. displayOverwritePrompt clears it so that a later
     * saveButtonPressed skips the palette branch.
     */
    internal var isCreatingPalette = false

    /**
     * The value is null only when the intent carries no extras. Whenever extras exist, parseIntent
     * assigns it, with 0 as the default.
     */
    private var currentColor: Int? = null

    /**
     * This is set only in circadian mode and is null otherwise. It is passed to
     * getMinMaxPanelTemperature to seed the temperature range.
     */
    private var currentTemp: Float? = null

    /**
     * These UUIDs use an empty string to mean absent. setUpViewModel treats an empty room and an
     * empty scene together as the single-accessory case.
     */
    private var basicAnimationUuid: String = ""

    private var paletteUuid: String = ""

    private var paletteName: String = ""

    private var accessoryUuid: String = ""

    private var roomUuid: String = ""

    private var sceneUuid: String = ""

    private var temporaryPaletteDictionary: JSONArray? = null // Used to store a temporary palette passed in

    /**
     * The value is not used on screen. It is returned unchanged under "TimeOfDay" in the circadian
     * result so the caller can tell which setting was edited.
     */
    private var tod: Int = 0

    /**
     * Cancelling before super stops a save launched from backButtonPressed, saveButtonPressed or a
     * dialog listener from resuming and calling setResult or finish on a destroyed activity.
     */
    override fun onDestroy() {
        cancel() // Cancel coroutines started in this activity
        super.onDestroy()
    }

    /**
     * The order matters. parseIntent sets the action bar title, so setUpView must run first.
     * setUpViewModel chooses its mode from the parsed UUIDs. setupColorPickerPager asks
     * isCCTDevice, which needs the accessory the view model has loaded. initialize reads the
     * palette and bulbs that the view model has prepared.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        injectColorPicker()

        setUpView()
        parseIntent()
        setUpViewModel()

        setupColorPickerPager()

        initialize()
    }

    /**
     * Making the activity the palette view's listener routes colour selection and editing start
     * and stop callbacks to the PaletteViewListener methods below.
     */
    private fun setUpView() {
        setContentView(R.layout.activity_basic_scene_creator)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        paletteView.listener = this
    }

    /**
     * With no extras, every field keeps its default. The title is chosen in this order: basic
     * scene, then circadian, then one colour fill. The palette and temporary-palette branches then
     * override it with the colour picker title. When ACCESSORY_UUID_TAG is present, the palette
     * UUID, palette name and temporary palette are not read at all.
     */
    private fun parseIntent() {
        val extras = intent.extras

        if (extras != null) {
            tod = extras.getInt("TimeOfDay", 0)
            isForSimpleScene = extras.getBoolean("FOR_SIMPLE_SCENE", false)
            isCreatingBasicScene = extras.getBoolean(IS_CREATING_BASIC_SCENE, false)
            isComingFromGroupScene = extras.getBoolean("COMING_FROM_CREATE", false)
            isSettingCircadianTemp = extras.getBoolean("IS_CIRCADIAN_TEMP", false)
            isCreatingPalette = extras.getBoolean(IS_CREATING_PALETTE, false)
            currentColor = extras.getInt("COLOR", 0x000000)

            if (isSettingCircadianTemp) {
                currentTemp = extras.getFloat("TEMPERATURE", 4331.5f)
            }

            supportActionBar?.title = if (isCreatingBasicScene) {
                getString(AppR.string.basicSceneCreator)
            } else if (isSettingCircadianTemp) {
                getString(AppR.string.circadian_setting)
            } else {
                getString(AppR.string.one_color_fill)
            }

            basicAnimationUuid = extras.getString("BASICS_UUID_TAG", "")
            roomUuid = extras.getString("ROOM_UUID_TAG", "")
            sceneUuid = extras.getString("SCENE_UUID_TAG", "")

            if (extras.containsKey("ACCESSORY_UUID_TAG")) {
                accessoryUuid = extras.getString("ACCESSORY_UUID_TAG", "")
            } else if (extras.containsKey("PALETTE_UUID_TAG")) {
                paletteUuid = extras.getString("PALETTE_UUID_TAG", "")
                paletteName = extras.getString(PALETTE_NAME, "")

                supportActionBar?.setTitle(AppR.string.color_picker)

                if (extras.containsKey(TEMPORARY_PALETTE)) {
                    // The string is parsed here, so text that is not a JSON array throws
                    // JSONException from onCreate.
                    temporaryPaletteDictionary = JSONArray(extras.getString(TEMPORARY_PALETTE))
                }
            } else if (extras.containsKey(TEMPORARY_PALETTE)) {
                temporaryPaletteDictionary = JSONArray(extras.getString(TEMPORARY_PALETTE))
                supportActionBar?.setTitle(AppR.string.color_picker)
            }
        }
    }

    /**
     * There are two modes. In accessory mode, room and scene UUIDs are both empty, and the
     * activity observes colour and temperature and writes them to the device. In bulb mode, the
     * view model loads the bulbs of the room or scene, and the activity finishes when it finds
     * none.
     */
    private fun setUpViewModel() {
        val isEditingAccessory = roomUuid.isEmpty() && sceneUuid.isEmpty()

        if (isEditingAccessory) {

            colorPickerViewModel.initializeAccessory(basicAnimationUuid, accessoryUuid, paletteUuid, temporaryPaletteDictionary)

            colorPickerViewModel.currentColor.observe(this, Observer {
                val hsv = FloatArray(3)
                // This converts to HSV with saturation and value in 0..1 and then scales them to
                // 0..100. For example, Color.RED gives [0, 1, 1], which becomes hue 0, saturation
                // 100 and brightness 100. A null colour ends the observer call early.
                Color.colorToHSV(colorPickerViewModel.currentColor.value ?: return@Observer, hsv)
                hsv[1] = hsv[1] * 100
                hsv[2] = hsv[2] * 100

                // Under WRITE_HSV every accessory gets the HSV write. Under WRITE_TEMP only
                // accessories whose isElements is false get it. Under NOT_WRITE the observer
                // returns before updating the palette view. Any other value, including null, skips
                // the write but still updates the palette view.
                when (colorPickerViewModel.accessoryWrite.value) {
                    WRITE_HSV -> {
                        colorPickerViewModel.accessory.value?.let { accessory ->
                            writeController.writeHSV(accessory, hsv.get(0), hsv.get(1), hsv.get(2))
                        }
                    }
                    WRITE_TEMP -> {
                        colorPickerViewModel.accessory.value?.let { accessory ->
                            if (!accessory.isElements)
                            writeController.writeHSV(accessory, hsv.get(0), hsv.get(1), hsv.get(2))
                        }
                    }
                    NOT_WRITE -> {
                        return@Observer
                    }
                }

                // The swatch gets the HSV components truncated to Int, so 59.9 becomes 59.
                paletteView.changeCurrentViewToColour(
                        colorPickerViewModel.currentColor.value!!, hsv.get(0).toInt(), hsv.get(1).toInt(), hsv.get(2).toInt())
            })

            // Only WRITE_TEMP sends a temperature, and it sends the mean of the range. Every other
            // write mode ignores temperature changes.
            colorPickerViewModel.minMaxMeanTemperature.observe(this, Observer {
                when (colorPickerViewModel.accessoryWrite.value) {
                    WRITE_TEMP -> {
                        colorPickerViewModel.accessory.value?.let { accessory ->
                            writeController?.writeTemperature(accessory, colorPickerViewModel.minMaxMeanTemperature.value!!.mean)
                        }
                    }
                }
            })

            // initialize and saveButtonPressed's circadian branch go by this flag, so it is copied
            // into the view model here.
            colorPickerViewModel.isSettingCircadianTemp = isSettingCircadianTemp

            // The observers are bound to this activity's lifecycle, which is not yet started in
            // onCreate. LiveData therefore delivers this value, and the colour set below, once the
            // activity starts, and the starting values are written to the accessory at that point.
            colorPickerViewModel.minMaxMeanTemperature.value = colorPickerViewModel.getMinMaxPanelTemperature(currentTemp)

            currentColor?.let { currentColor ->
                colorPickerViewModel.currentColor.value = currentColor
            }
        } else {
            // A scene needs an accessory UUID to find its bulbs.
            if (sceneUuid.isNotEmpty() && accessoryUuid.isEmpty()) {
                Log.e(TAG, "No accessory found for scene! Exiting...")
                finish()
            }

            // The action bar is passed in so the view model can work with it while loading the
            // bulbs.
            colorPickerViewModel.initializeBulbs(roomUuid, sceneUuid, accessoryUuid, supportActionBar)

            if (colorPickerViewModel.bulbs.value.isNullOrEmpty()) {
                Log.e(TAG, "No accessory found for scene! Exiting...")
                finish()
            }
        }
    }

    /**
     * When the colours tab is shown outside circadian mode and the palette has no colours, the tab
     * listener seeds one colour and makes it current. A CCT device gets the orange resource with
     * HSV 60/42/100, and any other device gets red with 0/100/100.
     */
    private fun setupColorPickerPager() {
        val tabSelectionListener = object : ColorPickerPagerAdapter.TabSelectionListener {
            override fun tabPositionChanged(position: Int) {
                if (!isSettingCircadianTemp && position == COLORS_FRAG_INDEX) {
                    if (colorPickerViewModel.palette.value?.colours?.isEmpty() == true) {
                        if (isCCTDevice()) {
                            colorPickerViewModel.currentColor.value = ContextCompat.getColor(this@BasicSceneCreatorActivity, AppR.color.orangeColor550)
                            paletteView.addColour(ContextCompat.getColor(this@BasicSceneCreatorActivity, AppR.color.orangeColor550), 60, 42, 100)
                        } else {
                            colorPickerViewModel.currentColor.value = Color.RED
                            paletteView.addColour(Color.RED, 0, 100, 100)
                        }
                    }
                }
            }
        }

        // The adapter receives the CCT flag so the page set can differ for CCT-only accessories.
        colorPickerPagerAdapter = ColorPickerPagerAdapter(tabSelectionListener, supportFragmentManager, isCCTDevice())

        if (!isCCTDevice()) {
            // Keeping two pages on either side alive means indices 0 to 2 stay loaded while the
            // tab strip jumps between the colours and advanced pages.
            pager.offscreenPageLimit = 2
        }
        pager.adapter = colorPickerPagerAdapter
        // Page changes come only from code: tabSelectedAtIndex, the advanced button and the
        // tutorial all set pager.currentItem.
        pager.setPagingEnabled(false)
    }

    /**
     * Tabs, palette controls, the add-colour and advanced buttons, the tutorial and the CCT picker
     * are configured in one pass. This runs after the view model and pager are ready, because it
     * reads the view model's palette, bulbs and flags and the pager's current item.
     */
    private fun initialize() {
        val extras = intent.extras

        if (extras != null && extras.getBoolean(IS_STARTING_TUTORIAL, false)) {
            // Posting defers the tutorial start until after onCreate returns. By then the root
            // layout is attached and the views the overlay points at exist. IS_CREATING_PALETTE
            // selects the palette creator tutorial, and anything else selects one colour fill.
            colorPickerRootLayout.post {
                colorPickerViewModel.isDisplayingTutorialType.value =
                        if (extras.getBoolean(IS_CREATING_PALETTE, false)) PALETTE_CREATOR else ONE_COLOR_FILL
                stepThroughPaletteCreatorTutorial()
            }
        }

        // There are four tab layouts. Circadian mode shows colours and temperature, opens on index
        // 1 and hides the strip. A CCT device shows a single temperature tab. An accessory with
        // white light shows three tabs that map one-to-one to pager indices. Any other case shows
        // colours and advanced, where strip index 1 maps to the advanced page in
        // tabSelectedAtIndex.
        if (colorPickerViewModel.isSettingCircadianTemp) {
            customTabStrip.setTabs(intArrayOf(AppR.string.colors, AppR.string.temperature), "Circadian Temperature Setting", this)
            customTabStrip.setCurrentTab(WHITES_FRAG_INDEX, true)

            // Hide the tab strip
            customTabStrip.visibility = View.GONE
            colorPickerViewModel.currentPage.value = WHITES_FRAG_INDEX
        } else if (isCCTDevice()) {
            customTabStrip.setTabs(
                    intArrayOf(AppR.string.temperature),
                    if (isCreatingBasicScene) "Basic Scene Creator" else "One Color Fill",
                    this
            )
            customTabStrip.setCurrentTab(WHITES_FRAG_INDEX, true)
            colorPickerViewModel.currentPage.value = COLORS_FRAG_INDEX
        } else if (colorPickerViewModel.hasWhiteLightTab.value == true) {
            customTabStrip.setTabs(
                    intArrayOf(AppR.string.colors, AppR.string.temperature, AppR.string.advanced),
                    if (isCreatingBasicScene) "Basic Scene Creator" else "One Color Fill",
                    this
            )
            customTabStrip.setCurrentTab(COLORS_FRAG_INDEX, true)
            colorPickerViewModel.currentPage.value = COLORS_FRAG_INDEX
        } else {
            customTabStrip.setTabs(intArrayOf(AppR.string.colors, AppR.string.advanced), "Color Picker", this)
            customTabStrip.setCurrentTab(COLORS_FRAG_INDEX, true)
            colorPickerViewModel.currentPage.value = COLORS_FRAG_INDEX
        }

        // Editing bulbs: hide the palette controls
        if (colorPickerViewModel.bulbs.value != null) {
            paletteView.visibility = View.GONE
            customTabStrip.visibility = View.GONE
            addColoursButtonLayout.visibility = View.GONE
        } else {
            if (isCreatingPalette) { // Only for editing when creating a palette
                addColoursButtonLayout.visibility = View.VISIBLE
            } else {
                addColoursButtonLayout.visibility = View.GONE
            }
        }

        paletteView.simpleScenePalette = isForSimpleScene
        paletteView.editing = true
        paletteView.setColoursArray(colorPickerViewModel.palette.value?.coloursArray)

        // The first palette colour becomes current. In accessory mode, the colour observer then
        // writes it once the activity starts.
        if (paletteView.coloursArray.isNotEmpty()) {
            colorPickerViewModel.currentColor.value = paletteView.coloursArray[0]
        }

        paletteView.selectColourAtIndex(0)
        paletteView.clipChildren = true
        editingPaletteOverlay.visibility = View.INVISIBLE
        paletteDeleteIcon.visibility = View.INVISIBLE

        // A view's window position is only known after layout, so the delete icon's rectangle is
        // measured in the first global layout callback. The listener then removes itself so the
        // bounds are set once. The palette view receives the rectangle in window coordinates.
        paletteDeleteIcon.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Get the deletion UI rect
                val position = intArrayOf(0, 0)
                paletteDeleteIcon.getLocationInWindow(position)
                paletteView.setDeletionRectBounds(Rect(position.get(0), position.get(1), position.get(0) + paletteDeleteIcon.measuredWidth, position.get(1) + paletteDeleteIcon.measuredHeight))

                // Get rid of the observer
                paletteDeleteIcon.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })

        // Hide paletteView if we're setting circadian temperature
        paletteViewLayout.visibility = if (colorPickerViewModel.isSettingCircadianTemp) View.GONE else View.VISIBLE

        // addColour reports whether a colour was added. A simple-scene palette accepts a new white
        // only while it holds fewer than 7 colours, so at 7 colours the result is false and the
        // maximum-colours dialog is shown. Other palettes try the add every time and also show the
        // dialog when it fails.
        addColoursButton.setOnClickListener {
            val isColorAdded = if (isForSimpleScene && paletteView.coloursArray.size < 7) {
                paletteView.addColour(Color.WHITE, 0, 100, 100)
            } else if (!isForSimpleScene) {
                paletteView.addColour(Color.WHITE, 0, 100, 100)
            } else {
                false
            }

            if (isColorAdded) {
                colorPickerViewModel.currentColor.value = Color.WHITE

                // Step 3 of the palette creator tutorial asks the user to add a colour, so a
                // successful add there moves the tutorial forward and stops the flashing.
                if (colorPickerViewModel.isDisplayingTutorialType.value == PALETTE_CREATOR && tutorialView != null && tutorialView?.tutorialStep == 3) {
                    stepThroughPaletteCreatorTutorial()
                    stopFlashingAddButton()
                }

                return@setOnClickListener
            }

            AlertDialog.Builder(this)
                    .setMessage(getString(AppR.string.maximumColors))
                    .setPositiveButton(getString(AppR.string.ok), null)
                    .show()
        }

        // The button toggles between the colours and advanced pages. On any other page it returns
        // to colours.
        advancedColorPicker.setOnClickListener {
            if (pager.currentItem == COLORS_FRAG_INDEX) {
                customTabStrip.setCurrentTab(ADVANCED_FRAG_INDEX, true)
            } else {
                customTabStrip.setCurrentTab(COLORS_FRAG_INDEX, true)
            }
        }

        // NOT_WRITE equals 0, the same value tutorialSkipButtonClicked stores when the tutorial
        // ends. Any other tutorial type already in the view model therefore resumes the tutorial
        // here.
        if (colorPickerViewModel.isDisplayingTutorialType.value != NOT_WRITE) {
            stepThroughPaletteCreatorTutorial()
        }

        // The CCT picker exists only when the whites page is loaded. It is synced only when that
        // page is showing and both a colour and a temperature range are known.
        if (colorPickerViewModel.currentColor.value != null && colorPickerViewModel.minMaxMeanTemperature.value != null) {
            if (pager.currentItem == WHITES_FRAG_INDEX && findViewById<CCTColorPicker?>(R.id.cctColorPicker) != null) {
                findViewById<CCTColorPicker>(R.id.cctColorPicker).setColorAndTemperature(colorPickerViewModel.currentColor.value, colorPickerViewModel.minMaxMeanTemperature.value!!, true)
            }
        }
    }

    /**
     * With a white-light tab, strip indices match pager indices. The advanced button is hidden on
     * the whites page, and its icon switches between the advanced and wheel images. Without that
     * tab the strip has two entries, so index 1 opens pager page 2: tapping the second tab shows
     * the advanced page.
     */
    override fun tabSelectedAtIndex(index: Int) {
        pager?.let { pager ->
            if (colorPickerViewModel.hasWhiteLightTab.value == true) {
                when (index) {
                    COLORS_FRAG_INDEX -> {
                        colorPickerViewModel.currentPage.value = COLORS_FRAG_INDEX

                        advancedColorPicker.visibility = View.VISIBLE
                        pager.currentItem = COLORS_FRAG_INDEX

                        advancedColorPicker.setImageResource(AppR.drawable.ic_advanced_color_picker)
                    }
                    WHITES_FRAG_INDEX -> {
                        colorPickerViewModel.currentPage.value = WHITES_FRAG_INDEX

                        advancedColorPicker.visibility = View.INVISIBLE
                        pager.currentItem = WHITES_FRAG_INDEX
                    }
                    ADVANCED_FRAG_INDEX -> {
                        colorPickerViewModel.currentPage.value = ADVANCED_FRAG_INDEX

                        advancedColorPicker.visibility = View.VISIBLE
                        pager.currentItem = ADVANCED_FRAG_INDEX

                        advancedColorPicker.setImageResource(AppR.drawable.ic_colour_wheel_oval)
                    }
                }
            } else {
                when (index) {
                    COLORS_FRAG_INDEX -> {
                        pager.currentItem = COLORS_FRAG_INDEX

                        colorPickerViewModel.currentPage.value = COLORS_FRAG_INDEX
                    }
                    1 -> {
                        pager.currentItem = ADVANCED_FRAG_INDEX

                        colorPickerViewModel.currentPage.value = ADVANCED_FRAG_INDEX
                    }
                }
            }
        }
    }

    /**
     * The save item is hidden while a non-empty bulb list is being edited. Bulbs are saved by
     * backButtonPressed.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater = menuInflater
        inflater.inflate(AppR.menu.menu_save, menu)

        if (colorPickerViewModel.bulbs.value?.isEmpty() == false) {
            menu?.findItem(AppR.id.action_save)?.isVisible = false
        }

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> backButtonPressed()
            AppR.id.action_save -> saveButtonPressed()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * Bulbs are saved before the activity closes, and finish waits in the coroutine until
     * saveBulbs returns. With no accessory and NOT_WRITE, the user must choose between save and
     * discard. In every other case the activity closes at once.
     */
    private fun backButtonPressed() {
        if (colorPickerViewModel.bulbs.value != null) {
            launch {
                colorPickerViewModel.saveBulbs()
                finish()
            }
        } else if (colorPickerViewModel.accessoryWrite.value == NOT_WRITE && colorPickerViewModel.accessory.value == null) {
            AlertDialog.Builder(this)
                    .setTitle(getString(AppR.string.unsavedChanges))
                    .setMessage(getString(AppR.string.unsavedChangesMessage))
                    .setCancelable(false)
                    .setPositiveButton(getString(AppR.string.save), { _, _ ->
                        saveButtonPressed()
                    })
                    .setNegativeButton(getString(AppR.string.discard), { _, _ ->
                        finish()
                    })
                    .show()
        } else {
            finish()
        }
    }

    /**
     * The branches are checked in order, so the basic-scene and palette flags win over the
     * group-scene, circadian and palette-save paths. With an accessory present and none of these
     * flags set, the method does nothing.
     */
    private fun saveButtonPressed() {
        if (isCreatingBasicScene || isCreatingPalette) { // Only for editing when creating a palette

            // The Realm instance is closed when use returns. After that, the result is only
            // checked for null and its fields are not read.
            val palette = Realm.getDefaultInstance().use {
                return@use it.where<Palette>().equalTo(Palette::uuid.name, paletteUuid).findFirst()
            }

            // An unknown palette UUID, including an empty one, leads to the name dialog. A known
            // UUID updates that palette in place and returns its UUID and the current colour.
            if (palette == null) {
                showSaveDialog()
            } else {
                PaletteDAO.updatePalette(paletteView.coloursArray, paletteUuid)

                val intent = Intent()
                        .putExtra("PALETTE_UUID_TAG", paletteUuid)
                        .putExtra("COLOR", colorPickerViewModel.currentColor.value)

                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        } else if (isComingFromGroupScene) {
            val data = Intent()
                    .putExtra("COLOR", colorPickerViewModel.currentColor.value)

            setResult(Activity.RESULT_OK, data)
            finish()
        } else if (isSettingCircadianTemp) {
            // The colour's brightness is forced to full before it is returned. For example, HSV
            // (30, 0.5, 0.4) comes back as (30, 0.5, 1). This call requires currentColor to be
            // non-null.
            val hsv = FloatArray(3)
            Color.colorToHSV(colorPickerViewModel.currentColor.value!!, hsv)
            hsv[2] = 1.toFloat()

            val data = Intent()
                    .putExtra("TEMPERATURE", colorPickerViewModel.minMaxMeanTemperature.value?.mean)
                    .putExtra("COLOR", Color.HSVToColor(hsv))
                    .putExtra("TimeOfDay", tod)

            setResult(Activity.RESULT_OK, data)
            finish()
        } else if (colorPickerViewModel.accessory.value == null) {
            if (!paletteUuid.isBlank()) {
                colorPickerViewModel.palette.value?.uuid = paletteUuid
            }

            launch {
                colorPickerViewModel.savePalette(paletteView.coloursArray, paletteName)

                val data = Intent()
                        .putExtra("PALETTE_UUID_TAG", colorPickerViewModel.palette.value?.uuid)
                        .putExtra("COLOR", colorPickerViewModel.currentColor.value)

                setResult(Activity.RESULT_OK, data)
                finish()
            }
        }
    }

    /**
     * The result is true only when an accessory is loaded and its isElements is true. For bulbs or
     * palette-only use it is false.
     */
    fun isCCTDevice(): Boolean {
        return colorPickerViewModel.accessory.value?.isElements == true
    }

    /**
     * The default name is the basic animation's name, or empty when there is no basic animation.
     * When the animation exists but its name is null, no dialog is shown. The listener owns the
     * rest of the save flow and calls displayOverwritePrompt when the name is taken.
     */
    private fun showSaveDialog() {
        // Not currently editing, show dialog
        val defaultName = if (colorPickerViewModel.basicAnimation.value != null) {
            colorPickerViewModel.basicAnimation.value?.name
        } else {
            ""
        }

        val textDialog = defaultName?.let { name ->
            TextInputDialog(getString(AppR.string.savePalette), name, message = getString(AppR.string.saveMessage))
        }

        textDialog?.let { it.setListener(BasicSceneCreatorActivityShowSaveDialogListener(this, it)) }
        textDialog?.show(supportFragmentManager, TAG)
    }

    /**
     * OK stores the name and clears isCreatingPalette. For a basic scene, the animation is saved
     * under that name. Otherwise saveButtonPressed runs again. Because isCreatingPalette and
     * isCreatingBasicScene are now both false, it falls through to the later branches, and without
     * an accessory it saves the palette under paletteName.
     */
    fun displayOverwritePrompt(text: String) {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(String.format(getString(AppR.string.auroraAnimationOverwrite), colorPickerViewModel.palette.value?.name))
                .setPositiveButton(getString(AppR.string.ok), { _, _ ->
                    paletteName = text
                    isCreatingPalette = false
                    // A basic scene is saved over the animation of that name, as the name dialog
                    // saves a new one.
                    if (isCreatingBasicScene) {
                        launch {
                            colorPickerViewModel.saveBasicAnimation(text, pager.currentItem == WHITES_FRAG_INDEX || isCCTDevice())
                            setResult(Activity.RESULT_OK)
                            finish()
                        }
                    } else {
                        saveButtonPressed()
                    }
                })
                .setNegativeButton(getString(AppR.string.cancel), { dialog, _ ->
                    dialog.dismiss()
                })
                .show()
    }

    /**
     * Each call shows the step after tutorialView.tutorialStep and then stores that step. Past the
     * last step (8 for one colour fill, 6 for the palette creator), the method skips the tutorial
     * and returns without storing a step. If the tutorial type is neither value, nothing is shown
     * but the step still advances.
     */
    fun stepThroughPaletteCreatorTutorial() {
        if (tutorialView == null) {
            val tv = TutorialView(this, 0, this)
            tv.elevation = 50f

            tutorialView = tv
            colorPickerRootLayout.addView(tv)
        }

        tutorialView?.visibility = View.VISIBLE

        // Advance to the next tutorial step
        val nextStep: Int? = tutorialView?.tutorialStep?.plus(1)

        when (colorPickerViewModel.isDisplayingTutorialType.value) {
            ONE_COLOR_FILL -> {
                when (nextStep) {
                    1 -> {
                        // The tab strip stays disabled while the tutorial is shown. On API 21 and
                        // later the status bar takes the overlay colour.
                        customTabStrip.setIsEnabled(false)

                        if (android.os.Build.VERSION.SDK_INT >= 21) {
                            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                            window.statusBarColor = ContextCompat.getColor(this, AppR.color.tutorialOverlay)
                        }

                        tutorialView?.oneColorFillIntro(colorPickerRootLayout)
                    }
                    2 -> {
                        tutorialView?.oneColorFillColorsTab(colorPickerRootLayout, customTabStrip)
                    }
                    3 -> {
                        tutorialView?.oneColorFillSelectColor(colorPickerRootLayout, customTabStrip, paletteView)
                    }
                    4 -> {
                        tutorialView?.oneColorFillAdjustBrightness()
                    }

                    // The strip is enabled only around the tab switch to the whites page and
                    // disabled again for the rest of the step. Step 7 does the same for the
                    // advanced page.
                    5 -> {
                        customTabStrip.setIsEnabled(true)
                        customTabStrip.setCurrentTab(WHITES_FRAG_INDEX, true)
                        colorPickerViewModel.currentPage.value = WHITES_FRAG_INDEX

                        customTabStrip.setIsEnabled(false)
                        tutorialView?.oneColorFillWhitesTab(customTabStrip, colorPickerRootLayout)
                    }

                    6 -> {
                        tutorialView?.oneColorFillAdjustTemp(customTabStrip, colorPickerRootLayout, paletteView)
                    }

                    7 -> {
                        customTabStrip.setIsEnabled(true)
                        customTabStrip.setCurrentTab(ADVANCED_FRAG_INDEX, true)
                        colorPickerViewModel.currentPage.value = ADVANCED_FRAG_INDEX

                        customTabStrip.setIsEnabled(false)
                        tutorialView?.oneColorFillAdvancedTab(customTabStrip, colorPickerRootLayout)
                    }

                    8 -> {
                        tutorialView?.oneColorFillComplete(colorPickerRootLayout)
                    }
                    else -> {
                        tutorialSkipButtonClicked()
                        return
                    }
                }
            }
            PALETTE_CREATOR -> {
                when (nextStep) {
                    1 -> {
                        customTabStrip.setIsEnabled(false)

                        if (android.os.Build.VERSION.SDK_INT >= 21) {
                            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                            window.statusBarColor = ContextCompat.getColor(this, AppR.color.tutorialOverlay)
                        }

                        tutorialView?.paletteCreatorIntro(colorPickerRootLayout)
                    }
                    2 -> {
                        tutorialView?.paletteCreatorAdjustColor(customTabStrip, colorPickerRootLayout, paletteView)
                    }
                    // Step 3 flashes the add button until the add-colour click or step 4 stops it.
                    3 -> {
                        tutorialView?.paletteCreatorAddColor(paletteView)
                        startFlashingAddButton()
                    }
                    4 -> {
                        tutorialView?.paletteCreatorRearrangePalette()
                        stopFlashingAddButton()
                    }
                    5 -> {
                        tutorialView?.paletteCreatorDeleteColor(customTabStrip)
                    }
                    6 -> {
                        tutorialView?.paletteCreatorComplete(colorPickerRootLayout)
                    }
                    else -> {
                        tutorialSkipButtonClicked()
                        return
                    }
                }
            }
        }

        nextStep?.let { nextStep ->
            tutorialView?.tutorialStep = nextStep
        }
    }

    /**
     * The animation fades between full and 30% opacity over 500 ms each way. It repeats until
     * stopFlashingAddButton clears it.
     */
    private fun startFlashingAddButton() {
        val anim = AlphaAnimation(1.0f, 0.3f)
        anim.duration = 500
        anim.interpolator = LinearInterpolator()
        anim.repeatCount = Animation.INFINITE
        anim.repeatMode = Animation.REVERSE
        addColoursButton.startAnimation(anim)
    }

    private fun stopFlashingAddButton() {
        addColoursButton.clearAnimation()
    }

    override fun tutorialDoneButtonClicked(tutorialStep: Int) {
        stepThroughPaletteCreatorTutorial()
    }

    /**
     * Overlay cleanup happens only when a tutorial is active. Setting the type to 0 makes the
     * resume check in initialize fail later. The status bar colour is restored on API 21 and later
     * in every case.
     */
    override fun tutorialSkipButtonClicked() {
        if (colorPickerViewModel.isDisplayingTutorialType.value != NOT_WRITE && tutorialView != null) {
            colorPickerRootLayout.removeView(tutorialView)

            customTabStrip.setIsEnabled(true)

            colorPickerViewModel.isDisplayingTutorialType.value = 0

            tutorialView = null

            stopFlashingAddButton()
        }

        if (android.os.Build.VERSION.SDK_INT >= 21) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = ContextCompat.getColor(this, AppR.color.statusBarColor)
        }
    }

    /**
     * Setting the current colour triggers the accessory write observer in accessory mode. The
     * updateColorWheel flag tells whatever observes it to move the colour wheel to the new colour.
     */
    override fun paletteViewSelectedColor(color: Int, hue: Int, saturation: Int, brightness: Int) {
        colorPickerViewModel.currentColor.value = color
        colorPickerViewModel.updateColorWheel.value = true
    }

    override fun paletteViewStartedEditing() {
        editingPaletteOverlay.visibility = View.VISIBLE
        paletteDeleteIcon.visibility = View.VISIBLE
    }

    override fun paletteViewFinishedEditing() {
        editingPaletteOverlay.visibility = View.INVISIBLE
        paletteDeleteIcon.visibility = View.INVISIBLE
    }

    override fun paletteViewCanAddColors(canAddColors: Boolean) {
        // Do nothing
    }

    override fun paletteViewSelectedColor(color: Int, temperature: Int, brightness: Int) {
        // Do nothing
    }

    /**
     * The fragment indices are the pager positions used in tabSelectedAtIndex. NOT_WRITE,
     * WRITE_HSV and WRITE_TEMP are the accessoryWrite modes. ONE_COLOR_FILL and PALETTE_CREATOR
     * are the tutorial types, and 0 means no tutorial.
     */
    companion object {
        const val TAG = "BasicSceneCreatorAct"

        const val TOTAL_COLOR_PICKER_TAB_ITEMS = 3
        const val COLORS_FRAG_INDEX = 0
        const val WHITES_FRAG_INDEX = 1
        const val ADVANCED_FRAG_INDEX = 2

        const val IS_CREATING_BASIC_SCENE = "IS_CREATING_BASIC_SCENE"
        const val IS_CREATING_PALETTE = "IS_CREATING_PALETTE"
        const val IS_STARTING_TUTORIAL = "IS_STARTING_TUTORIAL"
        const val PALETTE_CREATOR = 2
        const val ONE_COLOR_FILL = 1

        const val PALETTE_NAME = "PALETTE_NAME"
        const val TEMPORARY_PALETTE = "TEMPORARY_PALETTE"

        const val NOT_WRITE = 0
        const val WRITE_HSV = 1
        const val WRITE_TEMP = 2
    }
}
