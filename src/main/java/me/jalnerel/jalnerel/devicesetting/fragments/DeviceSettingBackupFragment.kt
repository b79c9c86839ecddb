/*
 * Shows the cloud backup card for a device. With no logged-in user it shows a sign-in prompt;
 * otherwise it shows the sync switch, the last-sync text and the restore entry. setUpViewModel
 * wires LiveData from two activity-scoped view models to the observers that fill the card.
 * checkForDeviceBackUp asks the server for the last backup time, which flows through lastSync into
 * LastSyncObserver. The switch stays disabled until BackUpToggleObserver receives its first value;
 * after that, user flips pass through BackUpToggleListener, which may call deviceSyncEnabled.
 */
package me.jalnerel.jalnerel.devicesetting.fragments

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import me.jalnerel.jalnerel.R as AppR
import me.jalnerel.jalnerel.activities.onboarding.LoginActivity
import me.jalnerel.jalnerel.devicesetting.R
import me.jalnerel.jalnerel.models.User
import me.jalnerel.jalnerel.nanoleafclient.JalnerelNetworking
import me.jalnerel.jalnerel.viewmodels.device.DeviceSettingsViewModel
import me.jalnerel.jalnerel.viewmodels.pairing.DeviceRestoreViewModel

import org.koin.android.ext.android.get

import retrofit.Callback
import retrofit.RetrofitError
import retrofit.client.Response

class DeviceSettingBackupFragment : Fragment(R.layout.device_config_backup_card) {

    /**
     * Assigned in setUpViewModel before any helper observer is created, and those helpers read it
     * through their fragment field.
     */
    lateinit var vm: DeviceSettingsViewModel
    private var restoreVm: DeviceRestoreViewModel? = null
    /**
     * Read by BackUpToggleListener: while false, switching on skips the confirmation dialog.
     */
    var showMessageOnRestore: Boolean = true

    companion object {
        private const val TAG = "DeviceSettingBackup"
        /**
         * Request code for the login screen; onActivityResult reacts only to this code when it
         * comes with RESULT_OK.
         */
        const val ACCOUNT_CHANGED_RESULT = 9003

        fun newInstance(): DeviceSettingBackupFragment {
            return DeviceSettingBackupFragment()
        }
    }

    /**
     * Makes the isProvisioned observer trigger at most one extra backup lookup per fragment
     * instance.
     */
    private var checkBackUp: Boolean = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Decided once per view; a later login is picked up through onActivityResult.
        if (User.isUserLoggedIn) {
            showDeviceRestore()
        } else {
            showLogin()
        }
    }

    private fun showDeviceRestore() {
        //show device restore
        requireView().findViewById<TextView>(R.id.restoreFromBackupLayout).visibility = View.GONE
        requireView().findViewById<Switch>(R.id.syncedStateSwitch).isEnabled = false
        setUpViewModel()
        // Runs after setUpViewModel because the lookup reads vm.serialNumber.
        checkForDeviceBackUp()
        requireView().findViewById<ConstraintLayout>(R.id.deviceNameLayout).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.deviceSyncInfoButton).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.signInToCloud).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.restoreFromBackupLayout).setText(AppR.string.deviceRestoreFromBackUpTitle)
        requireView().findViewById<ImageView>(R.id.deviceSyncInfoButton).setOnClickListener {
            infoButtonPressed()
        }
        activity?.setResult(Activity.RESULT_OK)
    }

    private fun showLogin() {
        //show login
        requireView().findViewById<ConstraintLayout>(R.id.deviceNameLayout).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.restoreFromBackupLayout).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.signInToCloud).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.signInToCloud).setOnClickListener {
            startActivityForResult(Intent(context, LoginActivity::class.java), ACCOUNT_CHANGED_RESULT)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == ACCOUNT_CHANGED_RESULT && resultCode == Activity.RESULT_OK) {
            Log.d(TAG, "onActivityResult")
            // re-check the login state after a short delay
            Handler().postDelayed({
                if (User.isUserLoggedIn && view != null) {
                    showDeviceRestore()
                }
            }, 1000)
        }
    }

    private fun setUpViewModel() {
        // Both models are scoped to the host activity, so anything else in that activity that
        // requests them gets the same instances.
        vm = ViewModelProvider(activity!!).get(DeviceSettingsViewModel::class.java)
        restoreVm = ViewModelProvider(activity!!).get(DeviceRestoreViewModel::class.java)
        restoreVm!!.restoreFinishedStatus
            .observe(viewLifecycleOwner, Observer { s: Int? ->
                if (s != null && s == 0) {
                    // A status of 0 checks the switch while the flag is false, so
                    // BackUpToggleListener calls setDeviceSync(true) without showing the dialog;
                    // the flag is restored right after.
                    showMessageOnRestore = false
                    requireView().findViewById<Switch>(R.id.syncedStateSwitch).isChecked = true
                    showMessageOnRestore = true
                }
            })
        // Cleared here and set back to true by BackUpToggleObserver once a toggle value arrives.
        vm.canRestoreFromBackup.value = false
        vm.lastSync.observe(viewLifecycleOwner,
            LastSyncObserver(this)
        )
        vm.isProvisioned.observe(viewLifecycleOwner) {
            // showDeviceRestore already ran one lookup; the first true provisioning state triggers
            // a second one.
            if (it == true && !checkBackUp) {
                checkBackUp = true
                checkForDeviceBackUp()
            }
        }
        vm.deviceBackUpToggle
            .observe(viewLifecycleOwner,
                BackUpToggleObserver(this)
            )
    }

    private fun checkForDeviceBackUp() {
        if (User.isUserLoggedIn) {
            val apiService = get<JalnerelNetworking>()
            // The response maps serial numbers to times; only this device's entry is used, and a
            // missing key leaves lastSync untouched.
            apiService.checkBackUpDate(vm.serialNumber, object : Callback<Map<String, Long>> {
                override fun success(t: Map<String, Long>, response: Response?) {
                    if (t.containsKey(vm.serialNumber))
                        vm.lastSync.value = t.getValue(vm.serialNumber)
                }

                override fun failure(error: RetrofitError?) {
                    // NETWORK maps to the no-internet text, HTTP with no response to the wifi
                    // error, HTTP 500 to server-not-responding, and anything else to an empty
                    // string.
                    val errorMessage = if (error?.kind == RetrofitError.Kind.NETWORK) {
                        context?.getString(AppR.string.noInternetAvailable) ?: ""
                    } else if (error?.kind == RetrofitError.Kind.HTTP) {
                        if (error.response == null) {
                            context?.getString(AppR.string.wifiConnectError)
                        } else {
                            if (error.response?.status == 500) {
                                context?.getString(AppR.string.serverNotResponding)
                            } else {
                                ""
                            }
                        }
                    } else {
                        ""
                    }

                    // Empty, blank or null messages show no toast, including those produced when
                    // the fragment has no context.
                    if (!errorMessage.isNullOrBlank()) {
                        Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show()
                    }
                }
            })
        }
    }

    /**
     * Confirmation opened by BackUpToggleListener. The dialog cannot be dismissed, so the user
     * must pick a button; Cancel unchecks the switch, which fires the listener with false and so
     * calls setDeviceSync(false).
     */
    fun deviceSyncEnabled() {
        activity?.let {
            AlertDialog.Builder(it)
                .setTitle(AppR.string.cloudSync)
                .setMessage(getString(AppR.string.deviceRestoreCreateDescription).format(vm.deviceName.value))
                .setPositiveButton(
                    getString(AppR.string.sync),
                    DialogInterface.OnClickListener { dialog, which ->
                        vm.setDeviceSync(true)
                    })
                .setNegativeButton(
                    getString(AppR.string.cancel),
                    DialogInterface.OnClickListener { dialog, which ->
                        requireView().findViewById<Switch>(R.id.syncedStateSwitch).isChecked = false
                    })
                .setCancelable(false)
                .show()
        }
    }

    /**
     * Shows the same description as the sync dialog, but with only an OK button that changes
     * nothing.
     */
    private fun infoButtonPressed() {
        activity?.let {
            AlertDialog.Builder(it)
                .setTitle(AppR.string.cloudSync)
                .setMessage(getString(AppR.string.deviceRestoreCreateDescription).format(vm.deviceName.value))
                .setPositiveButton(getString(AppR.string.ok), null)
                .show()
        }
    }
}
