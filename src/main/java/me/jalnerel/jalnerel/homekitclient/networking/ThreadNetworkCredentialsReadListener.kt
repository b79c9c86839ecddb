/*
 * Reports a queued read of Thread network credentials. The characteristic's string value is parsed
 * into a ThreadNetwork and passed to the callback, and any failure goes to the failure callback.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import me.jalnerel.jalnerel.Constants.FAILURE_REASON
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.models.ThreadNetwork

internal class ThreadNetworkCredentialsReadListener(private val callback: ((ThreadNetwork?) -> Unit)?,
                                           private val failure: ((FAILURE_REASON)->Unit)?): WriteController.QueuedRead.QueuedReadListener {
    override fun readCompleted(read: WriteController.QueuedRead) {
        // A null characteristic, a parse error or an exception thrown by the callback lands in the
        // catch, which logs it and reports UNKNOWN.
        try {
            val tlv = read.characteristic!!.stringValue
            val tlvAdapted = ThreadNetwork.parseReadCommandResponseBytes(tlv)
            callback?.let{it(tlvAdapted)}
            JalnerelLog.d("WriteController", "Finished read for readThreadNetworkCredentials request")
        } catch (e: Exception) {
            JalnerelLog.e("WriteController", "Error reading thread network credentials: ${e.message}")
            failure?.let{it(FAILURE_REASON.UNKNOWN)}
        }
    }

    override fun readFailed(read: WriteController.QueuedRead?, reason: FAILURE_REASON) {
        JalnerelLog.e("WriteController", "Error reading thread network credentials: $reason")
        failure?.let{it(reason)}
    }
}
