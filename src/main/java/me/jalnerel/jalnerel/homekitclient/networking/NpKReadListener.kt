/*
 * Bridges a queued read to a suspended coroutine, resuming it with the read characteristic on
 * success or with null on failure.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import kotlinx.coroutines.CancellableContinuation
import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.models.Characteristic
import kotlin.coroutines.resume

internal class NpKReadListener(private val cont: CancellableContinuation<Characteristic?>) : WriteController.QueuedRead.QueuedReadListener {
    override fun readCompleted(read: WriteController.QueuedRead) {
        cont.resume(read.characteristic)
    }

    override fun readFailed(read: WriteController.QueuedRead?, reason: Constants.FAILURE_REASON) {
        // The failure reason is dropped, so callers see only null.
        cont.resume(null)
    }
}
