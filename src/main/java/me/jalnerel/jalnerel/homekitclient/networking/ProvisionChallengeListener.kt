/*
 * Connects a queued provision-challenge write to a coroutine that waits for a string answer. On
 * completion it formats the characteristic's bytes with ProvisionResponseByteFormatter and checks
 * the leading type code. If the type matches, it resumes with the lowercased answer. In any other
 * case, or when the write fails, it resumes with an exception whose message is a failure reason's
 * name.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import android.util.Log
import kotlinx.coroutines.CancellableContinuation
import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.homekitclient.tlv.TlvType
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class ProvisionChallengeListener(private val cont: CancellableContinuation<String>) : WriteController.QueuedWrite.QueuedWriteListener {
    override fun writeCompleted(write: WriteController.QueuedWrite) {
        // This is null when the characteristic or its bytes are missing, and that case ends in the
        // INVALID_VALUE exception below.
        val response = write.characteristic?.byteArrayValue?.joinToString("", transform = ProvisionResponseByteFormatter)
        JalnerelLog.d("WriteController", "challenge response: ${write.getFormat()} ${write.accessoryId} $response")

        if (response != null) {
            // The first four characters carry the TLV response type, the answer starts at index 8
            val type = response.take(4)
            // Any other type code also ends in INVALID_VALUE.
            if (type == TlvType.GET_ANSWER_FOR_PROVISION_CHALLENGE.responseValue) {
                val string = response.substring(8).toLowerCase()
                cont.resume(string)
                return
            }

        }
        cont.resumeWithException(Exception(Constants.FAILURE_REASON.INVALID_VALUE.name))
    }

    override fun writeFailed(write: WriteController.QueuedWrite, reason: Constants.FAILURE_REASON) {
        Log.e("WriteController", "Provision Challenge Fail: $reason")
        // The caller gets an Exception whose message is the reason's enum name, the same form used
        // for INVALID_VALUE above.
        cont.resumeWithException(Exception(reason.name))
    }
}
