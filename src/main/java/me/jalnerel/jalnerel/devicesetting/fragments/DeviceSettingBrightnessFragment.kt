/*
 * Shows an auto-brightness settings card for a device and edits it through a
 * DeviceSettingsViewModel scoped to the host activity. onCreateView inflates the card and caches
 * its views. onViewCreated covers the option list with a shadow overlay, disables the slider,
 * subscribes to the view model and calls refreshState. The slider limits and a clickable switch
 * only appear after the view model's didFirstCall LiveData emits true, which runs refreshState
 * again. The title switch drives setCardViewAvailability, which toggles the overlay and the
 * enabled state of the list and slider, and forwards user changes to the view model; slider moves
 * write new min/max limits back and show warning icons when the current brightness lies outside
 * them.
 */
package me.jalnerel.jalnerel.devicesetting.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarFinalValueListener

import java.util.ArrayList
import java.util.Locale

import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.customui.CustomDoubleSeekBar
import me.jalnerel.jalnerel.devicesetting.R
import me.jalnerel.jalnerel.viewmodels.device.DeviceSettingsViewModel
import me.jalnerel.jalnerel.R as AppR

class DeviceSettingBrightnessFragment: Fragment() {

    /**
     * Assigned in setupViewModel, so any method that reads vm must run after it or the lateinit
     * access throws.
     */
    private lateinit var vm: DeviceSettingsViewModel

    private lateinit var mOptionItems: LinearLayout
    private lateinit var mSwitch: Switch
    /**
     * Nullable, unlike the other views, so it is only touched through a safe call in
     * showDeviceUnavailable.
     */
    private var mNotAvailable: TextView? = null
    private lateinit var mInfoButton: ImageView
    private lateinit var mUtility: ImageView
    /**
     * Sits over mOptionItems and is shown, sized to the list's height, whenever the switch is off.
     */
    private lateinit var shadowOverlay: View
    private lateinit var mBrightnessMode: TextView
    private lateinit var mBrightnessDescription: TextView
    private lateinit var mBrightnessSlider: CustomDoubleSeekBar
    private lateinit var mMinimumBrightness: TextView
    private lateinit var mMaximumBrightness: TextView
    private lateinit var mMinWarning: AppCompatImageView
    private lateinit var mMaxWarning: AppCompatImageView
    private lateinit var mCalibrateBrightnessSensorLayout: ViewGroup
    private lateinit var mDeviceBrightnessModeLayout: ViewGroup

    /**
     * Label taken from the brightnessSensorMode array for the current brightnessMode value; null
     * for any value other than 0 or 1, and passed as-is to changeBrightnessSensorMode.
     */
    var mode: String? = null
    /**
     * Local copy of the view model's first-call signal; while false, the switch listener ignores
     * check changes, including ones made in code.
     */
    private var didFirstCall = false

    /**
     * Single entry point to create instance of fragment
     */
    companion object {
        const val TAG = "DeviceSettingBrightness"
        const val percentageFormat = "%d%%"

        fun newInstance(): DeviceSettingBrightnessFragment {
            return DeviceSettingBrightnessFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val view: View = inflater.inflate(R.layout.device_config_brightness_card, container, false)

        mOptionItems = view.findViewById(R.id.itemList)
        mSwitch = view.findViewById(R.id.titleCellSwitch)
        mNotAvailable =  view.findViewById(R.id.notAvailable)
        mInfoButton = view.findViewById(R.id.infoButton)
        mUtility = view.findViewById(R.id.utilButton)
        shadowOverlay = view.findViewById(R.id.shadowOverlay)

        mBrightnessMode = view.findViewById(R.id.brightnessMode)
        mBrightnessDescription = view.findViewById(R.id.brightnessDescription)
        mBrightnessSlider = view.findViewById(R.id.brightnessSliders)
        mMinimumBrightness = view.findViewById(R.id.minimumBrightness)
        mMaximumBrightness = view.findViewById(R.id.maximumBrightness)
        mMinWarning = view.findViewById(R.id.minWarning)
        mMaxWarning = view.findViewById(R.id.maxWarning)
        mCalibrateBrightnessSensorLayout = view.findViewById(R.id.calibrateBrightnessSensorLayout)
        mDeviceBrightnessModeLayout = view.findViewById(R.id.deviceBrightnessModeLayout)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Starts the card covered, with the overlay sized to the list's current height, until the
        // switch state is known.
        val params = shadowOverlay.layoutParams
        params.height = mOptionItems.height
        shadowOverlay.layoutParams = params
        shadowOverlay.visibility = View.VISIBLE

        // Stays disabled until setCardViewAvailability sees a checked switch.
        mBrightnessSlider.isEnabled = false

        // setupViewModel must come first because refreshState reads vm.
        setupViewModel()
        refreshState()

        if (vm.modelNumber == "NL42" || vm.modelNumber == "NL59" || vm.modelNumber == "NL52") {
            val layout = requireView().findViewById<ConstraintLayout>(R.id.calibrateBrightnessSensorLayout)
            layout.visibility = View.GONE
        }
    }

    private fun refreshState() {
        Log.d(TAG, "Refresh state")
        if (vm.deviceAvailable) {
            // Blocks user taps until the didFirstCall observer makes the switch clickable again.
            mSwitch.isClickable = false

            mInfoButton.visibility = View.VISIBLE
            mInfoButton.setOnClickListener(object :View.OnClickListener {
                override fun onClick(p0: View?) {
                    vm.infoButtonPressed(context!!.getString(AppR.string.autoBrightness), context!!.getString(AppR.string.autoBrightnessDescription))
                }
            })

            mSwitch.visibility = View.VISIBLE
            // A null toggle state is shown as unchecked.
            mSwitch.isChecked = vm.brightnessToggleState.value ?: false
            mSwitch.setOnCheckedChangeListener(object: CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(p0: CompoundButton?, isChecked: Boolean) {
                    // Changes before the first call are skipped so that setting isChecked from the
                    // view model does not push a toggle back to it.
                    if (didFirstCall) {
                        setCardViewAvailability(true)
                    }
                }
            })

            // Slider limits are only set once the view model reports its first call; until then
            // they keep their layout defaults.
            if (vm.didFirstCall.value == true) {
                configureSliders()
            }
            configureButtons()
            // false refreshes the overlay and enabled states without writing anything to the view
            // model.
            setCardViewAvailability(false)
        } else {
            showDeviceUnavailable()
        }
    }

    private fun showDeviceUnavailable() {
        mOptionItems.visibility = View.GONE
        mSwitch.visibility = View.GONE
        mNotAvailable?.visibility = View.VISIBLE
    }

    private fun setupViewModel() {
        // Scoped to the activity, so the instance outlives this fragment's view; the observers
        // below use viewLifecycleOwner and stop with the view.
        vm = ViewModelProvider(activity!!).get(DeviceSettingsViewModel::class.java)
        vm.brightnessMode.observe(viewLifecycleOwner, object: Observer<Int> {
            override fun onChanged(it: Int?) {
                if (it != null) {
                    // The value indexes both arrays, e.g. 1 shows mModes[1] and mDescriptions[1];
                    // any other value sets both texts to null, which leaves them empty.
                    val modes = resources.getStringArray(AppR.array.brightnessSensorMode)
                    val mModes: ArrayList<String> = ArrayList(modes.toList())

                    val descriptions = resources.getStringArray(AppR.array.brightnessSensorDescription)
                    val mDescriptions: ArrayList<String> = ArrayList(descriptions.toList())

                    var description: String? = null
                    when (it) {
                        0 -> {
                            mode =
                                mModes[0]
                            description =
                                mDescriptions[0]
                        }
                        1 -> {
                            mode =
                                mModes[1]
                            description =
                                mDescriptions[1]
                        }
                        else -> mode = null
                    }
                    mBrightnessMode.text = mode
                    mBrightnessDescription.text = description
                }
            }
        })

        vm.didFirstCall.observe(viewLifecycleOwner, object : Observer<Boolean> {
            override fun onChanged(value: Boolean?) {
                if (value == true) {
                    // The switch is set before the flag becomes true, so the listener ignores this
                    // change; refreshState then configures the sliders, and only after that is the
                    // switch made clickable.
                    mSwitch.isChecked = vm.brightnessToggleState.value ?: false
                    didFirstCall = true
                    // Runs again with first-call data available, re-attaching every listener and
                    // applying setCardViewAvailability(false).
                    refreshState()
                    mSwitch.isClickable = true
                }
            }
        })
    }

    private fun configureSliders() {
        Log.d(TAG, "Configure sliders to ${vm.minBrightness} and ${vm.maxBrightness}")
        mBrightnessSlider.setMinValue(vm.minBrightness.toFloat())
        mBrightnessSlider.setMaxValue(vm.maxBrightness.toFloat())

        // Limits are shown as whole percentages, e.g. 20 becomes "20%".
        mMinimumBrightness.text = String.format(Locale.getDefault(), "%d%%", vm.minBrightness)
        mMaximumBrightness.text = String.format(Locale.getDefault(), "%d%%", vm.maxBrightness)

        // At most one warning is shown here because of the else-if; a brightness equal to a limit
        // shows neither.
        if (vm.getBrightness() > vm.maxBrightness) {
            mMaxWarning.visibility = View.VISIBLE
        } else if (vm.getBrightness() < vm.minBrightness) {
            mMinWarning.visibility = View.VISIBLE
        }

        // Both warning icons open the same alert with the same title and message.
        mMaxWarning.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                activity?.let {
                    val title = AppR.string.brightnessSensorAlertTitle
                    val message = AppR.string.brightnessSensorAlertMessage
                    AlertDialog.Builder(it)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(AppR.string.ok, null)
                        .show()
                }
            }
        })

        mMinWarning.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                activity?.let {
                    val title = AppR.string.brightnessSensorAlertTitle
                    val message = AppR.string.brightnessSensorAlertMessage
                    AlertDialog.Builder(it)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(AppR.string.ok, null)
                        .show()
                }
            }
        })

        mBrightnessSlider.setOnRangeSeekbarFinalValueListener(object: OnRangeSeekbarFinalValueListener{
            override fun finalValue(minValue: Number, maxValue: Number) {
                // Only acts while the stored toggle state is true; otherwise the limits, labels
                // and warnings stay unchanged.
                if (vm.brightnessToggleState.value == true) {
                    // Finds the same TextViews that are cached in mMinimumBrightness and
                    // mMaximumBrightness.
                    val min = requireView().findViewById<TextView>(R.id.minimumBrightness)
                    min.text = String.format(Locale.getDefault(), "%d%%", minValue.toInt())
                    val max = requireView().findViewById<TextView>(R.id.maximumBrightness)
                    max.text = String.format(Locale.getDefault(), "%d%%", maxValue.toInt())

                    // The max and min values are sent as two separate events under the same
                    // category, max first.
                    val firebaseMax = hashMapOf<String, Any>()
                    firebaseMax["value"] = maxValue.toInt()
                    JalnerelApplication.mLoggingInstance.sendFirebaseEvent(
                        firebaseMax,
                        "AUTO_BRIGHTNESS",
                        "max_brightness"
                    )

                    val firebaseMin = hashMapOf<String, Any>()
                    firebaseMin["value"] = minValue.toInt()
                    JalnerelApplication.mLoggingInstance.sendFirebaseEvent(
                        firebaseMin,
                        "AUTO_BRIGHTNESS",
                        "min_brightness"
                    )

                    // The warnings are then set against the new range, e.g. brightness 80 with
                    // range 20..70 shows the max warning and hides the min warning.
                    vm.changeMinMaxBrightness(minValue.toInt(), maxValue.toInt())
                    if (vm.getBrightness() > maxValue.toInt()) {
                        mMaxWarning.visibility = View.VISIBLE
                    } else {
                        mMaxWarning.visibility = View.INVISIBLE
                    }
                    if (vm.getBrightness() < minValue.toInt()) {
                        mMinWarning.visibility = View.VISIBLE
                    } else {
                        mMinWarning.visibility = View.INVISIBLE
                    }
                }
            }
        })
    }

    private fun configureButtons() {
        // Calibration and mode changes are both delegated to the view model.
        mCalibrateBrightnessSensorLayout.setOnClickListener(object: View.OnClickListener {
            override fun onClick(p0: View?) {
                vm.showCalibrationDialog()
            }
        })

        mDeviceBrightnessModeLayout.setOnClickListener(object: View.OnClickListener {
            override fun onClick(p0: View?) {
                // Passes the current label, which may be null if the mode value was not 0 or 1.
                vm.changeBrightnessSensorMode(mode)
            }
        })
    }

    private fun setCardViewAvailability(toggleSensor: Boolean) {
        val isChecked = mSwitch.isChecked
        Log.d(TAG, "ischecked if $isChecked")

        // The overlay resize is posted so that it runs after layout, when mOptionItems.height has
        // been measured.
        if (!isChecked) {
            val params = shadowOverlay.layoutParams
            mOptionItems.post(object : Runnable {
                override fun run() {
                    params.height = mOptionItems.height
                    shadowOverlay.layoutParams = params
                    shadowOverlay.visibility = View.VISIBLE
                }
            })

        } else {
            shadowOverlay.visibility = View.INVISIBLE
        }

        // Only direct children of the list get the enabled state; their descendants are left as
        // they are.
        for (i in 0 until mOptionItems.childCount) {
            val child: View = mOptionItems.getChildAt(i)
            child.isEnabled = isChecked
        }

        mBrightnessSlider.isEnabled = isChecked

        // Only the switch listener passes true; refreshState passes false so no state is written.
        if (toggleSensor) {
            // When not calibrated, the toggle state is not stored, and a checked switch is turned
            // back off; that reassignment fires the listener and re-enters this method with
            // isChecked false.
            if (vm.isCalibrated) {
                vm.brightnessToggleState.value = isChecked
            } else {
                if (isChecked) {
                    mSwitch.isChecked = false
                }
            }

            // Receives the isChecked value read at the start of this call.
            vm.toggleBrightnessSensor(isChecked)
        }
    }
}
