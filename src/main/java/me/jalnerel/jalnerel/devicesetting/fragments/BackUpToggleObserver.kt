/*
 * Mirrors the view model's backup toggle onto the sync switch, then enables the switch and marks
 * restore as possible.
 */
package me.jalnerel.jalnerel.devicesetting.fragments

import android.widget.Switch

import androidx.lifecycle.Observer

import me.jalnerel.jalnerel.devicesetting.R

class BackUpToggleObserver(val fragment: DeviceSettingBackupFragment) : Observer<Boolean> {
    override fun onChanged(value: Boolean?) {
        value?.let {
            // Set with no listener attached, so no earlier listener fires for this change.
            fragment.requireView().findViewById<Switch>(R.id.syncedStateSwitch).setOnCheckedChangeListener(null)
            fragment.requireView().findViewById<Switch>(R.id.syncedStateSwitch).isChecked = value
            // Re-attached here so that later flips by the user are routed through
            // BackUpToggleListener.
            fragment.requireView().findViewById<Switch>(R.id.syncedStateSwitch).setOnCheckedChangeListener(
                BackUpToggleListener(this)
            )
            fragment.requireView().findViewById<Switch>(R.id.syncedStateSwitch).isEnabled = true
            // Only set once a non-null toggle value arrives, because setUpViewModel clears it to
            // false beforehand.
            fragment.vm.canRestoreFromBackup.value = true
        }
    }
}
