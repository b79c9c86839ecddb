/*
 * Passes a queued read's outcome on without storing anything. The callback receives the read
 * characteristic, asserted non-null by !!, and a failure passes on only its reason.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.models.Characteristic

class CloudSyncReadListener(
        private val callback: ((Characteristic) -> Unit)?,
        private val failure: ((Constants.FAILURE_REASON) -> Unit)?
) : WriteController.QueuedRead.QueuedReadListener {
    override fun readCompleted(read: WriteController.QueuedRead) {
        callback?.invoke(read.characteristic!!)
    }

    override fun readFailed(read: WriteController.QueuedRead?, reason: Constants.FAILURE_REASON) {
        failure?.invoke(reason)
    }
}
