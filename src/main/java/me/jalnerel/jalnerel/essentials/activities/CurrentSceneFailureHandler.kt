/*
 * A function object that logs the given failure reason's enum name as an error under the
 * SMEssentialsControl tag.
 */
package me.jalnerel.jalnerel.essentials.activities

import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.JalnerelLog

object CurrentSceneFailureHandler : (Constants.FAILURE_REASON) -> Unit {
    override fun invoke(failureReason: Constants.FAILURE_REASON) {
        JalnerelLog.e(
            "SMEssentialsControl",
            failureReason.name
        )
    }
}
