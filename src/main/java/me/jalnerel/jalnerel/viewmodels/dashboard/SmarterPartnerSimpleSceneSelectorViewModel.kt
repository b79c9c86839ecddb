package me.jalnerel.jalnerel.viewmodels.dashboard

import android.app.Application
import androidx.lifecycle.MutableLiveData

/**
 * Simplified scene selector view model
 */
class SmarterPartnerSimpleSceneSelectorViewModel(application: Application) : SimpleSceneSelectorViewModel(application) {
    /** the scene the device reports as current */
    val scheduledSCID = MutableLiveData<String>()

    companion object {
        /**
         * Matches the tag the scene write failure handler logs under, so one filter shows both.
         */
        private const val TAG = "AnimSelectorVM"
    }
}
