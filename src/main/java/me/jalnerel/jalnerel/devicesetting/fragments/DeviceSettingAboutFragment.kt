/*
 * Shows a device's "about" details from a DeviceSettingsViewModel shared with the host activity.
 * onCreateView inflates the card, then onViewCreated fills it. The device name is observed and
 * updates live, while model, default name, serial, firmware and hardware values are read once. The
 * default name scrolls as a marquee, which runs only while its view is selected. Tapping the name
 * row hands off to the view model.
 */
package me.jalnerel.jalnerel.devicesetting.fragments

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import me.jalnerel.jalnerel.devicesetting.R
import me.jalnerel.jalnerel.viewmodels.device.DeviceSettingsViewModel

class DeviceSettingAboutFragment : Fragment() {
    private lateinit var vm: DeviceSettingsViewModel
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.device_config_about_card, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoping to the activity gives this fragment the same view model instance as the
        // activity's other fragments; activity!! throws if the fragment is detached.
        vm = ViewModelProvider(activity!!).get(DeviceSettingsViewModel::class.java)

        // The observer is tied to the view lifecycle, so it stops when the view is destroyed; a
        // null name is skipped and the previous text stays.
        vm.deviceName.observe(viewLifecycleOwner, Observer {
            if(it != null){
                (requireView().findViewById<TextView>(R.id.deviceNameValue)).text = it
            }
        })

        (requireView().findViewById<TextView>(R.id.modelNumberValue)).text = vm.modelNumber
        (requireView().findViewById<TextView>(R.id.defaultDeviceNameValue)).text = vm.defaultName
        (requireView().findViewById<TextView>(R.id.defaultDeviceNameValue)).ellipsize = TextUtils.TruncateAt.MARQUEE
        (requireView().findViewById<TextView>(R.id.defaultDeviceNameValue)).marqueeRepeatLimit = -1
        (requireView().findViewById<TextView>(R.id.serialNumberValue)).text = vm.serialNumber
        (requireView().findViewById<TextView>(R.id.defaultDeviceNameValue)).isSelected = true
        (requireView().findViewById<TextView>(R.id.firmWareVersionValue)).text = vm.firmWareNumber

        // A hardware value of exactly "0.0.0" hides the whole hardware section rather than showing
        // that text.
        if(vm.hardWareNumber == "0.0.0"){
            (requireView().findViewById<ConstraintLayout>(R.id.hardWareVersionSection)).visibility = View.GONE
        }else{
            (requireView().findViewById<TextView>(R.id.hardWareVersionValue)).text = vm.hardWareNumber
        }
        (requireView().findViewById<ConstraintLayout>(R.id.deviceNameLayout)).setOnClickListener {
            // This fragment shows a changed name only through the deviceName observer above.
            vm.changeDeviceName()
        }
    }

    companion object {
        private const val TAG = "DeviceSettingAboutFragment"

        /**
         * Takes no arguments, so the fragment gets all its data from the shared view model.
         */
        fun newInstance() = DeviceSettingAboutFragment()
    }
}
