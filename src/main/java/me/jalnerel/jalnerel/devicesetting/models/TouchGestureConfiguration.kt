/*
 * Tracks which system action each of the four swipe gestures triggers, fills that in from a JSON
 * reply, and sends single-gesture changes to a listener. Two maps turn the short names used in the
 * JSON back into enum constants. currentAssignment holds one action per gesture, indexed by
 * gesture ordinal. parseCardViewInfo and assignSystemAction both update that list and then push a
 * label pair into the settings fragment through updateViewInfo.
 */
package me.jalnerel.jalnerel.devicesetting.models

import android.content.res.Resources
import android.util.Log

import java.util.ArrayList
import java.util.HashMap

import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.devicesetting.fragments.DeviceSettingTouchFragment

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class TouchGestureConfiguration(val viewInfo: DeviceSettingTouchFragment) {
    companion object {
        private const val TAG = "TouchGestureConfig"
    }

    private var listener: TouchConfigListener? = null
    private var shortNameToGesture: HashMap<String, Gesture> = HashMap()
    private var shortNameToSystemAction: HashMap<String, SystemAction> = HashMap()
    private var isEnabled = true
    /**
     * Filled in init with one UNASSIGNED entry per gesture, so its size equals
     * Gesture.values().size and any gesture ordinal is a valid index.
     */
    private val currentAssignment = arrayListOf<SystemAction>()
    private val resources: Resources = JalnerelApplication.context.get()!!.resources
    /**
     * Read by gesture ordinal, so it must hold at least one label per gesture, in enum order.
     */
    private val userOptionStrings = resources.getStringArray(R.array.touchConfigSettingOptions)
    /**
     * Loaded on first use by systemActionString and indexed by SystemAction ordinal.
     */
    private var sysActionStrings: Array<String>? = null


    fun setListener(listener: TouchConfigListener) {
        this.listener = listener
    }

    interface TouchConfigListener {
        fun requestTouchConfig()
        fun toggleTouch(enabled: Boolean)
        fun configureTouch(gesture: ArrayList<String>, systemAction: ArrayList<String>)
    }

    enum class Gesture(val shortName: String) {
        SWIPE_UP("su"),
        SWIPE_DOWN("sd"),
        SWIPE_LEFT("sl"),
        SWIPE_RIGHT("sr")
    }

    enum class SystemAction(val shortName: String) {
        UNASSIGNED("null"),
        POWER("pwr"),
        BRIGHTNESS_UP("bu"),
        BRIGHTNESS_DOWN("bd"),
        NEXT_COLOUR_SCENE("ncs"),
        PREVIOUS_COLOUR_SCENE("pcs"),
        NEXT_RHYTHM_SCENE("nrs"),
        PREVIOUS_RHYTHM_SCENE("prs"),
        NEXT_RANDOM_SCENE("nrdms")
    }

    init {
        for (i in 0 until Gesture.values().size) {
            currentAssignment.add(SystemAction.UNASSIGNED)
        }
        // Mapping from shortName -> Type
        for (v in Gesture.values()) {
            shortNameToGesture[v.shortName] = v
        }
        for (v in SystemAction.values()) {
            shortNameToSystemAction[v.shortName] = v
        }
    }
//parseCardViewInfo
    fun parseCardViewInfo(response: String) {
        // Expects touchConfig.userSystemConfig to hold "enabled" and a "gestureActions" array of
        // objects with "gesture" and "action" keys. A missing key throws JSONException, which is
        // logged, and entries applied before the throw stay applied.
        try {
            val touchConfigJSON = JSONObject(response)
            Log.d("DeviceSetting", "touch config : $response")
            val systemConfig = touchConfigJSON.getJSONObject("touchConfig").getJSONObject("userSystemConfig")

            val jsonAction: JSONArray = systemConfig.getJSONArray("gestureActions")

            isEnabled = systemConfig.getBoolean("enabled")
            viewInfo.mSwitch.isChecked = isEnabled
            viewInfo.vm.touchToggleState.value = isEnabled


            // Update mapping of type -> System Action by reading the JSON Array of response
            val jsonLength = jsonAction.length()
            for (i in 0 until jsonLength) {
                val type = jsonAction.getJSONObject(i)
                val gesture = shortNameToGesture[type.getString("gesture")]
                val strSystemAction = type.getString("action")

                val sysAction = if (strSystemAction == null || strSystemAction == "null") {
                    SystemAction.UNASSIGNED
                } else {
                    shortNameToSystemAction[strSystemAction]
                }

                // An unknown gesture or action short name gives null, so that entry is skipped. If
                // the array lists a gesture twice, the later entry wins.
                if (sysAction != null && gesture != null) {
                    // For {"gesture":"sl","action":"bd"}, SWIPE_LEFT's ordinal 2 gets
                    // BRIGHTNESS_DOWN.
                    currentAssignment[gesture.ordinal] = sysAction
                    updateViewInfo(gesture, sysAction)
                }
            }
        } catch (e: JSONException) {
            Log.e(TAG, "Cannot Parse JSON", e)
        }
    }

    //assignSystemAction
    fun assignSystemAction(gesture: Gesture, sysAction: SystemAction) {
        // For example, SWIPE_UP with POWER sends gestures ["su","dt"] and actions ["pwr","null"],
        // and records the event TOUCH_GESTURE_su_set with value pwr. If no listener is set,
        // nothing is sent, though the local state and the view still change.
        val gestures = ArrayList<String>()
        val systemActions = ArrayList<String>()

        // Set current assignment of TYPE to SA
        currentAssignment[gesture.ordinal] = sysAction
        updateViewInfo(gesture, sysAction)
        gestures.add(gesture.shortName)
        systemActions.add(sysAction.shortName)

        // Setting a gesture back to UNASSIGNED records no analytics event.
        if (sysAction != SystemAction.UNASSIGNED) {
            JalnerelApplication.mLoggingInstance.sendFirebaseEvent("TOUCH_GESTURE_" + gesture.shortName + "_set", sysAction.shortName)
        }


        // Send this assignment to device
        gestures.add("dt")
        systemActions.add("null")
        listener?.configureTouch(gestures, systemActions)
    }

    private fun systemActionString(sysAction: SystemAction): String {
        if (sysActionStrings == null) {
            sysActionStrings = resources.getStringArray(R.array.systemActions)
        }
        // The systemActions array needs one entry per SystemAction in enum order, or this index
        // fails.
        return sysActionStrings!![sysAction.ordinal]
    }


    private fun updateViewInfo(type: Gesture, system: SystemAction) {
        updateViewInfo(type.ordinal, system)
    }

    private fun updateViewInfo(index: Int, system: SystemAction) {
        viewInfo.addSettingOption(userOptionStrings[index], systemActionString(system))
    }
}
