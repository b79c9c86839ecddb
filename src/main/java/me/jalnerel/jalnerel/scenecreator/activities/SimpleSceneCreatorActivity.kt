/*
 * Drives the screen that builds or edits a simple lighting scene for one accessory: it opens a
 * palette, picks a motion effect with its timing options, sets brightness and saves the result
 * under a name. onCreate must build views, then the view model, then read the intent, and only
 * then fill the effect list, because each step uses what the one before set up. User actions go to
 * SimpleSceneEditViewModel, which holds the scene being edited and the service controllers. The
 * activity reacts to the model's LiveData codes with snackbars, dialogs or by finishing. Palette
 * choices come back through onActivityResult on one shared request code.
 */
package me.jalnerel.jalnerel.scenecreator.activities

import android.app.Activity
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.slider.Slider
import com.google.android.material.snackbar.Snackbar

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.activities.ServiceBoundActivity
import me.jalnerel.jalnerel.customui.ColourPaletteDrawable
import me.jalnerel.jalnerel.customui.CustomSlider
import me.jalnerel.jalnerel.customui.TutorialView
import me.jalnerel.jalnerel.dialogfragments.TextInputDialog
import me.jalnerel.jalnerel.models.EffectType
import me.jalnerel.jalnerel.models.SimpleScene
import me.jalnerel.jalnerel.models.dao.PaletteDAO
import me.jalnerel.jalnerel.models.dao.SimpleSceneDAO
import me.jalnerel.jalnerel.scenecreator.R
import me.jalnerel.jalnerel.scenecreator.adapters.SimpleSceneEffectRecyclerViewAdapter
import me.jalnerel.jalnerel.scenecreator.fragments.SceneEditPaintFragment
import me.jalnerel.jalnerel.scenecreator.models.Effect
import me.jalnerel.jalnerel.scenecreator.viewmodels.SimpleSceneEditViewModel
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers
import me.jalnerel.jalnerel.utilities.dashboard.BasicSceneCreator
import me.jalnerel.jalnerel.utilities.intentTo

/**
 * Delegating CoroutineScope to MainScope makes the launch in populateEffectList run on the main
 * thread, so it can touch views directly.
 */
class SimpleSceneCreatorActivity: ServiceBoundActivity(), TutorialView.TutorialViewListener, SimpleSceneEffectRecyclerViewAdapter.EffectRecyclerViewAdapterDelegate, CoroutineScope by MainScope(){

    private lateinit var vm: SimpleSceneEditViewModel

    private lateinit var effectRecyclerViewAdapter: SimpleSceneEffectRecyclerViewAdapter
    private lateinit var effectOptionRecyclerViewAdapter: SimpleSceneEffectRecyclerViewAdapter

    /**
     * Set from swapPaletteButtonPressed's argument; nothing in this class reads it back.
     */
    private var isChangingPaintPalette = false
    private var isOnFirstStepSelectPalette = false
    /**
     * Tells onActivityResult whether a returned palette is the scene's first one, which needs no
     * display command, or a swap, which does. It starts true when editing an existing scene.
     */
    private var firstPaletteChosen = false
    /**
     * Transition time captured when the seizure dialog opens, so the Continue button can write
     * back exactly the speed the user picked.
     */
    private var lastSetSpeed = 0
    /**
     * Non-null only while a seizure warning is built or showing; every button and cancel path
     * clears it, so the next fast speed builds a new dialog bound to the new effect and callback.
     */
    private var seizureDialog: AlertDialog? = null

    /**
     * Handles the scene name typed into TextInputDialog when saving a new scene.
     */
    private val inputListener = object : TextInputDialog.OnCompletionListener {
        override fun onComplete(text: String): Boolean {
            // Trims every character up to and including the space, so control characters at the
            // ends go too and a name of only blanks becomes empty.
            val sceneName = text.trim { it <= ' ' }
            // Without an accessory uuid, existing names can't be looked up, so the name is
            // refused.
            val accessoryUuid = vm.accessory.uuid ?: return false
            val simpleSceneCopy = SimpleSceneDAO.getAllSimpleScenesCopy(accessoryUuid)

            (simpleSceneCopy.find { it.name == sceneName } != null).let { sceneExists ->
                when {
                    sceneName.isEmpty() -> {
                        Toast.makeText(this@SimpleSceneCreatorActivity, me.jalnerel.jalnerel.R.string.nameCannotBeEmpty, Toast.LENGTH_SHORT).show()
                        return false
                    }
                    sceneExists -> {
                        // A taken name opens a second prompt with the same listener and a "name
                        // exists" message, and this input is refused.
                        requestNewNamePrompt()
                        return false
                    }
                    else -> {
                        JalnerelApplication.mLoggingInstance.sendFirebaseEvent("PALETTE_CREATOR", "simple_scene_saved")
                        // Only this branch starts a save; its outcome arrives through
                        // vm.saveProgress, observed in setupVM.
                        vm.saveScene(sceneName)
                        return true
                    }
                }
            }
        }

        override fun onCancel() {}
    }

    /**
     * The order matters: observers in setupVM look up views from setUpView, parseIntent needs vm
     * to exist, and populateEffectList reads vm.accessory and vm.currentEditingScene, which
     * parseIntent sets.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setUpView()

        setupVM()

        parseIntent()

        populateEffectList()
    }

    private fun setUpView() {
        setContentView(R.layout.activity_simple_scene_creator)

        window.apply {
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            statusBarColor = ContextCompat.getColor(this@SimpleSceneCreatorActivity, me.jalnerel.jalnerel.R.color.statusBarColor)
        }

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        findViewById<TextView>(R.id.toolbarTitle).text = getString(me.jalnerel.jalnerel.R.string.simpleSceneCreator)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Round off corners
        findViewById<ImageView>(R.id.paletteImageView).clipToOutline = true

        // Navigation callbacks
        findViewById<ConstraintLayout>(R.id.paletteLayout).setOnClickListener {
            swapPaletteButtonPressed(true)
        }

        findViewById<ImageView>(R.id.editIconImageView).setOnClickListener {
            editPaletteButtonPressed()
        }

        // The motion filter row stays hidden for the whole life of this screen.
        findViewById<HorizontalScrollView>(R.id.motionFilters).visibility = View.GONE
    }

    /**
     * Binds vm to the accessory and scene named in the launching intent and, for a new scene,
     * starts the first palette pick. All of this runs only when the intent has extras.
     */
    private fun parseIntent() {
        intent?.let {
            it.extras?.let { bundle ->
                val accessoryUuid = intent.getStringExtra("ACCESSORY_UUID_EXTRA")
                // If the accessory can't be resolved, the caller gets RESULT_CANCELED and the
                // activity finishes.
                if (!vm.initializeAccessory(accessoryUuid)) {
                    Log.e(TAG, "Could not find aurora! Make sure AURORA_UUID_EXTRA is set")
                    setResult(Activity.RESULT_CANCELED)
                    finish()
                }
                // Copies the accessory's brightness into the slider. Setting it in code reports
                // fromUser = false, so the change listener in setupVM doesn't send it back.
                vm.brightnessCharacteristic.observe(this, Observer {
                    if (it.value != null) {
                        findViewById<CustomSlider>(R.id.brightnessSeekBar).slider.value = (it.value as Long).toFloat()
                    }
                })

                vm.sceneName = intent.getStringExtra("SCENE_NAME_EXTRA") ?: ""

                // Editing mode marks the palette as chosen at once, since the stored scene already
                // has one, and loads the scene by uuid.
                if (it.getBooleanExtra("IS_EDITING_SCENE", false)) {
                    // Editing existing scene
                    vm.isNewEffect = false
                    vm.paletteSelected.value = true
                    firstPaletteChosen = true

                    val sceneUuid = intent.getStringExtra("SCENE_UUID_EXTRA")
                    if (!vm.initializeScene(sceneUuid)) {
                        Log.e(TAG, "Could not find simple scene! Make sure SCENE_UUID_EXTRA is set")
                        setResult(Activity.RESULT_CANCELED)
                        finish()
                    }

                } else {
                    // A new scene gets the accessory's next free id, and its uuid joins accessory
                    // uuid and id with a dash, e.g. accessory "abc" and id 3 give "abc-3".
                    vm.currentEditingScene = SimpleScene()
                    val nextID = SimpleSceneDAO.nextAvailableId(accessoryUuid)

                    vm.currentEditingScene.uuid = "$accessoryUuid-$nextID"
                    vm.currentEditingScene.sceneId = nextID
                    vm.currentEditingScene.accessoryUuid = accessoryUuid

                    vm.isFirstMotionSelected.value = false
                    vm.isNewEffect = true
                }
            }
        }

        // A new scene starts with no palette, so the palette observer draws nothing until the
        // picker returns one.
        vm.palette.value = if (vm.isNewEffect) null else vm.currentEditingScene.palette

        // A new scene opens the palette picker at once. If that pick is cancelled while no palette
        // is set, onActivityResult finishes this activity.
        if (vm.isNewEffect) {
            val intent = Intent(this, PalettesActivity::class.java)
            intent.putExtra(FIRST_STEP_CHOOSE_PALETTE, true)
            intent.putExtra(FROM_SIMPLE_SCENE, true)
            intent.putExtra("IS_STARTING_PALETTE_TUTORIAL", getIntent().getBooleanExtra("IS_STARTING_PALETTE_TUTORIAL", false))
            intent.putExtra("IS_STARTING_SCENE_CREATOR_TUTORIAL", getIntent().getBooleanExtra("IS_STARTING_SCENE_CREATOR_TUTORIAL", false))
            intent.putExtra("HEADER_TITLE_TAG", vm.accessory.name)
            startActivityForResult(intent, PALETTE_PICKER_RESULT)

            // Reads the flag back from the picker intent, where it was just copied from the
            // launching intent, so both agree.
            vm.isDisplayingSceneCreatorTutorial = intent.getBooleanExtra("IS_STARTING_SCENE_CREATOR_TUTORIAL", false)
        }

        findViewById<TextView>(R.id.toolbarSubtitle).text = vm.accessory.name
    }

    /**
     * Creates the view model and wires every LiveData observer and the brightness slider
     * callbacks. Observers use `this` as lifecycle owner, so they stop with the activity.
     */
    private fun setupVM() {
        vm = ViewModelProvider(this).get(SimpleSceneEditViewModel::class.java)
        // The stored preference sets whether seizure warnings are shown, and
        // checkForSeizureSafeSpeed can change it.
        vm.showSeizureWarning = SharedPreferenceHelpers.getShowSeizureWarning(this)

        vm.saveProgress.observe(this, Observer {
            // saveProgress codes: 0 saving, 1 saved (return RESULT_OK with the scene name and
            // close), -1 failed, -2 accessory out of memory.
            when (it) {
                0 -> showSceneSavingSnackbar()
                1 -> {
                    showSceneSavedResultSnackbar(getString(me.jalnerel.jalnerel.R.string.sceneSaved))
                    // The caller reads the saved name from the "SCENE_NAME" extra.
                    setResult(Activity.RESULT_OK, Intent().putExtra("SCENE_NAME", vm.sceneName))
                    finish()
                }
                -1 -> showSceneSavedResultSnackbar(getString(me.jalnerel.jalnerel.R.string.sceneSaveFailed))
                -2 -> showOutOfMemoryDialog()
            }
        })

        // Main creator palette menu
        vm.paletteAction.observe(this, Observer {
            // paletteAction codes: 0 creates a new palette, 1 swaps to another one, 2 edits the
            // current one.
            when (it) {
                0 -> newPaletteButtonPressed()
                1 -> swapPaletteButtonPressed(true)
                2 -> editPaletteButtonPressed()
            }
        })

        vm.maxSceneAlert.observe(this, Observer {
            if(it) {
                showMaxSceneAlert()
            }
        })

        vm.tutorialObjectiveCompleted.observe(this, Observer {
            if(it) {
                stepThroughSceneCreatorTutorial()
            }
        })

        vm.palette.observe(this, Observer {
            // A null palette or null colour array leaves the current image unchanged. Each new
            // colour list gets a fresh drawable.
            it?.coloursArray?.let { colours ->
                findViewById<ImageView>(R.id.paletteImageView).setImageDrawable(ColourPaletteDrawable(colours.toMutableList()).apply {
                    smarterPartner = vm.accessory.isSmarterPartnerProduct
                })
            }
        })

        // Main creator brightness slider callback
        findViewById<CustomSlider>(R.id.brightnessSeekBar).slider.addOnChangeListener { slider, value, fromUser ->
            if (fromUser) vm.brightnessSliderValueChanged(value.toInt())
        }

        // Sends the analytics event and syncs state once per drag rather than on every value
        // change.
        findViewById<CustomSlider>(R.id.brightnessSeekBar).slider.addOnSliderTouchListener(object : Slider.OnSliderTouchListener {
            override fun onStartTrackingTouch(slider: Slider) {}
            override fun onStopTrackingTouch(slider: Slider) {
                JalnerelApplication.mLoggingInstance.sendFirebaseEvent("SCENE_CREATOR", "paint_brightness_changed")
                // During the colour tutorial, releasing the slider moves the tutorial on one step.
                if (vm.isDisplayingColorTutorial) {
                    vm.tutorialStep++
                }

                vm.updateStateFromAccessory()
                findViewById<ImageView>(R.id.brightnessSeekBarSunRightIcon)?.visibility = View.VISIBLE
            }
        })
    }

    /**
     * One request code serves all three palette launchers: the first pick, swap and edit. Any OK
     * result goes through the same path.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == PALETTE_PICKER_RESULT && resultCode == Activity.RESULT_OK) {
            // Without result extras there is no palette to apply, and the result is ignored.
            val paletteID = data?.extras?.getString("PALETTE_UUID_TAG", "") ?: return
            Log.d(TAG, "Got palette with uuid: $paletteID")

            if (!firstPaletteChosen) {
                // If the uuid doesn't resolve to a palette, the method returns before anything
                // changes.
                vm.palette.value = PaletteDAO.getPaletteCopyFromUUID(paletteID) ?: return
                PaletteDAO.setLastUsedPalette(this, vm.palette.value!!)
                vm.currentEditingScene.palette = vm.palette.value
                firstPaletteChosen = true
            } else {
                vm.palette.value = PaletteDAO.getPaletteCopyFromUUID(paletteID) ?: return
                vm.currentEditingScene.palette = vm.palette.value
                PaletteDAO.setLastUsedPalette(this, vm.palette.value!!)
                // Only later palette changes are sent to the accessory right away.
                vm.sendDisplayCommand()
            }

            if (vm.isDisplayingSceneCreatorTutorial) {
                createTutorial()
                stepThroughSceneCreatorTutorial()
            }
            // Set after the palette is applied, so observers of paletteSelected see the updated
            // scene.
            vm.paletteSelected.value = true

            // Refresh palette effects
            supportFragmentManager.fragments.forEach {
                // Paint fragments rebuild their effects from the new palette.
                if (it is SceneEditPaintFragment) it.init()
            }
        } else if (requestCode == PALETTE_PICKER_RESULT && resultCode == Activity.RESULT_CANCELED && vm.palette.value == null) {
            finish()
        }
    }

    /**
     * The view model can only send display or read commands after the service controllers are
     * handed over here.
     */
    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        super.onServiceConnected(name, binder)
        vm.writeController = writeController
        vm.readController = readController
    }

    /**
     * Back works on two levels: from the motion detail view it returns to the effect list;
     * otherwise it asks whether to save or discard. An active tutorial is closed first.
     */
    override fun onBackPressed() {
        if (vm.isInTutorial) {
            tutorialSkipButtonClicked()
        }
        if (!vm.isEditingMotionDetail) {
            val builder = AlertDialog.Builder(this)
                    .setTitle(me.jalnerel.jalnerel.R.string.warning)
                    .setMessage(me.jalnerel.jalnerel.R.string.auroraAnimationDiscard)
                    .setPositiveButton(me.jalnerel.jalnerel.R.string.save) { _, _ ->
                        saveSceneButtonPressed()
                    }
                    .setNegativeButton(me.jalnerel.jalnerel.R.string.discard) { _, _ ->
                        vm.cancelChanges()
                        // Discard rolls back the view model's changes before leaving.
                        super.onBackPressed()
                    }
            builder.show()
        } else {
            findViewById<TextView>(R.id.toolbarTitle).text = getString(me.jalnerel.jalnerel.R.string.simpleSceneCreator)
            findViewById<TextView>(R.id.toolbarSubtitle).text = vm.accessory.name
            findViewById<RecyclerView>(R.id.effectOptionRecyclerView).visibility = View.GONE
            findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.brightnessLayout).visibility = View.VISIBLE
            vm.isEditingMotionDetail = false
            invalidateOptionsMenu()
        }
    }

    /**
     * Saving requires a reachable accessory. A new scene asks for a name first, while an existing
     * scene saves under its current name.
     */
    private fun saveSceneButtonPressed() {
        if (vm.accessory.canBeConnected()) {
            vm.accessory.uuid?.let { accessoryUuid ->
                if (SimpleSceneDAO.getAllSimpleScenesCopy(accessoryUuid).size >= 12) {
                    val alertDialogBuilder = AlertDialog.Builder(this).setMessage(me.jalnerel.jalnerel.R.string.tooManyAnimations)
                            .setPositiveButton(me.jalnerel.jalnerel.R.string.ok) { _, _ -> }
                    alertDialogBuilder.show()
                } else if (vm.isNewEffect) {
                    // Clears the name so the prompt opens empty.
                    vm.sceneName = ""
                    TextInputDialog(getString(me.jalnerel.jalnerel.R.string.saveAnimation), vm.sceneName).apply {
                        textCallback = inputListener
                    }.show(supportFragmentManager, TAG)
                } else {
                    vm.saveScene(vm.sceneName)
                }
            }
        } else {
            Helpers.sendDeviceNotReachableToast()
        }
    }

    /**
     * Asks before saving over an existing scene, putting the accessory name into the message.
     */
    private fun displayOverwritePrompt(sceneName: String?) {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(String.format(getString(me.jalnerel.jalnerel.R.string.auroraAnimationOverwrite), vm.accessory.name))
                .setPositiveButton(getString(me.jalnerel.jalnerel.R.string.ok)) { _, _ ->
                    vm.saveScene(sceneName!!)
                }
                .setNegativeButton(getString(me.jalnerel.jalnerel.R.string.cancel)) { _, _ -> }
        builder.show()
    }

    private fun requestNewNamePrompt() {
        TextInputDialog(getString(me.jalnerel.jalnerel.R.string.saveAnimation), "", message = getString(me.jalnerel.jalnerel.R.string.sceneNameExists)).apply {
            textCallback = inputListener
        }.show(supportFragmentManager, TAG)
    }

    fun showMaxSceneAlert() {
        val alertDialogBuilder = AlertDialog.Builder(ContextThemeWrapper(this, me.jalnerel.jalnerel.R.style.AlertDialogTheme))
                .setTitle(me.jalnerel.jalnerel.R.string.warning)
                .setMessage(me.jalnerel.jalnerel.R.string.max_simple_simple_scene_warning)
                .setPositiveButton(me.jalnerel.jalnerel.R.string.ok) { _, _ -> }
        alertDialogBuilder.show()
    }

    /**
     * Lays a full-size TutorialView over the root layout at high elevation so it sits above the
     * other views. vm keeps the reference so a skip can hide it.
     */
    private fun createTutorial() {
        vm.isInTutorial = true
        vm.tutorialView = TutorialView(this, 0, this)
        vm.tutorialView!!.setPadding(0, 0, 0, 0)
        vm.tutorialView?.elevation = 50f
        vm.tutorialView?.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        findViewById<RelativeLayout>(R.id.rootLayout)!!.addView(vm.tutorialView)
    }

    private fun showSceneSavingSnackbar() {
        // Indefinite length keeps "saving" visible until the result snackbar replaces it.
        val snackBar = Snackbar.make(findViewById<LinearLayout>(R.id.pluginRecyclerViewHolder), getString(me.jalnerel.jalnerel.R.string.sceneSaving), Snackbar.LENGTH_INDEFINITE)
        val textView = snackBar.view.findViewById<View>(me.jalnerel.jalnerel.R.id.snackbar_text) as TextView
        textView.setTextColor(resources.getColor(me.jalnerel.jalnerel.R.color.snackBarTextColor))
        snackBar.show()
    }

    private fun showSceneSavedResultSnackbar(message: String) {
        val snackBar = Snackbar.make(findViewById<LinearLayout>(R.id.pluginRecyclerViewHolder), message, Snackbar.LENGTH_SHORT)
        val textView = snackBar.view.findViewById<View>(me.jalnerel.jalnerel.R.id.snackbar_text) as TextView
        textView.setTextColor(resources.getColor(me.jalnerel.jalnerel.R.color.snackBarTextColor))
        snackBar.show()
    }

    private fun showOutOfMemoryDialog() {
        val alertDialogBuilder =  AlertDialog.Builder(this).setMessage(me.jalnerel.jalnerel.R.string.auroraOutOfMemory)
                .setPositiveButton(me.jalnerel.jalnerel.R.string.ok) { _, _ -> }
        alertDialogBuilder.show()
    }


    /**
     * New and edit palette actions both open the basic scene creator in simple-scene mode and come
     * back on the shared request code. All three palette actions do nothing during the colour
     * tutorial.
     */
    private fun newPaletteButtonPressed() {
        if (vm.isDisplayingColorTutorial) {
            return
        }

        isOnFirstStepSelectPalette = true
        intentTo(BasicSceneCreator).apply {
            putExtra("FOR_SIMPLE_SCENE", true)
            startActivityForResult(this, PALETTE_PICKER_RESULT)
        }
    }

    private fun swapPaletteButtonPressed(forMotion: Boolean) {
        if (vm.isDisplayingColorTutorial) {
            return
        }
        isOnFirstStepSelectPalette = false
        val intent = Intent(this, PalettesActivity::class.java)
        // Passing true, as both callers here do, records the swap as for the paint palette.
        isChangingPaintPalette = forMotion
        intent.putExtra(FROM_SIMPLE_SCENE, true)
        intent.putExtra("HEADER_TITLE_TAG", vm.accessory.name)
        startActivityForResult(intent, PALETTE_PICKER_RESULT)
    }

    private fun editPaletteButtonPressed() {
        if (vm.isDisplayingColorTutorial) {
            return
        }
        isOnFirstStepSelectPalette = false
        intentTo(BasicSceneCreator).apply {
            putExtra("FOR_SIMPLE_SCENE", true)
            putExtra("IS_CREATING_PALETTE", true)
            // Passes the current palette's uuid so the creator edits that palette, or null if none
            // is set.
            putExtra("PALETTE_UUID_TAG", vm.palette.value?.uuid)
            startActivityForResult(this, PALETTE_PICKER_RESULT)
        }
    }

    /**
     * Tutorial flags are cleared only when a tutorial view exists, but the step always resets to
     * -1 and the status bar colour is always applied again on API 21 and up.
     */
    override fun tutorialSkipButtonClicked() {
        if (vm.isInTutorial) {
            if (vm.tutorialView != null) {
                vm.isDisplayingColorTutorial = false
                vm.isDisplayingSceneCreatorTutorial = false
                vm.isInTutorial = false
                vm.tutorialView?.visibility = View.GONE
                vm.tutorialView = null
            }
        }

        vm.tutorialStep = -1

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = ContextCompat.getColor(this, me.jalnerel.jalnerel.R.color.statusBarColor)
        }
    }

    override fun tutorialDoneButtonClicked(tutorialStep: Int) {
        stepThroughSceneCreatorTutorial()
    }

    /**
     * Lists FADE, RANDOM and HIGHLIGHT for every accessory, plus FLOW and STRIPES when
     * isSecretLabsLightStrip is true.
     */
    private fun populateEffectList() {
        val initialMotions = mutableListOf(
            Effect(EffectType.FADE),
            Effect(EffectType.RANDOM),
            Effect(EffectType.HIGHLIGHT)
        )
        if (vm.accessory.isSecretLabsLightStrip)  {
            initialMotions += Effect(EffectType.FLOW)
            initialMotions += Effect(EffectType.STRIPES)
        }

        launch{
            effectRecyclerViewAdapter = SimpleSceneEffectRecyclerViewAdapter(
                    applicationContext,
                    vm.currentEditingScene,
                    initialMotions,
                    this@SimpleSceneCreatorActivity,
                    false
            )
            findViewById<RecyclerView>(R.id.recyclerView)?.adapter = effectRecyclerViewAdapter
            findViewById<RecyclerView>(R.id.recyclerView)?.layoutManager = LinearLayoutManager(this@SimpleSceneCreatorActivity)
            effectRecyclerViewAdapter.setEffectList()
            // Matches the enum name against the scene's stored effect type string; e.g.
            // "HIGHLIGHT" gives index 2, and no match selects index 0, FADE.
            val index = initialMotions.indexOfFirst { it.type.name == vm.currentEditingScene.effectType }

            effectRecyclerViewAdapter.pluginIndexSelected(if(index == -1) 0 else index)
        }
    }

    /**
     * The view model always receives the choice, but the list is redrawn only for a non-null
     * effect when change or refresh is set.
     */
    override fun effectChosen(effect: Effect?, change: Boolean, refresh: Boolean, unselected: Boolean) {
        vm.effectChosen(effect?.type, change)
        effectRecyclerViewAdapter.chosenEffectName = effect?.type?.name

        effect?.let {
            if (change || refresh) {
                effectRecyclerViewAdapter.refreshLayout(false)
            }
        }
    }

    /**
     * Copies the changed option from the effect into the scene being edited, then sends a display
     * command so the accessory shows it.
     */
    override fun effectSettingChanged(effect: Effect, option: String) {
        JalnerelLog.d(TAG, "effectSettingChanged")
        when(option) {
            TRANSITION_TIME -> {
                // A transition time below the safe speed, while warnings are on and not yet
                // dismissed, goes to the seizure dialog instead. The method returns, and the
                // callback sets the time and sends the command once the user answers.
                if (vm.showSeizureWarning && !vm.seizureWarningDismissed && !vm.isAtSeizureSafeSpeed(effect)) {
                    checkForSeizureSafeSpeed(effect) {
                        // Here option is always TRANSITION_TIME, so only that branch applies.
                        when(option) {
                            LOOP -> vm.currentEditingScene.loop = effect.loop
                            WAIT_TIME -> vm.currentEditingScene.waitTime = effect.waitTime
                            PROBABILITY -> vm.currentEditingScene.backgroundProbability = effect.backgroundProbability
                            TRANSITION_TIME -> vm.currentEditingScene.transitTime = effect.transitionTime
                        }
                        vm.sendDisplayCommand()
                    }
                    return
                } else {
                    vm.currentEditingScene.transitTime = effect.transitionTime
                }
            }
            // Reset copies all four timing values at once.
            RESET -> vm.currentEditingScene.apply {
                transitTime = effect.transitionTime
                waitTime = effect.waitTime
                loop = effect.loop
                backgroundProbability = effect.backgroundProbability
            }
            WAIT_TIME -> vm.currentEditingScene.apply {
                waitTime = effect.waitTime
            }
            PROBABILITY -> vm.currentEditingScene.apply {
                backgroundProbability = effect.backgroundProbability
            }
            LOOP -> vm.currentEditingScene.apply {
                loop = effect.loop
            }
            // Direction changes nothing in the scene but still reaches the display command below.
            DIRECTION -> {}
        }
        vm.sendDisplayCommand()
    }

    /**
     * Shows an info dialog with the given title and text, falling back to the generic motion text
     * when title is null.
     */
    override fun infoButtonPressed(
            text: String,
            title: String,
            effect: Effect?,
            primaryAction: Runnable?,
            actionStringID: Int
    ) {
        val dialogTitle: String
        val dialogMessage: String

        if (title == null) {dialogTitle = getString(me.jalnerel.jalnerel.R.string.motion)
            dialogMessage = getString(me.jalnerel.jalnerel.R.string.motionInfoText)
        } else {
            dialogTitle = title
            dialogMessage = text
        }

        AlertDialog.Builder(this)
                .setTitle(dialogTitle)
                .setMessage(dialogMessage)
                .setPositiveButton(getString(me.jalnerel.jalnerel.R.string.ok), null)
                .show()
    }

    /**
     * Switches to a detail view for one effect: hides brightness and the main list and shows a
     * one-item option list. The main list keeps that effect marked as chosen.
     */
    override fun motionDetailPressed(effect: Effect) {
        findViewById<RelativeLayout>(R.id.brightnessLayout).visibility = View.GONE
        findViewById<TextView>(R.id.toolbarSubtitle).text = getString(me.jalnerel.jalnerel.R.string.editMotion)
        findViewById<TextView>(R.id.toolbarTitle).text = effect.type.name
        findViewById<RecyclerView>(R.id.effectOptionRecyclerView).visibility = View.VISIBLE
        findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE

        val optionList = mutableListOf(effect)

        effectOptionRecyclerViewAdapter = SimpleSceneEffectRecyclerViewAdapter(
                applicationContext,
                vm.currentEditingScene,
                optionList,
                this,
                true
        )

        findViewById<RecyclerView>(R.id.effectOptionRecyclerView)?.adapter = effectOptionRecyclerViewAdapter
        findViewById<RecyclerView>(R.id.effectOptionRecyclerView)?.layoutManager = LinearLayoutManager(this)
        effectOptionRecyclerViewAdapter.pluginIndexSelected(0)
        vm.isEditingMotionDetail = true
        effectRecyclerViewAdapter.chosenEffectName = effect.type.name
        effectRecyclerViewAdapter.refreshLayout(false)
    }


    /**
     * The save action stays hidden while a motion's detail view is open.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(me.jalnerel.jalnerel.scenecreator.R.menu.menu_effect, menu)

        if (vm.isEditingMotionDetail) {
            menu.findItem(me.jalnerel.jalnerel.scenecreator.R.id.action_save_effect).isVisible = false
        }

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        return when (id) {
            // Up navigation goes through onBackPressed, so the save or discard prompt applies
            // there too.
            android.R.id.home -> {
                setResult(Activity.RESULT_CANCELED)
                this.onBackPressed()
                true
            }
            me.jalnerel.jalnerel.scenecreator.R.id.action_save_effect -> {
                saveSceneButtonPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Warns when a transition time of 5 or less is set while warnings are on. It won't open a
     * second dialog while one is showing.
     */
    private fun checkForSeizureSafeSpeed(effect: Effect, callback: (() -> Unit)?) {
        if (seizureDialog?.isShowing == true) return
        val speed = effect.transitionTime
        lastSetSpeed = speed

        if (speed <= 5 && vm.showSeizureWarning && !vm.seizureWarningDismissed) {
            val view = layoutInflater.inflate(me.jalnerel.jalnerel.R.layout.dialog_warning_with_do_not_show, null)
            val cbDoNotShow = view.findViewById<CheckBox>(me.jalnerel.jalnerel.R.id.checkBoxDoNotShow)

            if (seizureDialog == null) {
                seizureDialog = AlertDialog.Builder(this)
                    .setView(view)
                    .setPositiveButton(me.jalnerel.jalnerel.R.string.continueButton) { _, _ ->
                        JalnerelApplication.mLoggingInstance.sendFirebaseEvent(FIREBASE_EVENT_LABEL, "seizure warning agree")
                        // Continue keeps the fast speed and marks the warning dismissed for this
                        // view model, so later fast speeds skip the dialog.
                        effect.transitionTime = lastSetSpeed
                        effectRecyclerViewAdapter.refreshLayout(false)
                        vm.seizureWarningDismissed = true
                        callback?.invoke()
                        seizureDialog = null
                    }
                    .setNegativeButton(me.jalnerel.jalnerel.R.string.cancel) { _, _ ->
                        JalnerelApplication.mLoggingInstance.sendFirebaseEvent(FIREBASE_EVENT_LABEL, "seizure warning cancel")
                        // Cancel passes the speed with bounds 5 and 600 to Helpers.clamp and
                        // redraws the list; the callback then stores the result in the scene.
                        effect.transitionTime = Helpers.clamp(speed, 5, 600)
                        effectRecyclerViewAdapter.refreshLayout(false)
                        callback?.invoke()
                        seizureDialog = null
                    }
                    .setOnCancelListener {
                        seizureDialog = null
                        JalnerelApplication.mLoggingInstance.sendFirebaseEvent(FIREBASE_EVENT_LABEL, "seizure warning dismiss")
                        // Dismissing by back or outside touch works like Cancel.
                        effect.transitionTime = Helpers.clamp(speed, 5, 600)
                        effectRecyclerViewAdapter.refreshLayout(false)
                        callback?.invoke()
                    }
                    .create()

                // Unticking "do not show" turns warnings off, saves that to preferences and
                // disables Cancel; ticking it again turns both back on.
                cbDoNotShow.setOnClickListener {
                    vm.showSeizureWarning = !(it as CheckBox).isChecked
                    SharedPreferenceHelpers.putShowSeizureWarning(this@SimpleSceneCreatorActivity, vm.showSeizureWarning)
                    seizureDialog!!.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(vm.showSeizureWarning)
                }

                seizureDialog?.show()
            }
        }
    }

    private fun stepThroughSceneCreatorTutorial() {

    }

    /**
     * effectSettingChanged matches its option argument against the option keys below.
     * PALETTE_PICKER_RESULT is the single request code for every palette activity started here.
     */
    companion object {
        private const val TAG = "SimpSceneCreatActivity"
        private const val PALETTE_PICKER_RESULT = 55
        const val FROM_SIMPLE_SCENE = "FROM_SIMPLE_SCENE"
        private const val FIRST_STEP_CHOOSE_PALETTE = "FIRST_STEP_CHOOSE_PALETTE"
        private const val FIREBASE_EVENT_LABEL = "Simple Scene Creator"
        const val TOTAL_SCENE_CREATOR_TAB_ITEMS = 2
        const val DIRECTION = "Direction"
        const val PROBABILITY = "Probability"
        const val WAIT_TIME = "WaitTime"
        const val LOOP = "Loop"
        const val TRANSITION_TIME = "TransitionTime"
        const val RESET = "Reset"
        const val SEGMENT = "Segment"
    }


}
