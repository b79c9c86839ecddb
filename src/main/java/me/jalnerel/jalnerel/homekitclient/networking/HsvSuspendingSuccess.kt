/*
 * Success counterpart of HsvSuspendingFailure: it resumes the waiting coroutine with true, but
 * only while that coroutine is still active.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

class HsvSuspendingSuccess(private val cont: CancellableContinuation<Boolean>) : () -> Unit {
    override fun invoke() {
        if (cont.isActive)
            cont.resume(true)
    }
}
