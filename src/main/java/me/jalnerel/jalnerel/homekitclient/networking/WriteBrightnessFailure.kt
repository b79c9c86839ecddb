/*
 * Resumes a suspended brightness write with false on failure. The isActive check skips
 * continuations that were already resumed or cancelled.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

import me.jalnerel.jalnerel.Constants

internal class WriteBrightnessFailure(private val cont: CancellableContinuation<Boolean>) : (Constants.FAILURE_REASON) -> Unit {
    override fun invoke(reason: Constants.FAILURE_REASON) {
        if(cont.isActive) {
            cont.resume(false)
        }
    }
}
