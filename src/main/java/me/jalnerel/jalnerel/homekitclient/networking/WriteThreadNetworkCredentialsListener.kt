/*
 * Passes the outcome of a queued credentials write to two optional callbacks: completion calls
 * callback and failure passes its reason to failure. There is no fallback path, so with a null
 * callback that outcome goes unreported.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import me.jalnerel.jalnerel.Constants

internal class WriteThreadNetworkCredentialsListener (
    private val callback: (() -> Unit)?,
    private val failure : ((Constants.FAILURE_REASON) -> Unit)?
) : WriteController.QueuedWrite.QueuedWriteListener {

    override fun writeCompleted(write: WriteController.QueuedWrite) {
        callback?.invoke()
    }

    override fun writeFailed(
        write: WriteController.QueuedWrite,
        reason: Constants.FAILURE_REASON
    ) {
        failure?.invoke(reason)
    }

}
