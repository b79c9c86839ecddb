package me.jalnerel.jalnerel.homekitclient.networking

import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.homekitclient.tlv.Tlv
import me.jalnerel.jalnerel.homekitclient.tlv.TlvType
import me.jalnerel.jalnerel.models.Accessory

@Suppress("unused")
internal suspend fun WriteController.writeProvisionChallengeAttempt(timeoutMillis: Long, maxRetries: Int, backoffMillis: Long, backoffFactor: Double, maxBackoffMillis: Long, accessory: Accessory,
                                                                   attempt: String):String = suspendCancellableCoroutine {

    // Firmware older than 1.6.2 fails at once with the OTHER reason name as the message, and
    // nothing is written.
    if(Helpers.versionGreaterThanOrEqualTo(accessory.getFirmwareVersion(), "1.6.2")) {
        // The attempt must be "prefix:pin" in hex; without a colon, split[1] throws.
        val split = attempt.split(":")

        val prefix = Helpers.hexStringToByteArray(split[0])

        // pad the pin to 16 bytes if necessary
        val pin = Helpers.hexStringToByteArrayWithPadding(split[1], 16)

        // The TLV value is the prefix bytes followed directly by the 16-byte padded pin.
        val tlv = Tlv(TlvType.GET_ANSWER_FOR_PROVISION_CHALLENGE, prefix + pin)
        val bytes = tlv.formattedByteArray()

        val characteristic =
                accessory.getCharacteristic("43", "A28E1902-CFA1-4D37-A10F-0071CEEEEEBD")

        JalnerelLog.d("WriteController", "write provision challenge: ${bytes.joinToString("") { "%02X".format(it) }}")
        // The length passed is the byte count of the whole TLV encoding, not just the pin.
        val write = WriteController.QueuedWrite(accessory, characteristic, bytes, bytes.count())
        val listener = ProvisionChallengeListener(it)
        write.listener = listener
        queueWrite(write)
        it.invokeOnCancellation(ProvisionChallengeFailureHandler(bytes, this, accessory))
    }
    else {
        it.resumeWithException(java.lang.Exception(Constants.FAILURE_REASON.OTHER.name))
    }
}
