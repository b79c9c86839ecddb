/*
 * Drives a light panel's brightness control. The caller must set accessory and writeController,
 * and then call readDeviceCharacteristic, before other members are used, because the lateinit
 * fields throw if they are read while unset. Each slider change is written to the device when the
 * accessory can be connected. Analytics are sent only when the user releases the slider, and the
 * event names depend on the accessory type.
 */
package me.jalnerel.jalnerel.viewmodels.dashboard

import android.app.Application

import androidx.lifecycle.AndroidViewModel

import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.RealmLiveObject
import me.jalnerel.jalnerel.asLiveData
import me.jalnerel.jalnerel.homekitclient.networking.WriteCommands
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Characteristic

class LPControlViewModel(application: Application) : AndroidViewModel(application) {
    lateinit var accessory: Accessory
    lateinit var onCharacteristic: RealmLiveObject<Characteristic>
    lateinit var brightnessCharacteristic: RealmLiveObject<Characteristic>

    lateinit var writeController: WriteCommands

    companion object {
        const val TAG: String = "LPControlViewModel"
    }

    fun readDeviceCharacteristic() {
        // The !! throws if the accessory has no characteristic with these identifiers.
        brightnessCharacteristic = accessory.getCharacteristic("43", "8")!!.asLiveData()
        onCharacteristic = accessory.getCharacteristic("43", "25")!!.asLiveData()

    }

    fun brightnessSliderValueChanged(progress: Int, stoppedTracking: Boolean) {

        // Analytics fire once per gesture, on release, and not on every progress step.
        if (stoppedTracking) {
            val bundle = HashMap<String, Any>(1)
            bundle["brightness"] = progress
            // Analytics
            if (accessory.isElements) {
                // Elements
                JalnerelApplication.mLoggingInstance.sendFirebaseEvent(bundle, "Dashboard", "brightness_changed_elements")
                JalnerelApplication.mLoggingInstance.sendFirebaseEvent("CV", "brightness_changed_NL52")
            } else if (accessory.isULP) {
                // Hex
                JalnerelApplication.mLoggingInstance.sendFirebaseEvent(bundle, "Dashboard", "brightness_changed_hexagon")
                JalnerelApplication.mLoggingInstance.sendFirebaseEvent("CV", "brightness_changed_NL42")
            } else if (accessory.isCanvas) {
                // Canvas
                JalnerelApplication.mLoggingInstance.sendFirebaseEvent(bundle, "Dashboard", "brightness_changed_canvas")

            } else if (accessory.isLines) {
                //Lines
                JalnerelApplication.mLoggingInstance.sendFirebaseEvent(bundle, "Dashboard", "brightness_changed_lines")
            } else {
                JalnerelApplication.mLoggingInstance.sendFirebaseEvent(bundle, "Dashboard", "brightness_changed_lp")
            }
        }
        // The write runs on every change, including mid-drag, whatever the value of
        // stoppedTracking.
        if (accessory.canBeConnected()) {
            writeController.writeBrightness(accessory, progress, null)
        }
    }
}
