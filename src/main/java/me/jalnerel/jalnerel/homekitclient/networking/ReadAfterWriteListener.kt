package me.jalnerel.jalnerel.homekitclient.networking

import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.homekitclient.networking.WriteController.QueuedRead
import me.jalnerel.jalnerel.homekitclient.networking.WriteController.QueuedRead.QueuedReadListener
import me.jalnerel.jalnerel.models.Accessory

/**
 * ReadAfterWriteListener moves on to the next write-then-read block once the read has finished, whether it succeeded or not.
 *
 * @property controller - our WriteController
 * @property accessory - Reference back to the accessory that is associated with this request, for characteristic purposes.
 */
class ReadAfterWriteListener(
    val controller: WriteController,
    val accessory: Accessory
) : QueuedReadListener {

    /**
     * Called when a read request has been completed.
     * @param read - Read request that has been completed.
     */
    override fun readCompleted(read: QueuedRead) {

        // The read's result is not examined. Finishing the read only signals that the next block
        // may start.
        JalnerelLog.d("WriteController", "Finished reading for WriteRead request")

        // Go on with the next queued write-then-read block.
        controller.nextBlockQueueWriteThenRead(accessory)
    }

    /**
     * Called when a read request has failed.
     * @param read - Read request that has failed.
     * @param reason - Failure reason Enum.
     */
    override fun readFailed(read: QueuedRead?, reason: Constants.FAILURE_REASON) {
        JalnerelLog.d("WriteController", "Failed to read for WriteRead request: $reason")
        // Advancing on failure as well keeps one failed read from stalling the remaining
        // write-then-read blocks queued for this accessory.
        controller.nextBlockQueueWriteThenRead(accessory)
    }
}
