/*
 * Logs one fixed error under the AnimSelectorVM tag whenever a scene write fails, acting as a
 * callback that takes a failure reason.
 */
package me.jalnerel.jalnerel.viewmodels.dashboard

import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.JalnerelLog

private object SimpleSceneWriteFailureHandler : (Constants.FAILURE_REASON) -> Unit {
    override fun invoke(it: Constants.FAILURE_REASON) {
        // The reason argument is not logged, so every failure gives the same message.
        JalnerelLog.e("AnimSelectorVM", "Failed to write scene")
    }
}
