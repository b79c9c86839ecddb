/*
 * Turns any write failure into a failedWrite call on the action's activity, ignoring the reason.
 */
package me.jalnerel.jalnerel.essentials.activities

import me.jalnerel.jalnerel.Constants

internal class WriteCLCommandsFailureCallback(
    private val writeCallback: WriteClCommandsAction
): (Constants.FAILURE_REASON) -> Unit {
    override fun invoke(it: Constants.FAILURE_REASON) {
        writeCallback.activity.failedWrite()
    }
}
