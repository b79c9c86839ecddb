/*
 * Failure callback for a suspended temperature write that resumes the waiting coroutine with
 * false.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import me.jalnerel.jalnerel.Constants

internal class WriteTemperatureSuspendingFailure(private val cont: CancellableContinuation<Boolean>) :
    (Constants.FAILURE_REASON) -> Unit {
    override fun invoke(reason: Constants.FAILURE_REASON) {
        // Skips a continuation that is no longer active, because resuming an already resumed one
        // throws.
        if (cont.isActive) {
            cont.resume(false)
        }
    }

}
