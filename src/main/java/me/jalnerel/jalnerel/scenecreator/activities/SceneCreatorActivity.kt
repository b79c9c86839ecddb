/*
 * Hosts the scene editor, a two-page pager for motion and paint that shares one
 * SceneEditViewModel, plus a palette preview, a brightness slider and a save flow. onCreate builds
 * the views, then attaches LiveData observers to the view model, then reads the launch intent,
 * which must name an aurora and, for edits, an animation. A new effect at once opens
 * PalettesActivity for a base palette, and cancelling that pick closes the editor. Palette picks
 * come back through onActivityResult and replace both the motion and paint palettes. Saving goes
 * through a name dialog and, when needed, an overwrite prompt, and the view model reports the save
 * progress back as codes.
 */
package me.jalnerel.jalnerel.scenecreator.activities

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentPagerAdapter
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.slider.Slider
import com.google.android.material.snackbar.Snackbar

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.R as AppR
import me.jalnerel.jalnerel.activities.ServiceBoundActivity
import me.jalnerel.jalnerel.customui.ColourPaletteDrawable
import me.jalnerel.jalnerel.customui.CustomSlider
import me.jalnerel.jalnerel.customui.CustomTabStrip
import me.jalnerel.jalnerel.customui.MainViewTabPager
import me.jalnerel.jalnerel.customui.TutorialView
import me.jalnerel.jalnerel.dialogfragments.TextInputDialog
import me.jalnerel.jalnerel.models.Animation
import me.jalnerel.jalnerel.models.Characteristic
import me.jalnerel.jalnerel.models.dao.AccessoryRealmFinder
import me.jalnerel.jalnerel.models.dao.AnimationDAO
import me.jalnerel.jalnerel.models.dao.PaletteDAO
import me.jalnerel.jalnerel.nanoleafclient.HomeSyncV2
import me.jalnerel.jalnerel.scenecreator.R
import me.jalnerel.jalnerel.scenecreator.adapters.SceneCreatorPagerAdapter
import me.jalnerel.jalnerel.scenecreator.fragments.SceneEditPaintFragment
import me.jalnerel.jalnerel.scenecreator.utils.Utils
import me.jalnerel.jalnerel.scenecreator.viewmodels.SceneEditViewModel
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers
import me.jalnerel.jalnerel.utilities.intentTo
import me.jalnerel.jalnerel.utilities.dashboard.BasicSceneCreator

/**
 * Implements the tutorial and tab-strip callbacks, and runs coroutines on the main thread by
 * delegating CoroutineScope to MainScope().
 */
class SceneCreatorActivity : ServiceBoundActivity(), TutorialView.TutorialViewListener, CustomTabStrip.CustomTabStripDelegate, CoroutineScope by MainScope() {

    private var startedColorTutorial              : Boolean = false
    /**
     * True only while the base-palette pick for a new effect is still open. Every palette button
     * resets it to false. While it is true, a cancelled pick finishes the activity and a
     * successful pick skips the delayed display command.
     */
    private var isOnFirstStepSelectPalette          : Boolean = false

    /**
     * Starts true when an existing effect is edited. For a new effect the first successful palette
     * result sets it, and it selects which branch of onActivityResult runs.
     */
    private var firstPaletteChosen                  : Boolean = false

    /**
     * Scoped to this activity by the viewModels delegate, so it outlives configuration changes.
     */
    private val vm                                  by viewModels<SceneEditViewModel>()
    /**
     * Assigned in setUpView. Reading it before onCreate throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var sceneCreatorPagerAdapter  : FragmentPagerAdapter

    /**
     * Passed on as TEMPORARY_PALETTE by editPaletteButtonPressed only when it is non-null.
     */
    private var temporaryPaletteString              : String? = null
    /**
     * Non-null only from createTutorial until tutorialSkipButtonClicked. The observers use safe
     * calls, so tutorial events are ignored while no tutorial view exists.
     */
    private var tutorialView                        : TutorialView? = null

    /**
     * Set to false on every onResume and to true by a runnable posted 5000 ms later.
     */
    private var connectionAttempted = false

    companion object {
        /**
         * The two index constants must match the order of the tab labels passed to setTabs, which
         * is motion then paint.
         */
        const val TOTAL_SCENE_CREATOR_TAB_ITEMS  = 2
        const val MOTION_FRAG_INDEX              = 0
        const val PAINT_FRAG_INDEX               = 1

        const val PALETTE_TYPE                   = "PALETTE_TYPE"
        const val PALETTE_SWAP                   = "PALETTE_SWAP"
        const val FIRST_STEP_CHOOSE_PALETTE      = "FIRST_STEP_CHOOSE_PALETTE"
        const val TAG                            = "SceneCreatorActivity"

        /**
         * All three palette launches use this one request code, so onActivityResult cannot tell
         * which button started the pick. It relies on isOnFirstStepSelectPalette and
         * firstPaletteChosen instead.
         */
        private const val PALETTE_PICKER_RESULT  = 55

        const val FIREBASE_EVENT_LABEL           = "Scene Creator"
    }

    /**
     * setUpView must run first, because setupViewModel and parseIntent both look up views that
     * only exist after setContentView.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setUpView()
        setupViewModel()
        parseIntent()

        if (!startedColorTutorial && intent?.extras != null) {
            intent.getBooleanExtra("IS_STARTING_TUTORIAL", false)
        }
    }

    private fun setUpView() {
        setContentView(R.layout.activity_aurora)

        val auroraPagerAdapter = SceneCreatorPagerAdapter(supportFragmentManager)
        sceneCreatorPagerAdapter = auroraPagerAdapter
        val pager = findViewById<MainViewTabPager>(R.id.sceneCreatorPager)
        // With two pages the limit is 2 - 1 = 1, which keeps both fragments alive when the tab
        // changes. Swiping is disabled, so only the tab strip can change the page.
        pager.offscreenPageLimit = sceneCreatorPagerAdapter.count - 1
        pager.adapter = sceneCreatorPagerAdapter
        pager.setPagingEnabled(false)

        // statusBarColor exists only from API 21 on, and the system bar flag must be set before
        // the colour takes effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)  {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = ContextCompat.getColor(this, AppR.color.statusBarColor)
        }

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        findViewById<TextView>(R.id.toolbarTitle).text = getString(AppR.string.sceneCreator)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Clips the palette preview to the outline of its background.
        findViewById<ImageView>(R.id.paletteImageView).clipToOutline = true
        findViewById<ConstraintLayout>(R.id.paletteLayout).setOnClickListener {
            swapPaletteButtonPressed()
        }
        findViewById<ImageView>(R.id.editIconImageView).setOnClickListener {
            editPaletteButtonPressed()
        }
        // This activity is the strip's delegate, so a tap reaches tabSelectedAtIndex with 0 for
        // motion and 1 for paint.
        findViewById<CustomTabStrip>(R.id.customTabStrip).setTabs(intArrayOf(AppR.string.motion, AppR.string.paint), FIREBASE_EVENT_LABEL, this)
    }

    private fun setupViewModel() {
        // Read once at start-up from shared preferences.
        vm.showSeizureWarning = SharedPreferenceHelpers.getShowSeizureWarning(this)

        //Save Progress Changes
        vm.saveProgress.observe(this, androidx.lifecycle.Observer {
            // The save codes are 0 while saving, 1 on success, -1 on failure and -2 when the
            // device is out of memory. Any other value is ignored.
            when(it) {
                0 -> {
                    showSceneSavingSnackbar()
                }
                1 -> {
                    showSceneSavedResultSnackbar(getString(AppR.string.sceneSaved))
                    // Hands the saved name back to the caller with RESULT_OK before the activity
                    // closes.
                    setResult(RESULT_OK,Intent().putExtra("ANIMATION_NAME", vm.animationName))
                    finish() //Finish when saved successfully
                }
                -1 -> {
                    showSceneSavedResultSnackbar(getString(AppR.string.sceneSaveFailed))
                }
                -2 -> {
                    showOutOfMemoryDialog()
                }
            }
        })

        vm.paletteAction.observe(this, androidx.lifecycle.Observer {
            // Lets the fragments trigger the same palette flows as the toolbar controls: 0 for
            // new, 1 for swap and 2 for edit.
            when(it) {
                0->newPaletteButtonPressed()
                1->swapPaletteButtonPressed()
                2->editPaletteButtonPressed()
                else -> Unit
            }
        })

        vm.tutorialAction.observe(this, androidx.lifecycle.Observer {
            when(it) {
                // Code 2 shows the tutorial's unavailable toast, and code 3 tells the tutorial
                // that palette creation is finished. Both are skipped when no tutorial view
                // exists.
                2 -> tutorialView?.showUnavailableToast()
                3 -> tutorialView?.paletteCreatorComplete(findViewById<MainViewTabPager>(R.id.sceneCreatorPager))
                else -> Unit
            }
        })

        vm.tutorialObjectiveCompleted.observe(this, androidx.lifecycle.Observer {
            if(it) stepThroughSceneCreatorTutorial()
        })

        vm.motionPalette.observe(this, androidx.lifecycle.Observer {
            // Redraws the preview from a mutable copy of the colours. A null palette or a null
            // colour array leaves the old image in place.
            it?.coloursArray?.let { paletteColors ->
                findViewById<ImageView>(R.id.paletteImageView).setImageDrawable(ColourPaletteDrawable(paletteColors.toMutableList()))
            }
        })

        vm.currentPlugin.observe(this, androidx.lifecycle.Observer {
            // Clearing the plugin removes the badge from the paint tab.
            if(it == null) findViewById<CustomTabStrip>(R.id.customTabStrip).removeNotificationBadge(PAINT_FRAG_INDEX)
        })


        // Only drags by the user are forwarded. When the brightness observer in parseIntent sets
        // the slider in code, fromUser is false, so the value is not sent back to the device.
        findViewById<CustomSlider>(R.id.brightnessSeekBar).slider.addOnChangeListener { slider, value, fromUser ->
            if (fromUser) {
                vm.brightnessSliderValueChanged(value.toInt())
            }
        }

        findViewById<CustomSlider>(R.id.brightnessSeekBar).slider.addOnSliderTouchListener( object : Slider.OnSliderTouchListener {
            override fun onStartTrackingTouch(slider: Slider) {
            }

            // When the slider is released, the event is logged, the colour tutorial moves one step
            // on if it is showing, and the state is then re-read from the accessory.
            override fun onStopTrackingTouch(slider: Slider) {
                JalnerelApplication.mLoggingInstance.sendFirebaseEvent("SCENE_CREATOR","paint_brightness_changed")

                if (vm.isDisplayingColorTutorial) {
                    vm.tutorialStep++
                }

                vm.updateStateFromAccessory() //for updating based on other changes
            }
        })

    }

    /**
     * Everything inside the let block runs only when the intent carries extras. The palette and
     * tab setup after it always runs.
     */
    private fun parseIntent() {
        intent?.extras?.let {
            val auroraUUID = it.getString("AURORA_UUID_EXTRA")
            vm.isEditFromPaint = intent.getBooleanExtra("IS_CREATING_PAINT_EFFECT", false)
            // Entering from paint marks the editor as static before any tab is chosen.
            if(vm.isEditFromPaint) vm.isEditingStatic.value = true

            // If no aurora matches the UUID, the activity returns RESULT_CANCELED and finishes.
            if (!vm.initializeAurora(auroraUUID)) {
                Log.e(TAG,"Could not find aurora! Make sure AURORA_UUID_EXTRA is set")
                setResult(RESULT_CANCELED)
                finish()
            }

            vm.brightnessCharacteristic.observe(this, androidx.lifecycle.Observer { brightnessCharacteristic ->
                if (brightnessCharacteristic.value != null) {
                    // The characteristic value is cast to Long and shown on the slider. A null
                    // value leaves the slider unchanged.
                    findViewById<CustomSlider>(R.id.brightnessSeekBar).slider.value = (brightnessCharacteristic.value as Long).toFloat()
                }
            })

            // A missing name becomes the empty string.
            vm.animationName = it.getString("ANIMATION_NAME_EXTRA") ?: ""
            // Without IS_EDITING_EFFECT a fresh Animation is created and isNewEffect is set.
            // Otherwise the animation is loaded from ANIMATION_UUID_EXTRA and firstPaletteChosen
            // is set, so later palette picks also refresh the display.
            if (!intent.getBooleanExtra("IS_EDITING_EFFECT", false)) { // create new effect
                vm.currentEditingAnimation = Animation()
                vm.isFirstMotionSelected.value = false
                vm.isNewEffect = true
            } else {
                //load current effect to edit
                firstPaletteChosen = true
                if (!vm.initializeAnimation(intent.getStringExtra("ANIMATION_UUID_EXTRA"))) {
                    Log.e(TAG,"Could not find animation! Make sure ANIMATION_UUID_EXTRA is set")
                    setResult(RESULT_CANCELED)
                    finish()
                }
            }
        }

        vm.motionPalette.value = if ( vm.isNewEffect )
                                // The !! requires a stored last-used palette, and it throws
                                // NullPointerException when getLastUsedPalette returns null.
                                Utils.getLastUsedPalette(this)!!
                             else
                                vm.currentEditingAnimation.palette


        // The paint palette uses the secondary palette only when an existing effect with an
        // overlay is edited. In every other case it uses the last-used palette.
        vm.paintPalette.value = if (vm.isNewEffect || !vm.currentEditingAnimation.hasOverlay)
                                     Utils.getLastUsedPalette(this)!!
                                else
                                     vm.currentEditingAnimation.secondaryPalette


        // A new effect is first seeded with the last-used palette. The picker then opens flagged
        // as the first step and receives the tutorial flags, the accessory UUID and the accessory
        // name.
        if (vm.isNewEffect) { //prompt user to select base palette on new effect
            vm.currentEditingAnimation.palette = vm.motionPalette.value
            isOnFirstStepSelectPalette = true
            val paletteIntent = Intent(this@SceneCreatorActivity, PalettesActivity::class.java)
            paletteIntent.putExtra(FIRST_STEP_CHOOSE_PALETTE, isOnFirstStepSelectPalette)
            paletteIntent.putExtra("IS_STARTING_PALETTE_TUTORIAL", intent.getBooleanExtra("IS_STARTING_PALETTE_TUTORIAL", false))
            paletteIntent.putExtra("IS_STARTING_SCENE_CREATOR_TUTORIAL", intent.getBooleanExtra("IS_STARTING_SCENE_CREATOR_TUTORIAL", false))
            paletteIntent.putExtra("AURORA_UUID_EXTRA", vm.accessory.uuid)
            paletteIntent.putExtra("HEADER_TITLE_TAG", vm.accessory.name)
            startActivityForResult(paletteIntent, PALETTE_PICKER_RESULT)
            // The value is read back from paletteIntent, which copied it from the launch intent,
            // so it equals the launch extra.
            vm.isDisplayingSceneCreatorTutorial = paletteIntent.getBooleanExtra("IS_STARTING_SCENE_CREATOR_TUTORIAL", false)
        }
        findViewById<TextView>(R.id.toolbarSubtitle).text = vm.accessory.name
        // The paint tab opens when the editor was launched from paint, otherwise the motion tab.
        if (vm.isEditFromPaint) findViewById<CustomTabStrip>(R.id.customTabStrip).setCurrentTab(PAINT_FRAG_INDEX,true)
        else findViewById<CustomTabStrip>(R.id.customTabStrip).setCurrentTab(MOTION_FRAG_INDEX,true)
    }

    private fun stepThroughSceneCreatorTutorial() {

    }

    override fun tabSelectedAtIndex(index: Int) {
        // Any tab other than motion counts as static editing.
        vm.isEditingStatic.value = (index != MOTION_FRAG_INDEX)

        val pager = findViewById<MainViewTabPager?>(R.id.sceneCreatorPager)
        when(index) {
            MOTION_FRAG_INDEX ->pager?.let{ it.currentItem = MOTION_FRAG_INDEX }
            PAINT_FRAG_INDEX ->pager?.let{ it.currentItem = PAINT_FRAG_INDEX }
        }

        // Moving to paint while a plugin is active badges the motion tab and clears the paint
        // badge. It then turns the overlay on with checkPreviouslyTransparent set to true on every
        // initialized paint fragment. Setting a LiveData value on the main thread notifies active
        // observers at once, so the flag is true while they react, and it is cleared again right
        // after.
        if(index == 1 && vm.currentPlugin.value  != null) {
            findViewById<CustomTabStrip>(R.id.customTabStrip).setNotificationBadge(MOTION_FRAG_INDEX)
            findViewById<CustomTabStrip>(R.id.customTabStrip).removeNotificationBadge(PAINT_FRAG_INDEX)

            supportFragmentManager.fragments.forEach {
                if(it is SceneEditPaintFragment) {
                    if(it.isAuroraViewInitialized()) {
                        it.checkPreviouslyTransparent = true
                    }
                }
            }

            vm.isDisplayOverlay.value = true

            supportFragmentManager.fragments.forEach {
                if(it is SceneEditPaintFragment) {
                    if(it.isAuroraViewInitialized()) {
                        it.checkPreviouslyTransparent = false
                    }
                }
            }
        } else if(index == 0) {

            // On return to motion while the overlay is showing, the paint tab is badged only if
            // its aurora view still has transparent parts, and the overlay is then hidden. A paint
            // fragment whose aurora view is not initialized makes the method return first, and the
            // overlay stays on.
            findViewById<CustomTabStrip>(R.id.customTabStrip).removeNotificationBadge(MOTION_FRAG_INDEX)

            if(vm.isDisplayOverlay.value == true) {
                supportFragmentManager.fragments.forEach {
                    if(it is SceneEditPaintFragment) {
                        if(it.isAuroraViewInitialized()) {
                            if(it.auroraView.doesNotHaveTransparent()) {
                                findViewById<CustomTabStrip>(R.id.customTabStrip).removeNotificationBadge(PAINT_FRAG_INDEX)
                            } else {
                                findViewById<CustomTabStrip>(R.id.customTabStrip).setNotificationBadge(PAINT_FRAG_INDEX)
                            }
                        } else return
                    }
                }
                vm.isDisplayOverlay.value = false
            }
        }
    }

    /**
     * The done button only moves the tutorial on, so the step it reports is not used here.
     */
    override fun tutorialDoneButtonClicked(tutorialStep: Int) {
        stepThroughSceneCreatorTutorial()
    }

    /**
     * Tears down every tutorial flag and the view, sets the step to -1 and restores the normal
     * status bar colour.
     */
    override fun tutorialSkipButtonClicked() {
        if (vm.isInTutorial) {
            tutorialView?.let {
                vm.isDisplayingColorTutorial = false
                vm.isDisplayingSceneCreatorTutorial = false
                vm.isInTutorial = false
                it.visibility = View.GONE
            }
            tutorialView = null
        }
        tutorialEnableButtons()
        vm.tutorialStep = -1

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = ContextCompat.getColor(this, AppR.color.statusBarColor)
        }
    }

    override fun onServiceConnected(name: ComponentName, binder: IBinder) {
        super.onServiceConnected(name, binder)
        // The controllers from ServiceBoundActivity must be in the view model before updateLayout
        // and the plugin read use them. The plugin read is skipped when the accessory has no UUID.
        vm.writeController = writeController
        vm.readController = readController
        vm.updateLayout()

        vm.writeController.readPluginFromAccessory(vm.accessory.uuid ?: return )
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_effect, menu)
        // Save is hidden while a motion detail is edited. onBackPressed calls
        // invalidateOptionsMenu to rebuild the menu after leaving that view.
        if (vm.isEditingMotionDetail) {
            val saveEffect = menu.findItem(R.id.action_save_effect)
            saveEffect.isVisible = false
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        var returnState = true

        when (id) {
            // Up sets RESULT_CANCELED and then takes the same path as Back, so the save or discard
            // dialog still appears.
            android.R.id.home -> {
                setResult(RESULT_CANCELED)
                onBackPressed()
            }
            R.id.action_save_effect -> {
                saveAnimationButtonPressed()
            }
            else -> {
                returnState = super.onOptionsItemSelected(item)
            }
        }
        return returnState
    }

    override fun onResume() {
        super.onResume()
        val intentFilter = IntentFilter()
        intentFilter.addAction("me.jalnerel.jalnerel.ACCESSORY_REACHABILITY_CHANGED")
        // Registered on every resume and unregistered in onPause, so the two calls must stay
        // paired.
        registerReceiver(updateReciever, intentFilter)

        connectionAttempted = false
        // Handler() with no arguments binds to the looper of the current thread, which here is the
        // main thread.
        Handler().postDelayed({connectionAttempted = true},5000)
    }

    override fun onPause() {
        super.onPause()
        unregisterReceiver(updateReciever)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == PALETTE_PICKER_RESULT) {
            if (resultCode == RESULT_OK) {
                // When there are no extras the result is ignored. When there are extras but no
                // key, the empty string is used and the lookup below fails.
                val paletteUUID = data?.extras?.getString("PALETTE_UUID_TAG","") ?: return

                Log.d(TAG,"Got palette with uuid: $paletteUUID")

                // Two separate copies are fetched, so the paint and motion palettes are
                // independent objects. An unknown UUID returns before either palette changes.
                vm.paintPalette.value = PaletteDAO.getPaletteCopyFromUUID(paletteUUID) ?: return
                vm.motionPalette.value = PaletteDAO.getPaletteCopyFromUUID(paletteUUID) ?: return

                // Every successful pick stores the palette as last used and sets it as the
                // animation's palette. After the first pick, the display command is also resent
                // 300 ms later unless the first step is still open, and currentPalette is updated.
                if (!firstPaletteChosen) {
                    PaletteDAO.setLastUsedPalette(this,vm.paintPalette.value!!)
                    vm.currentEditingAnimation.palette = vm.motionPalette.value
                    firstPaletteChosen = true
                } else {

                    PaletteDAO.setLastUsedPalette(this,vm.paintPalette.value!!)
                    vm.currentEditingAnimation.palette = vm.motionPalette.value

                    if (!isOnFirstStepSelectPalette){
                        Handler().postDelayed({
                            vm.sendDisplayCommand() }, 300)
                    }

                    vm.currentPalette.value = vm.motionPalette.value
                }

                // The tutorial overlay is created only after a palette exists.
                if (vm.isDisplayingSceneCreatorTutorial) {
                    createTutorial()
                    stepThroughSceneCreatorTutorial()
                }

                vm.paletteSelected.value = true

                // Re-initializes the paint fragments so that they pick up the new palette.
                supportFragmentManager.fragments.forEach {
                    if(it is SceneEditPaintFragment) it.init()
                }

            } else if (resultCode == RESULT_CANCELED && isOnFirstStepSelectPalette) {
                finish()
            }
        }
    }

    override fun onBackPressed() {
        // Any running tutorial is dismissed before the back handling goes on.
        if (vm.isInTutorial) {
            tutorialSkipButtonClicked()
        }
        // At the top level a dialog asks to save or discard. Save runs the naming flow and leaves
        // later, through the saveProgress success code. Discard reverts the changes and then
        // leaves. In motion detail view, Back instead restores the main views and the toolbar.
        if (!vm.isEditingMotionDetail) {
            val dialogClickListener = DialogInterface.OnClickListener { _, which ->
                when (which) {

                    DialogInterface.BUTTON_POSITIVE -> saveAnimationButtonPressed()
                    DialogInterface.BUTTON_NEGATIVE -> {
                        vm.cancelChanges()
                        super.onBackPressed()

                    }
                }
            }

            val alertDialog = AlertDialog.Builder(this)
            alertDialog.setTitle(AppR.string.warning)
            alertDialog.setMessage(AppR.string.auroraAnimationDiscard)
            alertDialog.setPositiveButton(AppR.string.save, dialogClickListener)
            alertDialog.setNegativeButton(AppR.string.discard, dialogClickListener)

            alertDialog.show()
        } else {
            findViewById<TextView>(R.id.toolbarTitle).text = getString(AppR.string.sceneCreator)
            findViewById<TextView>(R.id.toolbarSubtitle).text = vm.accessory.name
            findViewById<RecyclerView>(R.id.pluginOptionRecyclerView).visibility = View.GONE
            findViewById<CustomTabStrip>(R.id.customTabStrip).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.brightnessLayout).visibility = View.VISIBLE
            findViewById<MainViewTabPager>(R.id.sceneCreatorPager).visibility = View.VISIBLE
            vm.isEditingMotionDetail = false
            invalidateOptionsMenu()
        }
    }

    private fun newPaletteButtonPressed() {
        // Blocked while the colour tutorial is showing, like the swap and edit buttons below.
        if(vm.isDisplayingColorTutorial) {
            return
        }
        isOnFirstStepSelectPalette = false

        val paletteIntent = intentTo(BasicSceneCreator)
        paletteIntent.putExtra("IS_CREATING_PALETTE", true)
        startActivityForResult(paletteIntent, PALETTE_PICKER_RESULT)
    }

    private fun swapPaletteButtonPressed() {
        if (vm.isDisplayingColorTutorial) { //return if on tutorial
            return
        }
        isOnFirstStepSelectPalette = false
        val paletteIntent = Intent(this@SceneCreatorActivity, PalettesActivity::class.java)
        paletteIntent.putExtra(PALETTE_SWAP, PALETTE_SWAP)
        paletteIntent.putExtra("HEADER_TITLE_TAG", vm.accessory.name)
        startActivityForResult(paletteIntent, PALETTE_PICKER_RESULT)
    }

    private fun editPaletteButtonPressed() {
        if (vm.isDisplayingColorTutorial) { //return if on tutorial
            return
        }
        isOnFirstStepSelectPalette = false
        val paletteIntent = intentTo(BasicSceneCreator)
        // Edits the palette of the current tab: the paint palette while static editing is on,
        // otherwise the motion palette.
        val paletteUUID = if(vm.isEditingStatic.value == true) vm.paintPalette.value?.uuid else vm.motionPalette.value?.uuid
        paletteIntent.putExtra("PALETTE_UUID_TAG", paletteUUID)
        if (temporaryPaletteString != null) {
            Log.d(TAG, "temporaryPaletteString = $temporaryPaletteString")
            paletteIntent.putExtra("TEMPORARY_PALETTE", temporaryPaletteString)
        }
        paletteIntent.putExtra("IS_CREATING_PALETTE", true)
        startActivityForResult(paletteIntent, PALETTE_PICKER_RESULT)
    }

    private fun createTutorial() {
        vm.isInTutorial = true
        // A full-screen overlay with elevation 50 sits above the content. The !! on the next line
        // requires rootLayout to be in the layout.
        val tutorialView = TutorialView(this,0,this)
        tutorialView.setPadding(0, 0, 0, 0)
        tutorialView.elevation = 50f
        tutorialView.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        this.tutorialView = tutorialView
        findViewById<RelativeLayout>(R.id.rootLayout)!!.addView(tutorialView)
    }

    private fun tutorialEnableButtons() {

    }

    private fun saveAnimationButtonPressed() {
        // Saving requires the accessory to be connectable. Otherwise a device-not-reachable toast
        // is shown.
        if(vm.accessory.canBeConnected() ) {
            val animationsCount = AnimationDAO.animationsCopyForAccessory(vm.accessory.uuid?:return).size
            // Each accessory holds at most 50 animations. With 50 stored, the dialog explains the
            // limit and nothing is saved.
            if (animationsCount >= 50) {
                AlertDialog.Builder(this)
                        .setMessage(AppR.string.tooManyAnimations)
                        .setPositiveButton(AppR.string.ok) { dialog, _ ->
                            dialog.dismiss()
                        }
                        .show()
                return
            }

            // New effects and names containing "*" start with an empty name field.
            if (vm.isNewEffect || vm.animationName.contains("*")) vm.animationName = ""
            val dialog = TextInputDialog(getString(AppR.string.saveAnimation), vm.animationName)
            dialog.setListener(object : TextInputDialog.OnCompletionListener {
                override fun onComplete(text: String): Boolean {
                    val trimmed = text.trim()

                    var nameExists = false

                    val animationsForAccessory = AnimationDAO.animationsCopyForAccessory(vm.accessory.uuid ?: return false)

                    // The match is exact and case-sensitive against every animation of this
                    // accessory.
                    nameExists = animationsForAccessory.any {
                        it.name == text
                    }

                    // Input made only of spaces trims to an empty string and is rejected.
                    // Returning false keeps the dialog open.
                    if (trimmed.isEmpty()) {
                        Toast.makeText(this@SceneCreatorActivity, AppR.string.nameCannotBeEmpty, Toast.LENGTH_SHORT).show()
                        return false
                    }

                    // A taken name closes the input and asks whether to overwrite, and that path
                    // does not start a home sync. A free name is saved, the dialog closes and a
                    // home sync starts.
                    if (nameExists) {
                        dialog.dismiss()
                        displayOverwritePrompt(text)
                    } else {
                        JalnerelApplication.mLoggingInstance.sendFirebaseEvent("PALETTE_CREATOR","scene_saved")
                        saveAnimation(text)
                        dialog.dismiss()
                        triggerHomeSync()
                        return true
                    }
                    return false
                }

                override fun onCancel() {}
            })

            dialog.show(supportFragmentManager, TAG)

        } else Helpers.sendDeviceNotReachableToast()
    }

    private fun triggerHomeSync() {
        // Asks HomeSyncV2 to try an automatic sync, with true passed as its argument.
        HomeSyncV2.getInstance(this.applicationContext).tryToAutoSync(true)
    }

    private fun displayOverwritePrompt(text: String) {
        // OK saves under the same name, which replaces the existing animation. Cancel does
        // nothing.
        val dialogClickListener = DialogInterface.OnClickListener { _, which ->
            when (which) {
                // 1: yes, replace
                DialogInterface.BUTTON_POSITIVE -> saveAnimation(text)
                // 2: no
                DialogInterface.BUTTON_NEGATIVE -> {// User cancelled the dialog
                }
            }
        }

        val builder = AlertDialog.Builder(this)
        // The accessory name is formatted into the overwrite message.
        builder.setMessage(String.format( getString(AppR.string.auroraAnimationOverwrite), vm.accessory.name))
                .setPositiveButton(getString(AppR.string.ok), dialogClickListener)
                .setNegativeButton(getString(AppR.string.cancel), dialogClickListener)
                .show()
    }


    /**
     * A null name is saved as the empty string.
     */
    private fun saveAnimation(text: String?) = vm.saveAnimation(text?:"")

    private fun showSceneSavingSnackbar() {
        // Stays up indefinitely. The Snackbar manager replaces it when the result snackbar is
        // shown.
        val snackbar = Snackbar.make(findViewById<MainViewTabPager>(R.id.sceneCreatorPager),
                getString(AppR.string.sceneSaving),
                Snackbar.LENGTH_INDEFINITE)

        val snackTextView = snackbar.view.findViewById<TextView>(AppR.id.snackbar_text)
        snackTextView.setTextColor(resources.getColor(AppR.color.snackBarTextColor))

        snackbar.show()
    }

    private fun showSceneSavedResultSnackbar(message: String) {

        val snackbar = Snackbar.make(findViewById<MainViewTabPager>(R.id.sceneCreatorPager), message, Snackbar.LENGTH_SHORT)

        val snackTextView = snackbar.view.findViewById<TextView>(AppR.id.snackbar_text)
        snackTextView.setTextColor(resources.getColor(AppR.color.snackBarTextColor))

        snackbar.show()
    }

    private fun showOutOfMemoryDialog() {
        val dialog = AlertDialog.Builder(this)
            .setMessage(AppR.string.auroraOutOfMemory)
            .setPositiveButton(AppR.string.ok) { d, _ ->
                d.dismiss()
            }
            .show()
    }

    /**
     * Listens for reachability broadcasts and reacts only to those for the accessory being edited.
     */
    private val updateReciever: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == "me.jalnerel.jalnerel.ACCESSORY_REACHABILITY_CHANGED") {
                Log.d(TAG,"Accessory was updated")
                intent.extras?.let {

                    val accessoryUUID = it.getString("ACCESSORY_UUID_KEY", "")
                    val characteristicUUID = it.getString("CHARACTERISTIC_UUID_KEY", "")
                    val auroraUpdated = AccessoryRealmFinder.findAccessoryCopyFromUUID(accessoryUUID)
                    // Looks up the characteristic named in the broadcast. The !! on the next line
                    // throws if it is not found.
                    val characteristicUpdated = Characteristic.Companion.findCharacteristicCopyFromUUID(characteristicUUID)
                    if (auroraUpdated != null && auroraUpdated.uuid == vm.accessory.uuid) {
                        if (characteristicUpdated!!.type == "A18E6902-CFA1-4D37-A10F-0071CEEEEEBD") {
                            // A change of the selected animation is only logged.
                            if (characteristicUpdated.stringValue != vm.animationName) {
                                val selectedAnimation = characteristicUpdated.stringValue!!
                                Log.d(TAG,"Event Animation changed: $selectedAnimation")
                            }
                        } else if (characteristicUpdated.type != "25" &&
                                characteristicUpdated.type != "8"  &&
                                characteristicUpdated.type != "13"  &&
                                characteristicUpdated.type != "2F"  &&
                                characteristicUpdated.type == "A18E7903-CFA1-4D37-A10F-0071CEEEEEBD" ) {
                            // For the other listed characteristic type the layout is refreshed,
                            // except while the overlay is showing for an existing effect with
                            // animation data, so those on-screen edits are kept.
                            if(vm.isDisplayOverlay.value == true && !vm.currentEditingAnimation.animationData.isNullOrEmpty() && !vm.isNewEffect) return
                            vm.updateLayout()
                        }
                    }
                }
            }
        }
    }
}
