/*
 * Lets the user choose what an accessory should do at a scheduled time and hands that choice back
 * to the calling activity as an Intent result. The choice is either an animation from a list or a
 * single colour, plus an on/off state, a brightness and a brightness ramp duration. onCreate first
 * copies the request extras into three activity-scoped view models and then builds the screen. An
 * animation list fragment and a hidden colour picker fragment sit side by side, and the tab strip
 * and the colour/brightness sections decide which one is visible. onSavePressed turns the
 * selection into an animation uuid and returns every value under the same extra keys the request
 * used.
 */
package me.jalnerel.jalnerel.schedule.activities

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import java.io.Serializable
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.activities.ServiceBoundActivity
import me.jalnerel.jalnerel.colorpicker.fragments.ColorPickerFragment
import me.jalnerel.jalnerel.colorpicker.utils.ColorPickerDAO
import me.jalnerel.jalnerel.colorpicker.viewmodels.ColorPickerViewModel
import me.jalnerel.jalnerel.customui.CustomTabStrip
import me.jalnerel.jalnerel.customui.TimePickerBuilder
import me.jalnerel.jalnerel.fragments.dashboard.AnimationSelectorFragment
import me.jalnerel.jalnerel.models.dao.AnimationDAO
import me.jalnerel.jalnerel.schedule.R
import me.jalnerel.jalnerel.schedule.viewmodels.AnimationSelectorWrapperViewModel
import me.jalnerel.jalnerel.viewmodels.dashboard.AnimationSelectorViewModel

/**
 * Acts as its own tab strip delegate, time picker delegate and coroutine scope, so tab changes,
 * the time dialog's result and the save coroutine all come back to this activity.
 */
class AnimationSelectorWrapperActivity : ServiceBoundActivity(), CustomTabStrip.CustomTabStripDelegate, TimePickerBuilder.TimePickerDelegate, CoroutineScope {

    lateinit var vm: AnimationSelectorWrapperViewModel
    lateinit var animVM : AnimationSelectorViewModel
    lateinit var colorPickerVM : ColorPickerViewModel

    private lateinit var animationSelectorFragment : AnimationSelectorFragment
    private var colorPickerFragment : ColorPickerFragment? = null

    lateinit var timePicker: TimePickerBuilder
    lateinit var timePickerDialog: Dialog

    /**
     * A main-dispatcher scope backs coroutineContext, so the block launched in onSavePressed runs
     * on the UI thread, where it calls findViewById and finish.
     */
    private val mainScope = MainScope()
    override val coroutineContext: CoroutineContext
        get() = mainScope.coroutineContext

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setUpViewModel()
        setUpUI()
    }

    /**
     * Each ViewModelProvider(this) is scoped to this activity. Missing extras fall back to
     * defaults: brightness 100, on, a ramp of 0, and an empty accessory id.
     */
    private fun setUpViewModel() {
        vm = ViewModelProvider(this).get(AnimationSelectorWrapperViewModel::class.java)
        animVM = ViewModelProvider(this).get(AnimationSelectorViewModel::class.java)
        colorPickerVM = ViewModelProvider(this).get(ColorPickerViewModel::class.java)
        val id = intent.getStringExtra(ACCESSORY_ID)
        val animationId = intent.getStringExtra(ANIMATION_ID)
        val brightness = intent.getIntExtra(BRIGHTNESS, 100)
        val isOn = intent.getBooleanExtra(IS_ON, true)
        val brightnessRamp = intent.getIntExtra(BRIGHTNESS_RAMP, 0)

        vm.init(id ?: "", brightness, isOn, brightnessRamp)
        // Preselects the incoming animation so that saving without changes returns it again: the list's selection
        // holds names (its taps and onSavePressed go by name), so the animation's uuid is selected by its name.
        animationId?.let { animVM.toggleSelectOne(AnimationDAO.getAnimationCopyFromUUID(it)?.name ?: it) }
    }

    private fun setUpUI() {
        setContentView(R.layout.activity_animation_selector_wrapper)
        supportActionBar?.hide()

        // Initialize UI
        findViewById<TextView>(R.id.toolbarSubText).text = vm.accessory?.name

        // A null LiveData value counts as off.
        findViewById<Switch>(R.id.deviceSwitch).isChecked = vm.isOn().value == true

        // A null brightness falls back to 100, the same default as the request extra.
        findViewById<SeekBar>(R.id.brightnessBar).progress = vm.brightness.value ?: 100

        findViewById<SeekBar>(R.id.brightnessBar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(p0: SeekBar?, progress: Int, fromUser: Boolean) {
                // Only drags by the user are written back, so setting progress from code never
                // overwrites the view model.
                if (fromUser) {
                    vm.brightness.value = progress
                }
            }
            override fun onStartTrackingTouch(p0: SeekBar?) {}
            override fun onStopTrackingTouch(p0: SeekBar?) {}
        })

        // Only the view model is updated here; the brightness summary text is rebuilt later by
        // setBrightnessDetail.
        findViewById<Switch>(R.id.deviceSwitch).setOnCheckedChangeListener { _, isOn ->
            vm.isOn().value = isOn
        }

        // Tab taps are reported to tabSelectedAtIndex, with indices matching ALL_FRAG_INDEX and
        // FAV_FRAG_INDEX for these two labels.
        findViewById<CustomTabStrip>(R.id.animationTab).setTabs(intArrayOf(me.jalnerel.jalnerel.R.string.all, me.jalnerel.jalnerel.R.string.favorites), "Schedules", this)

        // Reuses a fragment the FragmentManager already holds, for example after recreation,
        // instead of creating a second one. Without an accessory, the uuid passed is an empty
        // string.
        animationSelectorFragment = (supportFragmentManager.findFragmentById(R.id.animationSelector) as? AnimationSelectorFragment)
                ?: AnimationSelectorFragment.newInstance(vm.accessory?.uuid ?: "", false, false, false, false, false, true)
        colorPickerFragment = supportFragmentManager.findFragmentById(R.id.colorPickerLayout) as? ColorPickerFragment

        // color picker
        if (colorPickerFragment == null) {
            val animationId = intent.getStringExtra(ANIMATION_ID)
            if (animationId != null) {
                val anim = AnimationDAO.getAnimationCopyFromUUID(animationId)
                if (anim != null && anim.getAnimationType() == Constants.ANIMATION_TYPE.STATIC) {
                    colorPickerVM.currentColor.value = anim.palette?.coloursArray?.get(0)
                }
            }
            colorPickerFragment = ColorPickerFragment()
        }

        // The picker is added and hidden in one transaction so it starts invisible. The isAdded
        // check stops a restored fragment from being added twice.
        supportFragmentManager.beginTransaction().apply {
            if (!colorPickerFragment!!.isAdded) {
                add(R.id.colorPickerLayout, colorPickerFragment!!)
                hide(colorPickerFragment!!)
            }
        }.commit()

        supportFragmentManager.beginTransaction().apply {
            if (!animationSelectorFragment.isAdded) add(R.id.animationSelector, animationSelectorFragment).show(animationSelectorFragment)
        }.commit()

        // Time Picker
        timePicker = TimePickerBuilder(TimePickerBuilder.SECONDS_IN_HOUR * 2)
        timePicker.enableHoursPicker(false)
        timePickerDialog = timePicker.newInstance(this, this)

        // Opening the colour section also refreshes the brightness summary, because while that
        // section is collapsed the summary is the only place its values show.
        findViewById<ConstraintLayout>(R.id.scheduleColorEdit).setOnClickListener {
            onColorPressed()
            setBrightnessDetail()
        }

        findViewById<ConstraintLayout>(R.id.scheduleBrightnessEdit).setOnClickListener {
            onBrightnessPressed()
        }

        // The label starts from the incoming ramp value kept in vm.brightnessDuration.
        findViewById<TextView>(R.id.brightnessTimePicker).text = Helpers.formatTimeToString(vm.brightnessDuration)
        findViewById<TextView>(R.id.brightnessTimePicker).setTextColor(resources.getColor(me.jalnerel.jalnerel.R.color.textColor))
        findViewById<TextView>(R.id.brightnessTimePicker).setOnClickListener {
            timePickerDialog.show()
        }

        findViewById<ImageView>(R.id.backButton).setOnClickListener {
            onBackPressed()
        }

        findViewById<TextView>(R.id.saveButton).setOnClickListener {
            onSavePressed()
        }

        setBrightnessDetail()
    }

    /**
     * Stores the total from Helpers.convertToSeconds as the ramp and relabels the button, so a
     * later save returns the new value.
     */
    override fun timePickerSetButtonPressed(hours: Int, minutes: Int, seconds: Int) {
        vm.brightnessDuration = Helpers.convertToSeconds(hours, minutes, seconds)
        findViewById<TextView>(R.id.brightnessTimePicker).text = Helpers.formatTimeToString(vm.brightnessDuration)
    }

    /**
     * Shows the colour picker on the single-colour tab and the list otherwise. It only shows;
     * tabSelectedAtIndex keeps the other fragment hidden.
     */
    private fun onColorPressed() {
        findViewById<View>(R.id.colorBorder).visibility = View.VISIBLE
        findViewById<View>(R.id.colorAnimationDetails).visibility = View.VISIBLE
        findViewById<View>(R.id.brightnessBorder).visibility = View.GONE
        findViewById<View>(R.id.brightnessAnimationDetails).visibility = View.GONE
        findViewById<TextView>(R.id.brightnessSubtext).visibility = View.VISIBLE
        supportFragmentManager.beginTransaction()
                .show(if (findViewById<CustomTabStrip>(R.id.animationTab).currentTab == ONE_FILL_FRAG_INDEX) colorPickerFragment!! else animationSelectorFragment)
                .commit()
    }

    /**
     * Hides both fragments while the brightness details are expanded.
     */
    private fun onBrightnessPressed() {
        findViewById<View>(R.id.colorBorder).visibility = View.GONE
        findViewById<View>(R.id.colorAnimationDetails).visibility = View.GONE
        findViewById<View>(R.id.brightnessBorder).visibility = View.VISIBLE
        findViewById<View>(R.id.brightnessAnimationDetails).visibility = View.VISIBLE
        findViewById<TextView>(R.id.brightnessSubtext).visibility = View.GONE
        supportFragmentManager.beginTransaction()
                .hide(animationSelectorFragment)
                .hide(colorPickerFragment!!)
                .commit()
    }

    /**
     * Uses the seek bar's progress rather than vm.brightness, and %% prints a literal percent
     * sign. For example, on with progress 75 gives "ON, 75%, " followed by the formatted ramp.
     */
    private fun setBrightnessDetail() {
        findViewById<TextView>(R.id.brightnessSubtext).text = String.format("%s, %s%%, %s", if (vm.isOn().value == true) "ON" else "OFF", findViewById<SeekBar>(R.id.brightnessBar).progress, Helpers.formatTimeToString(vm.brightnessDuration))
    }

    /**
     * On the list tabs, an animation id is returned only when exactly one name is selected. The
     * name is looked up first among currentAurora's animations, then among the basic animations.
     * On the colour tab, the colour's hex string, such as "ffff0000" for opaque red, names a basic
     * animation that ColorPickerDAO saves, and its returned id is sent back.
     */
    private fun onSavePressed() {
        launch {
            val intent = Intent()
            if (findViewById<CustomTabStrip>(R.id.animationTab).currentTab != ONE_FILL_FRAG_INDEX) {
                if (animVM.selectedAnimations.value != null && animVM.selectedAnimations.value!!.size == 1) {
                    val id = animVM.selectedAnimations.value!!.first()
                    val selectedAnimation = animVM.currentAurora?.let { AnimationDAO.getAnimationCopyFromName(id, it) }
                    val animationId = selectedAnimation?.uuid ?: animVM.getBasicAnimations().find { anim -> anim.name == id }?.uuid
                    intent.putExtra(ANIMATION_ID, animationId)
                }
            }
            else {
                if (colorPickerVM.currentColor.value != null) {
                    val id = Integer.toHexString(colorPickerVM.currentColor.value ?: 0) // id is a color
                    val animationId = ColorPickerDAO.saveBasicAnimationForColor(id, colorPickerVM.currentColor.value ?: 0)
                    intent.putExtra(ANIMATION_ID, animationId)
                }
            }

            // These extras are always written, so the caller gets them back even when no animation
            // id was added.
            intent.putExtra(ACCESSORY_ID, vm.accessory?.uuid)
            // The casts pick putExtra's Serializable overload, because the LiveData values are
            // nullable.
            intent.putExtra(BRIGHTNESS, vm.brightness.value as Serializable?)
            intent.putExtra(IS_ON, vm.isOn().value as Serializable?)
            intent.putExtra(BRIGHTNESS_RAMP, vm.brightnessDuration)
            // RESULT_OK is set even when ANIMATION_ID was left out.
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    /**
     * The all and favourites tabs share the list fragment and differ only by its favourites
     * toggle. The toggle is flipped only when animVM.favToggled disagrees with the tab, since
     * calling toggleFav again would undo it.
     */
    override fun tabSelectedAtIndex(index: Int) {
        when (index) {
            ALL_FRAG_INDEX -> {
                supportFragmentManager.beginTransaction()
                        .show(animationSelectorFragment)
                        .hide(colorPickerFragment!!)
                        .commit()
                if (animVM.favToggled)
                    animationSelectorFragment.toggleFav()
            }
            FAV_FRAG_INDEX -> {
                supportFragmentManager.beginTransaction()
                        .show(animationSelectorFragment)
                        .hide(colorPickerFragment!!)
                        .commit()
                if (!animVM.favToggled)
                    animationSelectorFragment.toggleFav()
            }

            ONE_FILL_FRAG_INDEX -> {
                supportFragmentManager.beginTransaction()
                        .show(colorPickerFragment!!)
                        .hide(animationSelectorFragment)
                        .commit()
            }

        }
    }

    /**
     * These keys are used both to read the request extras and to write the result.
     */
    companion object {
        const val TAG = "AnimationSelectorWrapperActivity"

        const val ACCESSORY_ID = "ACCESSORY_ID"
        const val ANIMATION_ID = "ANIMATION_ID"
        const val BRIGHTNESS = "BRIGHTNESS"
        const val IS_ON = "IS_ON"
        const val BRIGHTNESS_RAMP = "BRIGHTNESS_RAMP"

        /**
         * Tab indices compared against CustomTabStrip.currentTab and passed to tabSelectedAtIndex.
         */
        const val ALL_FRAG_INDEX = 0
        const val FAV_FRAG_INDEX = 1
        const val ONE_FILL_FRAG_INDEX = 2
    }
}
