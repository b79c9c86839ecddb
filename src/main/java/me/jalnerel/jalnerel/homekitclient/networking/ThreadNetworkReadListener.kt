/*
 * Turns a completed read of an accessory's network data into a ThreadNetwork for the callback, and
 * forwards read failures with their reason.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import me.jalnerel.jalnerel.Constants.FAILURE_REASON
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.ThreadNetwork

internal class ThreadNetworkReadListener(private val accessory: Accessory,
                                private val callback: ((ThreadNetwork?) -> Unit)?,
                                private val failure: ((FAILURE_REASON)->Unit)?): WriteController.QueuedRead.QueuedReadListener {
    override fun readCompleted(read: WriteController.QueuedRead) {
        JalnerelLog.d("WriteController", "Read accessory network readCompleted: ${accessory.accessoryPairingId}")
        // If the characteristic or its byte array is null, parsing is skipped and the callback
        // still runs, receiving null.
        val tlv = read.characteristic?.byteArrayValue?.let{ThreadNetwork.parseReadCommandTLVResponseBytes(it)}
        callback?.let{it(tlv)}
    }

    override fun readFailed(read: WriteController.QueuedRead?, reason: FAILURE_REASON) {
        failure?.let {it(reason)}
    }
}
