package me.jalnerel.jalnerel.homekitclient.networking

import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.homekitclient.networking.WriteController.QueuedWrite
import me.jalnerel.jalnerel.homekitclient.networking.WriteController.QueuedWrite.QueuedWriteListener

/**
 * listener for provision thread
 * @param accessoryPairingId - String pairing id of the associated accessory
 * @param callback -  Invoke when no error occurred.
 * @param failure - Invoke when the provisioning request failed.
 */
class ProvisionThreadListener(
    val accessoryPairingId: String?,
    val callback: (() -> Unit)?,
    val failure: ((Constants.FAILURE_REASON) -> Unit)?
) : QueuedWriteListener {

    /**
     * The write's own result is not inspected here. Completion alone counts as success.
     */
    override fun writeCompleted(write: QueuedWrite) {

        JalnerelLog.d("WriteController", "Provision to thread network request successful: $accessoryPairingId")
        // Both callbacks are optional. When they are null, the outcome is only logged.
        callback?.invoke()
    }


    override fun writeFailed(write: QueuedWrite, reason: Constants.FAILURE_REASON) {
        JalnerelLog.d("WriteController", "Provision to thread network request failed: $accessoryPairingId, reason: $reason")
        // The failure reason is passed through unchanged, so callers can react to the specific
        // cause.
        failure?.invoke(reason)
    }
}
