/*
 * Shows the device details action buttons and passes each tap to the activity-scoped
 * DeviceSettingsViewModel after logging an analytics event. The view model is read in
 * onViewCreated, once onCreateView has inflated the layout. The locate button's visibility is
 * decided once from the view model and is not updated afterward.
 */
package me.jalnerel.jalnerel.devicesetting.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.devicesetting.R
import me.jalnerel.jalnerel.viewmodels.device.DeviceSettingsViewModel

class DeviceSettingButtonsFragment : Fragment() {

    companion object {
        fun newInstance() = DeviceSettingButtonsFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.layout_device_setting_buttons, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This is keyed to the host activity, so it returns the same instance that other fragments
        // of that activity get, and they share the selected device's state.
        val vm = ViewModelProvider(requireActivity()).get(DeviceSettingsViewModel::class.java)

        if (vm.shouldShowIdentify) {
            requireView().findViewById<TextView>(me.jalnerel.jalnerel.devicesetting.R.id.locateButton).visibility = View.VISIBLE
        } else {
            requireView().findViewById<TextView>(me.jalnerel.jalnerel.devicesetting.R.id.locateButton).visibility = View.GONE
        }

        // The listener is attached even when the button is GONE. A gone view gets no taps, so
        // locateDevice can only run when shouldShowIdentify was true when the view was created.
        requireView().findViewById<TextView>(me.jalnerel.jalnerel.devicesetting.R.id.locateButton).setOnClickListener {
            JalnerelApplication.mLoggingInstance.sendFirebaseEvent("DEVICE_DETAILS", "locate_device")
            vm.locateDevice()
        }
        requireView().findViewById<TextView>(me.jalnerel.jalnerel.devicesetting.R.id.deleteButton).setOnClickListener {
            JalnerelApplication.mLoggingInstance.sendFirebaseEvent("DEVICE_DETAILS", "delete_device")
            vm.deleteDevice()
        }
    }

}
