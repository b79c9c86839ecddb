/*
 * Shows the color calibration card for one device with two actions: open the panel calibration
 * screen for that device, or reset calibration to defaults after the user confirms in a dialog.
 * Both actions use the activity-scoped view model stored in vm. onViewCreated assigns vm before
 * attaching either click listener, so no tap can reach vm while it is still uninitialized.
 */
package me.jalnerel.jalnerel.devicesetting.fragments

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.devicesetting.R
import me.jalnerel.jalnerel.utilities.intentTo
import me.jalnerel.jalnerel.utilities.dashboard.PanelCalibrationActivity
import me.jalnerel.jalnerel.viewmodels.device.DeviceSettingsViewModel

class DeviceSettingColorCalibrationFragment : Fragment() {

    companion object {
        fun newInstance() = DeviceSettingColorCalibrationFragment()
        private const val TAG = "DeviceSettingColorCalibration"
    }
    /**
     * Reading this before setUpViewModel runs throws, so use it only from callbacks registered
     * after that call.
     */
    lateinit var vm: DeviceSettingsViewModel

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.device_config_color_calibration_card, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setUpViewModel()

        requireView().findViewById<ImageView>(R.id.calibrateButton).setOnClickListener {
            calibrateButtonPressed()
        }

        requireView().findViewById<TextView>(R.id.restoreFromBackupLayout).setOnClickListener {
            JalnerelLog.d("DeviceSetting", "User clicks on reset calibration")
            val builder = AlertDialog.Builder(requireContext())
            builder.setTitle(resources.getString(me.jalnerel.jalnerel.R.string.restoreFactorySettings))
            builder.setMessage(resources.getString(me.jalnerel.jalnerel.R.string.restorePanelMessage))
            // Cancel only closes the dialog and leaves the calibration untouched.
            builder.setNegativeButton(
                me.jalnerel.jalnerel.R.string.cancel,
                DialogInterface.OnClickListener { dialog, which ->
                    dialog.dismiss()
                })
            // The reset runs only from this button, after the dialog is dismissed.
            builder.setPositiveButton(
                me.jalnerel.jalnerel.R.string.reset,
                DialogInterface.OnClickListener { dialog, which ->
                    dialog.dismiss()
                    vm.resetPanelCalibrationToDefault()
                })
            builder.show()

        }
    }

    private fun setUpViewModel() {
        vm = ViewModelProvider(requireActivity()).get(DeviceSettingsViewModel::class.java)
    }

    private fun calibrateButtonPressed() {
        val calibrationIntent: Intent = intentTo(PanelCalibrationActivity)
        // The calibration screen learns which device to calibrate only through this extra, so any
        // code that reads it must use this same literal key.
        calibrationIntent.putExtra("ACCESSORY_UUID_TAG", vm.deviceUuid)
        startActivity(calibrationIntent)
    }
}
