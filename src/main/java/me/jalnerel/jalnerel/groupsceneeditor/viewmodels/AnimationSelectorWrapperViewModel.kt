/*
 * Holds one accessory's state for an animation selector: an accessory copy looked up by UUID, plus
 * observable brightness and on/off values. Callers must run init before reading these, because the
 * constructor leaves them null or unset.
 */
package me.jalnerel.jalnerel.groupsceneeditor.viewmodels

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.dao.AccessoryRealmFinder

class AnimationSelectorWrapperViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        const val TAG = "AnimationSelectorWrapper"
    }

    var accessory: Accessory? = null
    val brightness: MutableLiveData<Int> = MutableLiveData()
    val isOn: MutableLiveData<Boolean> = MutableLiveData()

    var didUserUpdateBrightnessSlider = false

    fun init(accessoryUuid: String, brightness: Int, isOn: Boolean) {
        // Each call replaces the stored accessory; it stays null until init runs.
        this.accessory = AccessoryRealmFinder.findAccessoryCopyFromUUID(accessoryUuid)
        this.brightness.value = brightness
        this.isOn.value = isOn
    }
}
