/*
 * Failure callback for a suspended HSV write: it ignores the reason and resumes the waiting
 * coroutine with false.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import kotlinx.coroutines.CancellableContinuation
import me.jalnerel.jalnerel.Constants
import kotlin.coroutines.resume

class HsvSuspendingFailure(private val cont: CancellableContinuation<Boolean>) : ((Constants.FAILURE_REASON) -> Unit) {
    override fun invoke(reason: Constants.FAILURE_REASON) {
        // Skips resuming a cancelled or already resumed continuation.
        if (cont.isActive)
            cont.resume(false)
    }
}
