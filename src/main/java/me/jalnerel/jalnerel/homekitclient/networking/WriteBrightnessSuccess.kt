/*
 * Success counterpart: resumes the continuation with true, but only while it is still active.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

internal class WriteBrightnessSuccess(private val cont: CancellableContinuation<Boolean>) : () -> Unit {
    override fun invoke() {
        if(cont.isActive) {
            cont.resume(true)
        }
    }
}
