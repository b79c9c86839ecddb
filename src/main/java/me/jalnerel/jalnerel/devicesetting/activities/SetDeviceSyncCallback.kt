/*
 * Device sync success callback that moves to the UI thread, where SetDeviceSyncProvisionedRunnable
 * marks the device as provisioned.
 */
package me.jalnerel.jalnerel.devicesetting.activities

internal class SetDeviceSyncCallback(internal val activity: DeviceSettingActivity): () -> Unit {
    override fun invoke() {
        activity.runOnUiThread(SetDeviceSyncProvisionedRunnable(this))
    }
}
