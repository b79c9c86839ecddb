/*
 * Sends an auth-token request to an accessory and suspends until the queued write reports back. It
 * builds a GET_AUTH_TOKEN TLV, queues it as one write on a fixed characteristic, and resumes from
 * the write's listener. The listener resumes with the hex-encoded token or with null. If the
 * coroutine is cancelled, the same write is removed from the queue.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.homekitclient.networking.WriteController.QueuedWrite
import me.jalnerel.jalnerel.homekitclient.networking.WriteController.QueuedWrite.QueuedWriteListener
import me.jalnerel.jalnerel.homekitclient.tlv.Tlv
import me.jalnerel.jalnerel.homekitclient.tlv.TlvType
import me.jalnerel.jalnerel.models.Accessory

/**
 * To request the auth token from a configured add-on.
 * @param accessory The configured add-on.
 * @return The auth token in lower case, or null if the request failed or the response didn't match.
 */
internal suspend fun WriteController.requestAuthToken(
    accessory: Accessory
): String? =
    suspendCancellableCoroutine { cont ->
        val authTokenRequestTlvRequest = Tlv(TlvType.GET_AUTH_TOKEN, "")
        // These bytes are both the payload and the key that removeWriteQueue uses to find this
        // write on cancellation.
        val requestByteArray =  authTokenRequestTlvRequest.formattedByteArray()
        val characteristic = accessory.getCharacteristic("43",
                "A28E1902-CFA1-4D37-A10F-0071CEEEEEBD")
        // Each byte is logged as two uppercase hex digits.
        JalnerelLog.d("WriteController", "get auth token by ${accessory.getEssentialEui()} ${requestByteArray.joinToString(separator = "") { "%02X".format(it) }}")

        // The length is the full byte count, so the whole request is queued as a single write.
        val request = QueuedWrite(
            accessory,
            characteristic,
            requestByteArray,
            requestByteArray.size
        )

        request.listener = (object : QueuedWriteListener {
            override fun writeCompleted(write: QueuedWrite) {
                // The response is taken from the characteristic's current value once the write
                // completes.
                val authTokenResponseByteArray = write.characteristic?.byteArrayValue
                // Each byte becomes two hex characters, so take(4) is the first two bytes and
                // substring(8) skips four bytes; for example, six bytes give 12 characters and the
                // token is the last 4.
                val authTokenResponse = authTokenResponseByteArray?.joinToString(separator = "") {
                    "%02X".format(it)
                }
                JalnerelLog.d("WriteController", "auth token response: $authTokenResponse")

                // The response starts with the request's response type; the token follows the 4-byte header.
                if (authTokenResponse == null || authTokenResponse.take(4) != TlvType.GET_AUTH_TOKEN.getResponseValue()) {
                    // A missing value or a header that does not match gives null instead of
                    // throwing.
                    cont.resume(null)
                } else {
                    val authToken = authTokenResponse.substring(8).lowercase()
                    cont.resume(authToken)
                }
            }

            // Every failure reason gives null, and the reason itself is dropped.
            override fun writeFailed(write: QueuedWrite, reason: Constants.FAILURE_REASON) {
                cont.resume(null)
            }
        })

        // The write is queued before the cancellation handler is registered; the handler looks up
        // the characteristic again for the removal.
        queueWrite(request)
        cont.invokeOnCancellation {
            removeWriteQueue(
                accessory,
                accessory.getCharacteristic("43",
                    "A28E1902-CFA1-4D37-A10F-0071CEEEEEBD"),
                requestByteArray
            )
        }
}
