/*
 * Switch-map function that ignores its trigger value and, on the IO dispatcher, emits whether the
 * repository's eero cloud check returned null or empty.
 */
package me.jalnerel.jalnerel.viewmodels

import androidx.arch.core.util.Function
import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import kotlinx.coroutines.Dispatchers

internal class EeroOnCloudSwitchFunction(
    private val model: ThreadSettingsViewModel
) : Function<Boolean, LiveData<Boolean>> {
    override fun apply(input: Boolean) = liveData(context = Dispatchers.IO) {
        val eeroOnCloud = model.eeroNetworkRepository.checkEeroOnCloud()

        emit(eeroOnCloud.isNullOrEmpty())
    }
}
