/*
 * Holds the brightness, on-state and brightness duration for one accessory's animation selector,
 * plus a copy of that accessory looked up by UUID. init seeds all of these and should run before
 * observers read the LiveData. Its value assignments must run on the main thread.
 */
package me.jalnerel.jalnerel.schedule.viewmodels

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.dao.AccessoryRealmFinder

class AnimationSelectorWrapperViewModel(application: Application) : AndroidViewModel(application) {
    companion object {
        const val TAG = "AnimationSelectorWrapper"
    }

    val brightness = MutableLiveData<Int>()
    var brightnessDuration = 0
    private val isOn = MutableLiveData<Boolean>()

    fun isOn(): MutableLiveData<Boolean> {
        return isOn
    }

    var accessory: Accessory? = null

    fun init(accessoryUuid: String, brightness: Int, isOn: Boolean, brightnessDuration: Int) {
        accessory = AccessoryRealmFinder.findAccessoryCopyFromUUID(accessoryUuid)

        this.brightness.value = brightness
        this.isOn.value = isOn
        this.brightnessDuration = brightnessDuration
    }
}
