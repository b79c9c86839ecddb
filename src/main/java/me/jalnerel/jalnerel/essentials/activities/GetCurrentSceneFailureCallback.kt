/*
 * Logs only the failure reason's name as an error; unlike the all-scenes failure path, no toast is
 * shown.
 */
package me.jalnerel.jalnerel.essentials.activities

import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.JalnerelLog

internal object GetCurrentSceneFailureCallback: (Constants.FAILURE_REASON) -> Unit {
    override fun invoke(failureReason: Constants.FAILURE_REASON) {
        JalnerelLog.e("EssentialsControl", failureReason.name)
    }
}
