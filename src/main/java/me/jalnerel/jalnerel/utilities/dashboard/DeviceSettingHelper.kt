/*
 * Holds one string constant, TAG, in a companion object.
 */
package me.jalnerel.jalnerel.utilities.dashboard

class DeviceSettingHelper {
    companion object {
        const val TAG = "DeviceSetting"
    }
}
