/*
 * Parses a JSON reply holding the device's touch kill-switch flag and copies the result to the
 * global touch fragment's switch and to its view model's toggle state.
 */
package me.jalnerel.jalnerel.devicesetting.models

import android.content.res.Resources
import android.util.Log

import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.devicesetting.fragments.DeviceSettingGlobalTouchFragment

import org.json.JSONException
import org.json.JSONObject

class TouchConfiguration(private val viewInfo: DeviceSettingGlobalTouchFragment) {
    companion object {
        private const val TAG = "TouchConfig"
    }

    private var listener: TouchConfigListener? = null
    /**
     * Stays true until a reply is parsed, and is the inverse of the kill-switch flag.
     */
    private var isEnabled = true
    private val resources: Resources = JalnerelApplication.context.get()!!.resources

    fun setListener(listener: TouchConfigListener) {
        this.listener = listener
    }

    interface TouchConfigListener {
        fun requestGlobalTouchConfig()
        fun toggleGlobalTouch(enabled: Boolean)
    }

    /**
     * For {"touchKillSwitchOn": true}, isEnabled becomes false and the switch is unchecked. A
     * missing key or malformed text throws JSONException, which is logged and leaves the switch
     * and view model unchanged.
     */
    fun readResponse(response: String) {
        try {
            val globalTouchConfig = JSONObject(response)
            Log.d("DeviceSetting", "touch kill switch: $response")
            // Touch is enabled when the kill switch is off
            isEnabled = !globalTouchConfig.getBoolean("touchKillSwitchOn")
            viewInfo.mSwitch.isChecked = isEnabled
            viewInfo.vm.globalTouchToggleState.value = isEnabled
        } catch (e: JSONException) {
            Log.e(TAG, "Cannot Parse JSON", e)
        }
    }


}
