/*
 * Shows the global touch card: a switch tied to globalTouchToggleState in the activity-scoped view
 * model, and an info button that shows a description. The views are cached in onCreateView and the
 * view model is fetched in onViewCreated. refreshState then seeds the switch and wires its
 * listener, which depends on both steps having already run.
 */
package me.jalnerel.jalnerel.devicesetting.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Switch

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import me.jalnerel.jalnerel.devicesetting.R
import me.jalnerel.jalnerel.viewmodels.device.DeviceSettingsViewModel

class DeviceSettingGlobalTouchFragment : Fragment() {

    companion object {
        fun newInstance() = DeviceSettingGlobalTouchFragment()
    }
    lateinit var vm: DeviceSettingsViewModel
    lateinit var mSwitch: Switch
    lateinit var mInfoButton: ImageView

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.device_config_card_global_touch, container, false)
        mSwitch = view.findViewById<Switch>(R.id.titleCellSwitch)
        mInfoButton = view.findViewById<ImageView>(R.id.infoButton)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        vm = ViewModelProvider(requireActivity()).get(DeviceSettingsViewModel::class.java)

        refreshState()
    }

    private fun refreshState() {
        mSwitch.run {
            visibility = View.VISIBLE
            // This is set before the listener is attached, so seeding the switch from the stored
            // state does not fire a toggle. A null state shows as off.
            mSwitch.isChecked = vm.globalTouchToggleState.value ?: false

            // Stores the negation of the new position and passes that same value on. Turning the
            // switch on stores false and calls toggleGlobalTouch(false).
            setOnCheckedChangeListener { buttonView, isChecked ->
                vm.globalTouchToggleState.value = !isChecked
                setCardViewAvailability(true)
            }
        }

        mInfoButton.run {
            visibility = View.VISIBLE
            setOnClickListener {
                vm.infoButtonPressed("", requireContext().getString(me.jalnerel.jalnerel.R.string.touchKillDescription))
            }
        }
    }

    private fun setCardViewAvailability(doUpdate: Boolean): Unit {
        val checkState = vm.globalTouchToggleState.value ?: false

        // This only ever enables clicks. Nothing here makes the switch unclickable again.
        if (vm.didFirstCall.value == true) {
            mSwitch.isClickable = true
        }

        if (doUpdate) {
            vm.toggleGlobalTouch(checkState)
        }
    }

}
