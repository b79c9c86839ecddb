/*
 * Passes a queued write's outcome on to two optional lambdas: completion runs the success callback
 * and failure forwards the reason, while a null lambda turns that outcome into a no-op.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import me.jalnerel.jalnerel.Constants

class DeleteServiceListener(private val callback: (() -> Unit)?, private val failure: ((Constants.FAILURE_REASON) -> Unit)?) : WriteController.QueuedWrite.QueuedWriteListener {
    override fun writeCompleted(write: WriteController.QueuedWrite) {
        callback?.invoke()
    }

    override fun writeFailed(write: WriteController.QueuedWrite, reason: Constants.FAILURE_REASON) {
        failure?.invoke(reason)
    }
}
