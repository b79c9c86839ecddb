/*
 * Shows a switch for retaining the on/off state. User taps are written through
 * DeviceSettingsViewModel, while the checked state is read from RetainStateViewModel.isEnabled.
 * Both models are taken from the host DeviceSettingActivity in onViewCreated, which runs after
 * onCreateView has installed the click listener. The listener reads its lateinit model only when
 * tapped, and by then the model has been assigned.
 */
package me.jalnerel.jalnerel.devicesetting.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SwitchCompat
import me.jalnerel.jalnerel.devicesetting.R
import me.jalnerel.jalnerel.devicesetting.activities.DeviceSettingActivity
import me.jalnerel.jalnerel.devicesetting.models.RetainStateViewModel
import me.jalnerel.jalnerel.fragments.ServiceBoundFragment
import me.jalnerel.jalnerel.viewmodels.device.DeviceSettingsViewModel

class DeviceSettingRetainOnOffStateFragment : ServiceBoundFragment() {

    companion object {
        fun newInstance(): DeviceSettingRetainOnOffStateFragment = DeviceSettingRetainOnOffStateFragment()
    }

    lateinit var deviceSettingsViewModel: DeviceSettingsViewModel
    private lateinit var mSwitch: SwitchCompat
    lateinit var retainStateViewViewModel: RetainStateViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val view = inflater.inflate(R.layout.device_setting_retain_on_off_state, container, false) as ViewGroup
        mSwitch = view.findViewById(R.id.retainOnOffStateSwitch)

        // A click listener is used instead of a checked-change listener. Setting isChecked from
        // the observer therefore does not call toggleRetainPowerOff again.
        mSwitch.setOnClickListener {
            deviceSettingsViewModel.toggleRetainPowerOff((it as SwitchCompat).isChecked)
        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireActivity().run {
            // The cast requires DeviceSettingActivity as host. Both lateinit models are assigned
            // here before the observer below uses them.
            deviceSettingsViewModel = (this as DeviceSettingActivity).deviceSettingsViewModel
            retainStateViewViewModel = this.mRetainStateViewModel
        }

        // Monitor Changes
        retainStateViewViewModel.isEnabled.observe(viewLifecycleOwner) {
            // The switch follows what isEnabled reports, not the tap that was just written, so the
            // displayed state always comes from RetainStateViewModel.
            mSwitch.isChecked = it
        }

    }

}
