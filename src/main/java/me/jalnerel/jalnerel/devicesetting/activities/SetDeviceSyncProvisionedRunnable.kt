/*
 * Sets the view model's isProvisioned to true; SetDeviceSyncCallback posts it to the UI thread.
 */
package me.jalnerel.jalnerel.devicesetting.activities

internal class SetDeviceSyncProvisionedRunnable(private val owner: SetDeviceSyncCallback): Runnable {
    override fun run() {
        owner.activity.deviceSettingsViewModel.isProvisioned.value = true
    }
}
