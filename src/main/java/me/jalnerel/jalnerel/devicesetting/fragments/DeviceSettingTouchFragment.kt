/*
 * Builds a card of touch settings: onCreateView binds the card's views, onViewCreated takes the
 * activity-scoped DeviceSettingsViewModel, and refreshState rebuilds one row for each entry of the
 * touchConfigSettingOptions string array. Each row takes its value from the settingOptions map,
 * which addSettingOption fills before calling refreshState again; options with no stored entry get
 * the unassigned string, and that entry is cached. The header switch writes vm.touchToggleState
 * and, through setCardViewAvailability, enables or shades the rows and reports the state to the
 * view model. When the view model reports no device, the list and switch are hidden and a
 * not-available message is shown.
 */
package me.jalnerel.jalnerel.devicesetting.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import me.jalnerel.jalnerel.devicesetting.R
import me.jalnerel.jalnerel.R as AppR
import me.jalnerel.jalnerel.models.DeviceCardViewInfo
import me.jalnerel.jalnerel.viewmodels.device.DeviceSettingsViewModel

class DeviceSettingTouchFragment : Fragment() {
    lateinit var vm: DeviceSettingsViewModel
    lateinit var mSwitch: Switch
    lateinit var mChevron: ImageView
    lateinit var mNotAvailable: TextView
    lateinit var mInfoButton: ImageView
    private lateinit var mUtility: ImageView
    lateinit var shadowOverlay: View
    private lateinit var mOptionItems: LinearLayout

    /**
     * Keyed by the option name from the string array. Once an option is stored, either by
     * addSettingOption or as an unassigned placeholder, later refreshes reuse that entry.
     */
    private val settingOptions: HashMap<String, DeviceCardViewInfo.SettingOption> = hashMapOf()

    companion object {
        fun newInstance() = DeviceSettingTouchFragment().apply {
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.device_config_card_touch, container, false) as ViewGroup
        mOptionItems = root.findViewById(R.id.itemList)
        mSwitch = root.findViewById(R.id.titleCellSwitch)

        mChevron = root.findViewById(R.id.titleCellChevron)

        mNotAvailable = root.findViewById(R.id.notAvailable)
        mInfoButton = root.findViewById(R.id.infoButton)
        mUtility = root.findViewById(R.id.utilButton)
        shadowOverlay = root.findViewById(R.id.shadowOverlay)

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Scoped to the activity, so fragments of the same activity share one view model instance.
        // activity!! throws if the fragment is not attached.
        vm = ViewModelProvider(activity!!).get(DeviceSettingsViewModel::class.java)

        refreshState()
    }

    private fun refreshState() {
        // Cleared first so repeated calls, such as those from addSettingOption, do not stack
        // duplicate rows.
        mOptionItems.removeAllViews()

        if (vm.deviceAvailable) {
            val options = resources.getStringArray(AppR.array.touchConfigSettingOptions)
            options.forEach {
                if (settingOptions[it] != null) {
                    val option: DeviceCardViewInfo.SettingOption = settingOptions[it]!!
                    mOptionItems.addView(getOptionCell(option, mOptionItems, false))
                } else {
                    val title = resources.getString(AppR.string.unassigned)
                    val option = DeviceCardViewInfo.SettingOption(
                        it,
                        title,
                        DeviceCardViewInfo.DisplayItem.CHEVRON
                    )
                    settingOptions[it] = option
                    mOptionItems.addView(getOptionCell(option, mOptionItems, false))
                }
            }
            // Posted to the list's message queue instead of run inline. setCardViewAvailability
            // reads mOptionItems.height to size the overlay, and that height is only nonzero once
            // the list has been measured.
            mOptionItems.post(object: Runnable {
                override fun run() {
                    mUtility.setImageResource(AppR.drawable.orientation_icon)
                    mUtility.visibility = View.VISIBLE
                    mUtility.setOnClickListener(object: View.OnClickListener {
                        override fun onClick(v: View) {
                            vm.setupOrientation()
                        }
                    })

                    mSwitch.visibility = View.VISIBLE

                    // A null LiveData value counts as off.
                    val touchToggleState = vm.touchToggleState.value ?: false
                    mSwitch.isChecked = touchToggleState
                    // On the first refresh no listener is attached yet when isChecked is set, so
                    // that assignment does not reach vm.toggleTouch.
                    mSwitch.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                        override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                            vm.touchToggleState.value = isChecked
                            setCardViewAvailability(true)
                        }
                    })
                    // Passing false only updates the overlay and the enabled state of the rows; it
                    // does not push the toggle to the view model.
                    setCardViewAvailability(false)
                }
            })
        } else {
            showDeviceUnavailable()
        }
    }

    /**
     * Overwrites any earlier entry for the same option, then rebuilds the list. Call this only
     * after onCreateView and onViewCreated, because refreshState reads the lateinit mOptionItems
     * and vm and throws if they are unset.
     */
    fun addSettingOption(option: String, systemActionString: String) {
        val config = DeviceCardViewInfo.SettingOption(option, systemActionString, DeviceCardViewInfo.DisplayItem.CHEVRON)
        settingOptions.put(option, config)
        refreshState()
    }

    /**
     * The utility button and the shadow overlay are left as they are.
     */
    private fun showDeviceUnavailable() {
        mOptionItems.visibility = View.GONE
        mSwitch.visibility = View.GONE
        mNotAvailable.visibility = View.VISIBLE
    }

    /**
     * Inflates one row whose click opens the view model's selection dialog with the option and its
     * current value. refreshState always passes false for showBottomBorder, so the border stays
     * invisible.
     */
    private fun getOptionCell(
        setting: DeviceCardViewInfo.SettingOption,
        parent: ViewGroup,
        showBottomBorder: Boolean
    ): View {
        val inflater = LayoutInflater.from(context!!)
        val layout = inflater.inflate(R.layout.device_setting_option_item, parent, false)
        val valueTextView = layout.findViewById<TextView>(R.id.itemValue)
        valueTextView.setSelected(true)

        val titleTextView = layout.findViewById<TextView>(R.id.itemTitle)
        titleTextView.text = setting.option
        val buttonTextView = layout.findViewById<TextView>(R.id.itemValue)
        buttonTextView.text = setting.value

        // The description line is shown only for options that carry one; otherwise it keeps the
        // layout's own visibility.
        if (setting.description != null) {
            layout.findViewById<View>(R.id.expandedDescription).visibility = View.VISIBLE
            layout.findViewById<TextView>(R.id.expandedDescription).text = setting.description
        }

        layout.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                vm.showConfigSelectionDialog(setting.option, setting.value)
            }
        })

        layout.findViewById<View>(R.id.itemChevron).visibility =
            if (setting.displayItem == DeviceCardViewInfo.DisplayItem.CHEVRON) View.VISIBLE else View.INVISIBLE
        layout.findViewById<View>(R.id.bottomBorder).visibility =
            if (showBottomBorder) View.VISIBLE else View.INVISIBLE

        return layout
    }

    /**
     * doUpdate is true only from the switch listener, which forwards the state to vm.toggleTouch.
     * The initial refresh passes false.
     */
    fun setCardViewAvailability(doUpdate: Boolean) {
        val touchToggled = vm.touchToggleState.value ?: false

        // The switch is made clickable once didFirstCall is true; otherwise its clickability is
        // left unchanged here.
        if (vm.didFirstCall.value == true) {
            mSwitch.isClickable = true
        }

        if (!touchToggled) {
            // stretch the overlay over the whole option list
            val params = shadowOverlay.layoutParams
            // Copies the list height, so a list 240 px tall gets a 240 px overlay.
            params.height = mOptionItems.height
            shadowOverlay.layoutParams = params
            shadowOverlay.visibility = View.VISIBLE
        } else {
            shadowOverlay.visibility = View.INVISIBLE
        }

        // With no rows, childCount is 0 and the range 0..-1 is empty, so the loop does nothing.
        for (i in 0..mOptionItems.childCount - 1) {
            val view = mOptionItems.getChildAt(i)
            view.setEnabled(touchToggled)
        }

        if (doUpdate) {
            vm.toggleTouch(touchToggled)
        }
    }
}
