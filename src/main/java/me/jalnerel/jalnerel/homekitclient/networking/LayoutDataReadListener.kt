/*
 * Relays a queued read to optional lambdas: the characteristic goes to the callback on success,
 * and only the failure reason goes to the failure lambda.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.models.Characteristic

internal class LayoutDataReadListener(private val callback: ((Characteristic) -> Unit)?,
                                      private val failure: ((Constants.FAILURE_REASON) -> Unit)?) : WriteController.QueuedRead.QueuedReadListener {
    override fun readCompleted(read: WriteController.QueuedRead) {
        // Throws if the completed read lacks a characteristic.
        callback?.invoke(read.characteristic!!)
    }

    override fun readFailed(read: WriteController.QueuedRead?, reason: Constants.FAILURE_REASON) {
        failure?.invoke(reason)
    }
}
