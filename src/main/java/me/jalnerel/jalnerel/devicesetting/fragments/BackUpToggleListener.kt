/*
 * Routes each flip of the sync switch either to a confirmation dialog or straight to the view
 * model.
 */
package me.jalnerel.jalnerel.devicesetting.fragments

import android.widget.CompoundButton

class BackUpToggleListener(private val observer: BackUpToggleObserver) :
    CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        if (isChecked && observer.fragment.showMessageOnRestore) {
            observer.fragment.deviceSyncEnabled()
        } else {
            // Switching off, or on while showMessageOnRestore is false, skips the dialog.
            observer.fragment.vm.setDeviceSync(isChecked)
        }
    }
}
