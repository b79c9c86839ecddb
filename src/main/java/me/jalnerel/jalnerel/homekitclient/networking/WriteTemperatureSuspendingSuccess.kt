/*
 * Success callback that resumes the waiting coroutine with true, but only if it is still active.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class WriteTemperatureSuspendingSuccess(private val cont: CancellableContinuation<Boolean>) : () -> Unit {
    override fun invoke() {
        if (cont.isActive) {
            cont.resume(true)
        }
    }

}
