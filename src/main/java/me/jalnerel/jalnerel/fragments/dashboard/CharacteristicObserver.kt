/*
 * Keeps the device view model's current animation in step with the device's current animation name
 * characteristic. Nothing happens for a null value, a missing device, or a device that cannot be
 * connected. Otherwise the name either starts an asynchronous basic animation load or is looked up
 * as a stored animation for the current device.
 */
package me.jalnerel.jalnerel.fragments.dashboard

import androidx.lifecycle.Observer
import kotlinx.coroutines.launch
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.activities.ServiceBoundActivity
import me.jalnerel.jalnerel.models.Characteristic
import me.jalnerel.jalnerel.models.dao.AnimationDAO
import me.jalnerel.jalnerel.models.dao.PaletteDAO
import me.jalnerel.jalnerel.viewmodels.dashboard.AnimationDisplay

class CharacteristicObserver<T>(private val fragment: DashboardDeviceFragment) :
    Observer<Characteristic> {
    override fun onChanged(characteristic: Characteristic?) {
        if (characteristic == null) {
            return
        }
        JalnerelLog.d(
            "MQTT",
            "currentAnimationNameCharacteristic is ${characteristic.value} and" +
                    " can be connected is ${fragment.deviceVM.currentAurora.value?.canBeConnected()}"
        )
        // Checked after logging. An early return here leaves the previously shown animation
        // unchanged.
        val accessory = fragment.deviceVM.currentAurora.value
        if (accessory == null || !accessory.canBeConnected()) {
            return
        }
        // "*Solid*" marks a basic (single color) animation rather than a named scene
        if (characteristic.stringValue == "*Solid*") {
            JalnerelLog.d("MQTT", "currentAnimationNameCharacteristic load BasicAnimation")
            // Runs in the fragment's coroutine scope. The cast requires the hosting activity to be
            // a ServiceBoundActivity, or it throws.
            fragment.launch {
                val result = fragment.deviceVM.loadBasicAnimation(
                    (fragment.activity as ServiceBoundActivity).readController
                )
                // When the load reports false, the scene name falls back to the localized solid
                // label.
                if (!result) {
                    fragment.setSceneName(fragment.getString(R.string.solid))
                }
            }
        } else {
            JalnerelLog.d("MQTT", "currentAnimationNameCharacteristic load Animation")
            // The lookup requires a non-null name. Both values are force-unwrapped and throw if
            // null.
            val animation = AnimationDAO.getAnimationCopyFromName(
                characteristic.stringValue!!,
                fragment.deviceVM.currentAurora.value!!
            )
            if (animation != null) {
                fragment.deviceVM.currentAnimation.value = AnimationDisplay(animation)
            } else {
                // An unknown name is still shown, built from the raw name, an empty string and a
                // copy of the default custom palette.
                fragment.deviceVM.currentAnimation.value = AnimationDisplay(
                    characteristic.stringValue!!,
                    "",
                    PaletteDAO.defaultCustomPaletteCopy,
                    false,
                    false
                )
            }

        }
    }
}
