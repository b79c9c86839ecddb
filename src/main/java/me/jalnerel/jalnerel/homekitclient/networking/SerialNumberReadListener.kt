/*
 * Adapts a queued read to two optional callbacks. Success calls the no-argument callback without
 * looking at the read, and failure passes the reason on.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import me.jalnerel.jalnerel.Constants

//This is only a placeholder class for the callback.
class SerialNumberReadListener(private val callback: (() -> Unit)?,
                               private val failure: ((error: Constants.FAILURE_REASON) -> Unit)?): WriteController.QueuedRead.QueuedReadListener {
    override fun readFailed(read: WriteController.QueuedRead?, reason: Constants.FAILURE_REASON) {
        failure?.invoke(reason)
    }

    override fun readCompleted(read: WriteController.QueuedRead) {
        callback?.invoke()
    }
}
