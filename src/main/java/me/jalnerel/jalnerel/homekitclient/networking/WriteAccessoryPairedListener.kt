/*
 * Reports the outcome of writing an accessory's paired or unpaired state. Both outcomes are logged
 * with the accessory name, and then the matching optional callback runs, with the failure callback
 * receiving the reason.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.models.Accessory

internal class WriteAccessoryPairedListener(private val accessory: Accessory, private val paired: Boolean, private val callback: (() -> Unit)?, private val failure: ((reason: Constants.FAILURE_REASON) -> Unit)?) : WriteController.QueuedWrite.QueuedWriteListener {
    override fun writeCompleted(write: WriteController.QueuedWrite) {
        // The paired flag only chooses the log wording; it does not change which callback runs.
        JalnerelLog.d("WriteController", "Wrote ${accessory.name} as ${if (paired) "paired" else "unpaired"}")
        callback?.invoke()
    }

    override fun writeFailed(write: WriteController.QueuedWrite, reason: Constants.FAILURE_REASON) {
        JalnerelLog.e("WriteController", "Failed writing ${accessory.name} as ${if (paired) "paired" else "unpaired"}")
        failure?.invoke(reason)
    }
}
