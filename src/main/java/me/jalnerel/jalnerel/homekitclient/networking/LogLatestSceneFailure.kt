/*
 * A stateless function object that logs a scene failure reason's enum name as an error.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.JalnerelLog

internal object LogLatestSceneFailure : (Constants.FAILURE_REASON) -> Unit {
    override fun invoke(p1: Constants.FAILURE_REASON) {
        JalnerelLog.e("HubConnectionService", p1.name)
    }
}
