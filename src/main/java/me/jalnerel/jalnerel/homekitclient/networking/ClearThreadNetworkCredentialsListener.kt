/*
 * Passes a queued write's outcome on to optional callbacks. Success calls callback and failure
 * passes the reason to failure. A null callback means that outcome is ignored.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import me.jalnerel.jalnerel.Constants

internal class ClearThreadNetworkCredentialsListener(val callback: (()->Unit)? = null,
                                            val failure: ((Constants.FAILURE_REASON) -> Unit)? = null
) : WriteController.QueuedWrite.QueuedWriteListener {
    override fun writeCompleted(write: WriteController.QueuedWrite) {
        callback?.invoke()
    }

    override fun writeFailed(write: WriteController.QueuedWrite, reason: Constants.FAILURE_REASON) {
        failure?.invoke(reason)
    }

}
