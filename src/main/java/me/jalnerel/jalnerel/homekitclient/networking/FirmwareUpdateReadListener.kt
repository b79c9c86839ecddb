/*
 * Calls the optional no-argument callback when a queued read completes, without looking at the
 * read; read failures trigger no callback.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import me.jalnerel.jalnerel.Constants

class FirmwareUpdateReadListener(
    private val callback: (() -> Unit)?
) : WriteController.QueuedRead.QueuedReadListener {
    override fun readCompleted(read: WriteController.QueuedRead) {
        callback?.invoke()
    }

    override fun readFailed(read: WriteController.QueuedRead?, reason: Constants.FAILURE_REASON) {

    }
}
