/*
 * Invokes the optional callback when the queued timezone write completes. A failed write is
 * ignored.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import me.jalnerel.jalnerel.Constants

internal class WriteTimezoneListener(
    private val callback: (() -> Unit)?
) : WriteController.QueuedWrite.QueuedWriteListener {
    override fun writeCompleted(write: WriteController.QueuedWrite) {
        callback?.invoke()
    }

    /**
     * On failure the callback is not invoked and nothing is published, so a caller waiting on it
     * gets no signal.
     */
    override fun writeFailed(write: WriteController.QueuedWrite, reason: Constants.FAILURE_REASON) {
    }
}
