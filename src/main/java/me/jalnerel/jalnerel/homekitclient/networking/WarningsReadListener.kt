/*
 * Hands the characteristic from a completed read straight to the callback, with no storage step,
 * and forwards read failures with their reason.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import me.jalnerel.jalnerel.Constants.FAILURE_REASON
import me.jalnerel.jalnerel.models.Characteristic

internal class WarningsReadListener(private val callback: ((Characteristic) -> Unit)?,
                           private val failure: ((FAILURE_REASON)->Unit)?): WriteController.QueuedRead.QueuedReadListener {

    override fun readCompleted(read: WriteController.QueuedRead) {
        // A read with no characteristic throws before the callback runs.
        callback?.let { it(read.characteristic!!)}
    }

    override fun readFailed(read: WriteController.QueuedRead?, reason: FAILURE_REASON) {
        failure?.let{ it(reason) }
    }


}
