/*
 * Failure callback for the retain on/off request that takes the failure reason and ignores it.
 */
package me.jalnerel.jalnerel.devicesetting.activities

import me.jalnerel.jalnerel.Constants

// Default Callbacks
internal object RequestRetainOnOffStateCallback : (Constants.FAILURE_REASON) -> Unit {
    override fun invoke(err: Constants.FAILURE_REASON) {
    }
}
