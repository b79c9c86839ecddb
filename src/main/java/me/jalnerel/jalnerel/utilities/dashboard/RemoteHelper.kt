/*
 * Holds one constant, DEVICE_TYPE_KEY, whose value DeviceType is not spelled like its name.
 */
package me.jalnerel.jalnerel.utilities.dashboard

class RemoteHelper {
    companion object {
        const val DEVICE_TYPE_KEY = "DeviceType"
    }
}
