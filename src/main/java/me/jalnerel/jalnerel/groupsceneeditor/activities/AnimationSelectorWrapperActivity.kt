/*
 * Lets the user pick an effect, a simple scene or a single colour for one accessory, along with
 * its brightness and power, and hands the choice back to the caller as an activity result.
 * onCreate reads the intent extras into four activity-scoped view models and then builds the UI,
 * so setUpViewModel must run before setUpUI. When an effect id is passed, that effect is
 * preselected by name; otherwise the colour picker is seeded. Tab selection decides which fragment
 * is visible. The brightness slider and colour picker stay in step through the
 * didUserUpdateBrightnessSlider flag, and back press packs the selection into the result.
 */
package me.jalnerel.jalnerel.groupsceneeditor.activities

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.google.android.material.switchmaterial.SwitchMaterial

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

import me.jalnerel.jalnerel.activities.ServiceBoundActivity
import me.jalnerel.jalnerel.colorpicker.fragments.ColorPickerFragment
import me.jalnerel.jalnerel.colorpicker.viewmodels.ColorPickerViewModel
import me.jalnerel.jalnerel.customui.CustomTabStrip
import me.jalnerel.jalnerel.fragments.dashboard.AnimationSelectorFragment
import me.jalnerel.jalnerel.fragments.dashboard.SimpleSceneFragment
import me.jalnerel.jalnerel.groupsceneeditor.R
import me.jalnerel.jalnerel.groupsceneeditor.viewmodels.AnimationSelectorWrapperViewModel
import me.jalnerel.jalnerel.models.dao.AnimationDAO
import me.jalnerel.jalnerel.models.dao.BasicAnimationDAO
import me.jalnerel.jalnerel.models.dao.SimpleSceneDAO
import me.jalnerel.jalnerel.viewmodels.dashboard.AnimationSelectorViewModel
import me.jalnerel.jalnerel.viewmodels.dashboard.SimpleSceneSelectorViewModel

class AnimationSelectorWrapperActivity : ServiceBoundActivity(), CustomTabStrip.CustomTabStripDelegate, CoroutineScope by MainScope() {
	private var colorPickerFragment: ColorPickerFragment? = null
	private var animationSelectorFragment: AnimationSelectorFragment? = null
	/**
	 * Only built for Essentials accessories; it stays null otherwise.
	 */
	private var simpleSceneSelectorFragment : SimpleSceneFragment? = null

	companion object {
		const val TAG = "AnimationSelectorWrapperActivity"
		const val ACCESSORY_ID = "ACCESSORY_ID"
		const val ANIMATION_ID = "ANIMATION_ID"
		const val BRIGHTNESS = "BRIGHTNESS"
		const val IS_ON = "IS_ON"
		const val COLOR_PICKER_REQUEST = 123
		const val COLOR = "COLOR"
		/**
		 * Tab positions as reported to tabSelectedAtIndex. On Essentials accessories, index 0 is
		 * the scene list and index 2 is the colour picker.
		 */
		const val FAV_FRAG_INDEX = 1
		const val ALL_FRAG_INDEX = 0
		const val ONE_FILL_FRAG_INDEX = 2
		const val ANIMATION_NAME = "ANIMATION_NAME"
		const val SS_ID = "SIMPLE_SCENE_ID"
	}

	/**
	 * Assigned in setUpViewModel; reading any of these before onCreate throws.
	 */
	lateinit var vm: AnimationSelectorWrapperViewModel
	lateinit var animVM: AnimationSelectorViewModel
	lateinit var ssVM: SimpleSceneSelectorViewModel
	lateinit var colorPickerVM: ColorPickerViewModel

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setUpViewModel()
		setUpUI()
	}

	private fun setUpViewModel() {
		vm = ViewModelProvider(this).get(AnimationSelectorWrapperViewModel::class.java)
		animVM = ViewModelProvider(this).get(AnimationSelectorViewModel::class.java)
		ssVM = ViewModelProvider(this).get(SimpleSceneSelectorViewModel::class.java)
		colorPickerVM = ViewModelProvider(this).get(ColorPickerViewModel::class.java)

		val accessoryId = intent.getStringExtra(ACCESSORY_ID)
		val effectId = intent.getStringExtra(ANIMATION_ID)
		// A missing brightness extra counts as full brightness.
		val brightness = intent.getIntExtra(BRIGHTNESS, 100) // set default as 100
		val isOn = intent.getBooleanExtra(IS_ON, true)

		vm.init(accessoryId ?: "", brightness, isOn)

		// Only the colour path registers the colour observer, so with an effect id, picker colour
		// changes never write HSV to the device.
		if(effectId != null) {
			// The list's selection holds names (its taps and onBackPressed go by name), so the effect's uuid is
			// selected by its name: backing out unchanged hands the same scene back, not a fill.
			animVM.toggleSelectOne(AnimationDAO.getAnimationCopyFromUUID(effectId)?.name ?: effectId)
			// The simple scene selection also holds names. It tries a simple scene name first,
			// then a basic animation name, then falls back to the raw id.
			ssVM.selectedScenes.add(SimpleSceneDAO.getSimpleSceneCopyFromUUID(effectId)?.name
					?: BasicAnimationDAO.getBasicAnimationCopyFromUUID(effectId)?.name ?: effectId)
		} else {
			initializeColorPickerVM()
		}
	}

	private fun setUpUI() {
		setContentView(R.layout.activity_animation_selector_wrapper_group_scene)
		supportActionBar?.hide()
		findViewById<TextView>(R.id.deviceNameTextView).text = vm.accessory?.name
		vm.accessory?.let {
			findViewById<ImageView>(R.id.iconImageView).setImageResource(it.getImageRes())
		}

		// A null isOn leaves the switch off.
		findViewById<SwitchMaterial>(R.id.deviceSwitch).isChecked = vm.isOn.value == true

		findViewById<SeekBar>(R.id.brightnessBar).progress = vm.brightness.value ?: 100
		findViewById<SeekBar>(R.id.brightnessBar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
			override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
				// Only user drags count; setting progress in code (as the colour observer does)
				// does not re-enter here.
				if(fromUser) {
					// Tells the colour observer to skip the change this handler is about to cause,
					// so the slider value is not overwritten and no HSV write is sent.
					vm.didUserUpdateBrightnessSlider = true
					vm.brightness.value = progress
					val w = colorPickerVM.currentColor.value
					w?.apply {
						val hsv = FloatArray(3)
						Color.colorToHSV(this, hsv)
						// Only the value channel is replaced, with hue and saturation kept. For
						// example, progress 40 turns HSV (200, 0.6, 0.9) into (200, 0.6, 0.4).
						hsv[2] = progress.toFloat() / 100
						colorPickerVM.currentColor.value = Color.HSVToColor(hsv)
						colorPickerVM.updateColorWheel.value = true
					}
				}
			}

			override fun onStartTrackingTouch(seekBar: SeekBar) {
			}

			override fun onStopTrackingTouch(seekBar: SeekBar) {
			}
		})

		findViewById<SwitchMaterial>(R.id.deviceSwitch).setOnCheckedChangeListener { _, isChecked ->
			vm.isOn.value = isChecked
		}

		val tabStrip = findViewById<CustomTabStrip>(R.id.animationTab)
		val allFavTab = intArrayOf(me.jalnerel.jalnerel.R.string.all, me.jalnerel.jalnerel.R.string.favorites)
		tabStrip.setTabs(allFavTab, "GroupScenes", this)

		// Fragments restored after recreation are reused rather than added again.
		animationSelectorFragment = supportFragmentManager.fragments.filterIsInstance<AnimationSelectorFragment>().firstOrNull()
		simpleSceneSelectorFragment = supportFragmentManager.fragments.filterIsInstance<SimpleSceneFragment>().firstOrNull()
		colorPickerFragment = supportFragmentManager.fragments.filterIsInstance<ColorPickerFragment>().firstOrNull()

		if (animationSelectorFragment == null) {
			animationSelectorFragment = AnimationSelectorFragment.newInstance(vm.accessory?.uuid ?: "",
					false, false, false, false, false, true)
		}

		// The scene list exists only for Essentials accessories, and the later Essentials block
		// relies on it being non-null.
		if(simpleSceneSelectorFragment == null && vm.accessory != null && vm.accessory!!.isEssentials) {
			simpleSceneSelectorFragment = SimpleSceneFragment.Instance.newInstance(vm.accessory!!, enableEdit = false, selectOne = true)
		}

		if (colorPickerFragment == null) {
			colorPickerFragment = ColorPickerFragment()
		}


		// The colour picker is always attached but starts hidden; tabs only toggle its visibility.
		if (!colorPickerFragment!!.isAdded) {
		supportFragmentManager.beginTransaction()
				.add(R.id.colorPickerLayout, colorPickerFragment!!)
				.hide(colorPickerFragment!!)
				.commit()
		}

		if (!animationSelectorFragment!!.isAdded) {
		supportFragmentManager.beginTransaction()
				.add(R.id.animationSelector, animationSelectorFragment!!)
				.show(animationSelectorFragment!!)
				.commit()
		}

		// Essentials accessories swap the two tabs for three. The third tab lands on
		// ONE_FILL_FRAG_INDEX, which shows the colour picker.
		if(vm.accessory != null && vm.accessory!!.isEssentials) {
			findViewById<CustomTabStrip>(R.id.animationTab).setTabs(
					intArrayOf(me.jalnerel.jalnerel.R.string.scene, me.jalnerel.jalnerel.R.string.favorites, me.jalnerel.jalnerel.R.string.basic),
					"GroupScenes", this
			)
			// The scene list takes the animation list's place in the same container, and the
			// animation list is hidden.
			if (!simpleSceneSelectorFragment!!.isAdded) {
			supportFragmentManager.beginTransaction()
					.add(R.id.animationSelector, simpleSceneSelectorFragment!!)
					.show(simpleSceneSelectorFragment!!)
					.hide(animationSelectorFragment!!)
					.commit()
			}
			simpleSceneSelectorFragment?.setupWithDevice(vm.accessory?.uuid)
			findViewById<CustomTabStrip>(R.id.animationTab).setCurrentTab(ALL_FRAG_INDEX, true)
		}
	}

	fun backButtonClicked(view: View) {
		onBackPressed()
	}

	override fun onBackPressed() {
		// Runs on the main scope, so the result is set and the activity finished on the main
		// thread.
		launch {
			val output = Intent()
			if(vm.accessory != null && vm.accessory!!.isEssentials) {
				// Exactly one selected scene returns its uuid; otherwise the picker colour is
				// returned. The colour tab clears the selection, which is what routes a colour
				// choice here.
				if(ssVM.selectedScenes.size == 1) {
					val simCopyName = ssVM.selectedScenes.first()
					// The name is resolved against the current device's simple scenes, then
					// against basic animations. If neither matches, the uuid extra is null.
					val uuid = ssVM.currentAurora?.let { SimpleSceneDAO.getSimpleSceneCopyFromName(simCopyName, it.uuid!!)?.uuid }
							?: ssVM.getBasicAnimations().firstOrNull { it.name == simCopyName }?.uuid
					output.putExtra(ANIMATION_ID, uuid)
				} else {
					val currentColor = colorPickerVM.currentColor.value
					currentColor?.let {
						output.putExtra(COLOR, it)
					}
				}
			} else {
				// Non-Essentials accessories return an effect only for a single selection and
				// never return a colour.
				val anim = animVM.selectedAnimations.value
				if (anim != null && anim.size == 1) {
					val animationCopyName = anim.first()
					val uuid = animVM.currentAurora?.let {
						AnimationDAO.getAnimationCopyFromName(animationCopyName, it)?.uuid
					} ?: animVM.getBasicAnimations().firstOrNull { it.name == animationCopyName }?.uuid
					output.putExtra(ANIMATION_ID, uuid)
				}
			}
			// Accessory, brightness and power are always returned, whichever branch ran.
			output.putExtra(ACCESSORY_ID, vm.accessory?.uuid)
			output.putExtra(BRIGHTNESS, vm.brightness.value)
			output.putExtra(IS_ON, vm.isOn.value)
			setResult(RESULT_OK, output)
			finish()
		}
	}

	override fun tabSelectedAtIndex(index: Int) {
		// Requires a non-null accessory, because every branch below dereferences it with !!.
		if(vm.accessory != null && !vm.accessory!!.isElements) animationSelectorFragment?.setupWithDevice(vm.accessory?.uuid)
		when(index) {
			ALL_FRAG_INDEX -> {
				if(vm.accessory!!.isEssentials) {
					supportFragmentManager.beginTransaction()
							.show(simpleSceneSelectorFragment!!)
							.hide(colorPickerFragment!!)
							.commit()
					// The All tab turns the favourites filter off only if favToggled says it is
					// on. Tapping the same tab twice therefore leaves the filter unchanged.
					if(ssVM.favToggled) {
						simpleSceneSelectorFragment?.toggleFav()
					}
				} else {
					supportFragmentManager.beginTransaction()
							.show(animationSelectorFragment!!)
							.hide(colorPickerFragment!!)
							.commit()
					if (animVM.favToggled) {
						animationSelectorFragment?.toggleFav()
					}
				}
			}
			FAV_FRAG_INDEX -> {
				if(vm.accessory!!.isEssentials) {
					supportFragmentManager.beginTransaction()
							.show(simpleSceneSelectorFragment!!)
							.hide(colorPickerFragment!!)
							.commit()
					// The mirror case: the Favourites tab turns the filter on only when favToggled
					// is false.
					if(!ssVM.favToggled) {
						simpleSceneSelectorFragment?.toggleFav()
					}
				} else {
					supportFragmentManager.beginTransaction()
							.show(animationSelectorFragment!!)
							.hide(colorPickerFragment!!)
							.commit()
					if (!animVM.favToggled) {
						animationSelectorFragment?.toggleFav()
					}
				}

			}
			ONE_FILL_FRAG_INDEX -> {
				supportFragmentManager.beginTransaction()
						.show(colorPickerFragment!!)
						.hide(animationSelectorFragment!!)
						.hide(simpleSceneSelectorFragment!!)
						.commit()
				// Clearing the scene selection makes onBackPressed return the colour instead of a
				// scene.
				ssVM.selectedScenes.clear()
			}
		}
	}

	private fun initializeColorPickerVM() {
		colorPickerVM.shouldShowPaletteLayout = false
		// A missing COLOR extra starts the picker at white.
		colorPickerVM.currentColor.value = intent.getIntExtra(COLOR, Color.WHITE)
		colorPickerVM.updateColorWheel.value = true
		// The first delivery of the starting colour leaves the passed brightness and the device as they are.
		vm.didUserUpdateBrightnessSlider = true
		colorPickerVM.currentColor.observe(this, Observer {
			if (it == null) return@Observer
			val hsv = FloatArray(3)
			Color.colorToHSV(it, hsv)
			// Value is scaled to 0–100 and truncated, so 0.756 becomes 75.
			val brightnessLevel = (hsv[2] * 100).toInt()
			if(vm.didUserUpdateBrightnessSlider) {
				vm.didUserUpdateBrightnessSlider = false
			} else {
				// Picker-driven changes move the slider and write to the device. The write sends
				// hue in degrees with saturation and value scaled to 0–100; for example, HSV (120,
				// 0.5, 0.8) becomes writeHSV(accessory, 120, 50, 80).
				vm.brightness.value = brightnessLevel
				findViewById<SeekBar>(R.id.brightnessBar).progress = brightnessLevel
				vm.accessory?.apply {
					writeController?.writeHSV(this, hsv[0], hsv[1]*100, hsv[2]*100)
				}
			}
		})
	}

}
