/*
 * Signals the outcome of a thread-role read without passing any data: completion calls the
 * callback, and failure passes its reason on.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import me.jalnerel.jalnerel.Constants.FAILURE_REASON

internal class ThreadRoleReadListener(private val callback: (() -> Unit)?,
                             private val failure: ((FAILURE_REASON)->Unit)?): WriteController.QueuedRead.QueuedReadListener {
    override fun readCompleted(read: WriteController.QueuedRead) {
        callback?.let{it()}
    }

    override fun readFailed(read: WriteController.QueuedRead?, reason: FAILURE_REASON) {
        failure?.let{it(reason)}
    }
}
