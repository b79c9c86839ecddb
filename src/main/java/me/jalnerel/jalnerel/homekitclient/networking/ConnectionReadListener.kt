/*
 * Reports a completed read by calling the optional callback. A failed read does nothing, so the
 * callback runs only on success.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import me.jalnerel.jalnerel.Constants

class ConnectionReadListener(
        val callback: (() -> Unit)?
) : WriteController.QueuedRead.QueuedReadListener {

    override fun readCompleted(read: WriteController.QueuedRead) {
        callback?.invoke()
    }

    override fun readFailed(read: WriteController.QueuedRead?, reason: Constants.FAILURE_REASON) {

    }
}
