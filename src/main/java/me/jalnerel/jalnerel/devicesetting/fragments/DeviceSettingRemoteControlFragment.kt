/*
 * Shows a remote-control card whose single button reflects whether thread is enabled in the
 * activity-scoped DeviceSettingsViewModel. Once the view exists, setUpViewModel paints the button
 * from the current value, observes isThreadEnabled to repaint it on every change, and routes
 * clicks to the host activity's remote info popup. Because of that cast, the fragment only works
 * when DeviceSettingActivity is its host.
 */
package me.jalnerel.jalnerel.devicesetting.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import me.jalnerel.jalnerel.devicesetting.R
import me.jalnerel.jalnerel.devicesetting.activities.DeviceSettingActivity
import me.jalnerel.jalnerel.viewmodels.device.DeviceSettingsViewModel

class DeviceSettingRemoteControlFragment : Fragment() {


    /**
     * Scoped to the host activity, so any fragment in the same activity that uses
     * activityViewModels gets this instance and sees the same thread state.
     */
    private val vm: DeviceSettingsViewModel by activityViewModels()

companion object {
    private const val TAG = "DeviceSettingRemoteControlFragment"

        fun newInstance() =  DeviceSettingRemoteControlFragment()

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val  view = inflater.inflate(R.layout.device_config_remote_control_card, container, false)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setUpViewModel()

    }

    /**
     * One TextView acts as the toggle label. True shows the revert text in red, and false shows
     * the enable text in green.
     */
    private fun updateButtonText(isThreadEnabled: Boolean){
        if (isThreadEnabled) {
            requireView().findViewById<TextView>(R.id.enableThreadLayout).text =
                resources.getString(me.jalnerel.jalnerel.R.string.revertToRemoteMode)
            requireView().findViewById<TextView>(R.id.enableThreadLayout)
                .setTextColor(ContextCompat.getColor(requireContext(), me.jalnerel.jalnerel.R.color.deleteButtonRed))
        }else{
            requireView().findViewById<TextView>(R.id.enableThreadLayout).text =
                resources.getString(me.jalnerel.jalnerel.R.string.enableThread)
            requireView().findViewById<TextView>(R.id.enableThreadLayout).setTextColor(ContextCompat.getColor(requireContext(), me.jalnerel.jalnerel.R.color.jalnerelGreen))
        }
    }

    private fun setUpViewModel() {

        // A null or false value counts as disabled, so the button is painted even before
        // isThreadEnabled has ever been set.
        updateButtonText(vm.isThreadEnabled.value == true)

        // Bound to viewLifecycleOwner, so callbacks stop when the view is destroyed and
        // requireView is not reached without a view.
        vm.isThreadEnabled.observe(viewLifecycleOwner, Observer {
                updateButtonText(it)
        })

        // On button press, show the remote info popup
        requireView().findViewById<TextView>(R.id.enableThreadLayout).setOnClickListener {
                // The click does not change thread state itself. It hands off to the activity's
                // popup, and the cast throws if the host is any other activity type.
                requireActivity().run {
                    (this as DeviceSettingActivity).showRemoteInfoPopup()
                }
        }
    }
}
