/*
 * Queued-write listener that reports success only: completion runs the optional callback, and a
 * failure is dropped without any callback or log.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import me.jalnerel.jalnerel.Constants

class LongLatListener(private val callback: (() -> Unit)?) : WriteController.QueuedWrite.QueuedWriteListener {
    override fun writeCompleted(write: WriteController.QueuedWrite) {
        callback?.invoke()
    }

    override fun writeFailed(write: WriteController.QueuedWrite, reason: Constants.FAILURE_REASON) {}
}
