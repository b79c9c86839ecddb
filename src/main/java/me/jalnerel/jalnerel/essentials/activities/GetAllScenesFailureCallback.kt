/*
 * Handles a failure to read all scenes by showing a toast and logging the reason's name as an
 * error.
 */
package me.jalnerel.jalnerel.essentials.activities

import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.R

internal object GetAllScenesFailureCallback: (Constants.FAILURE_REASON) -> Unit {
    override fun invoke(failureReason: Constants.FAILURE_REASON) {
        Helpers.sendCustomToast(R.string.unableToDownloadSimpleScenes)
        JalnerelLog.e("EssentialsControl", "Failed to read all simple scenes. Reason: ${failureReason.name}")
    }
}
