package me.jalnerel.jalnerel.viewmodels.dashboard

import android.app.Application

/**
 * Simplified scene selector view model
 */
class SmarterPartnerSimpleSceneSelectorViewModel(application: Application) : SimpleSceneSelectorViewModel(application) {
    companion object {
        /**
         * Matches the tag the scene write failure handler logs under, so one filter shows both.
         */
        private const val TAG = "AnimSelectorVM"
    }
}
