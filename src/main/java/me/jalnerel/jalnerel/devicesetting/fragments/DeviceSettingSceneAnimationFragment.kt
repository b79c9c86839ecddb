/*
 * Shows a scene-transition switch that stays disabled until the activity-scoped view model reports
 * that a scene transition call has happened. When didSceneTransitionCall becomes true, a null
 * sceneTransitionStatus swaps the card to a not-available text and hides the switch and info
 * button. Any non-null status enables the switch with that value and sends later changes to
 * setDeviceSceneTransition. The info button opens a dialog that describes the setting.
 */
package me.jalnerel.jalnerel.devicesetting.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import me.jalnerel.jalnerel.devicesetting.R
import me.jalnerel.jalnerel.homekitclient.networking.WriteController
import me.jalnerel.jalnerel.viewmodels.device.DeviceSettingsViewModel

class DeviceSettingSceneAnimationFragment : Fragment() {

    /**
     * Assigned in setUpViewModel, so the observer and the switch listener must not run before it.
     */
    private lateinit var vm: DeviceSettingsViewModel

    lateinit var writeController: WriteController

    companion object {
        private const val TAG = "DeviceSettingSceneAnimation"
        fun newInstance() : DeviceSettingSceneAnimationFragment {
            return DeviceSettingSceneAnimationFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return   inflater.inflate(R.layout.device_config_scene_animation_card, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Starts disabled so the user cannot flip the switch before the device status is known.
        requireView().findViewById<Switch>(R.id.sceneTransitionStateSwitch)?.isEnabled =  false


        requireView().findViewById<ImageView>(R.id.deviceSceneChangeInfoButton).setOnClickListener { infoButtonPressed() }

        setUpViewModel()
        showSceneChange()
    }

    private fun setUpViewModel() {
        vm = ViewModelProvider(getActivity()!!).get(DeviceSettingsViewModel::class.java)
        // Only a true value triggers anything. False or null leaves the switch disabled.
        vm.didSceneTransitionCall.observe(this, Observer {

            if(it == true){
                // A null status after the call is treated as the device not supporting scene
                // transitions.
                if (vm.sceneTransitionStatus.value == null) {
                    showSceneTransitionNotSupported()
                }else{
                    enableSceneTransitionToggle()
                }

            }
        })
    }

    private fun enableSceneTransitionToggle(){
        val toggle = requireView().findViewById<Switch>(R.id.sceneTransitionStateSwitch)

           toggle?.apply{
                // isChecked is set before the listener is attached, so loading the initial value
                // does not write it back to the device.
                isChecked = vm.sceneTransitionStatus.value ?: false
                isEnabled = true
                setOnCheckedChangeListener { compoundButton, isChecked ->
                    vm.setDeviceSceneTransition(isChecked)
                }
            }
    }

    private fun showSceneTransitionNotSupported(){
        requireView().findViewById<TextView>(R.id.deviceSceneChangeText).setText(me.jalnerel.jalnerel.R.string.infoNotAvailable)
        // INVISIBLE rather than GONE keeps the card's layout space unchanged.
        requireView().findViewById<Switch>(R.id.sceneTransitionStateSwitch).visibility = View.INVISIBLE
        requireView().findViewById<ImageView>(R.id.deviceSceneChangeInfoButton).visibility = View.INVISIBLE
    }

    private fun infoButtonPressed(){
        // Skips the dialog when the fragment is not attached, since the builder needs the activity
        // as its Context.
        if(getActivity() != null) {
            val alert = AlertDialog.Builder(activity as Context)
            alert.setTitle(me.jalnerel.jalnerel.R.string.deviceSettingSceneChangeTitle)
            alert.setMessage(me.jalnerel.jalnerel.R.string.deviceSettingSceneChangeDescription)
            alert.setPositiveButton(getString(me.jalnerel.jalnerel.R.string.ok), null)
            alert.show()
        }
    }

    private fun showSceneChange(){

    }

}
