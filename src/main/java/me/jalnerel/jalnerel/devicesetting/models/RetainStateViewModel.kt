/*
 * Keeps a retain-state on/off flag as observable LiveData, false until setEnabled writes a new
 * value.
 */
package me.jalnerel.jalnerel.devicesetting.models

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import me.jalnerel.jalnerel.JalnerelLog

class RetainStateViewModel(application: Application) : AndroidViewModel(application) {
    companion object {
        private const val TAG = "RetainStateConfig"
    }

    var isEnabled: MutableLiveData<Boolean> = MutableLiveData(false)

    fun setEnabled(enabled: Boolean) {
        try {
            // The value setter must run on the main thread; a throw from elsewhere is only logged.
            isEnabled.value = enabled
        } catch (e: Exception) {
            JalnerelLog.e(TAG, e.message)
        }

    }
}//RetainStateViewModel
