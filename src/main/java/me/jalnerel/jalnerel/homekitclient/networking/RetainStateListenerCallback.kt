/*
 * Handles a finished queued write whose characteristic holds the retain-state response. For the
 * write type it hands the characteristic's bytes to the callback unconditionally. For the read
 * type it hands them over only when the leading bytes pass the header check. Failures are logged
 * per type and then forwarded to the failure callback.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.homekitclient.crypto.Helpers
import me.jalnerel.jalnerel.homekitclient.tlv.TlvType

internal class RetainStateListenerCallback(private val tlvType: TlvType, private val callback: ((bytes: ByteArray) -> Unit)?, private val failure: ((reason: Constants.FAILURE_REASON) -> Unit)?) : WriteController.QueuedWrite.QueuedWriteListener {
    override fun writeCompleted(write: WriteController.QueuedWrite) {
        // A null characteristic or null byte value skips both branches, so neither callback fires.
        write.characteristic?.byteArrayValue?.let {
            if(tlvType == TlvType.WRITE_RETAIN_OFF_STATE){
                JalnerelLog.d("WriteController", "CommandInterface - response: " + Helpers.bytesToHexString(it))
                callback?.invoke(it)
            }
            if(tlvType == TlvType.READ_RETAIN_OFF_STATE) {
                // The bytes are turned into hex text because the header check below compares
                // strings, not bytes. TLV types other than these two fall through both branches
                // silently.
                val hexVal = it.joinToString("", transform = RetainStateHexFormatter)
                // The first two bytes as four hex digits, e.g. 0x89 0x02 gives "8902"; shorter
                // responses give fewer digits.
                val headerBytes = hexVal.take(4)
                //only responses starting with 8902 are passed to the callback
                if (headerBytes == "8902") {
                    JalnerelLog.d("WriteController", "CommandInterface - response: " + Helpers.bytesToHexString(it))
                    callback?.invoke(it)
                }
            }
        }
    }

    override fun writeFailed(write: WriteController.QueuedWrite, reason: Constants.FAILURE_REASON) {
        if(tlvType == TlvType.WRITE_RETAIN_OFF_STATE) {
            JalnerelLog.e("WriteController", "CommandInterface - Failed to write RetainOnOffState because ${reason.name}")
        } else if(tlvType == TlvType.READ_RETAIN_OFF_STATE){
            JalnerelLog.e("WriteController", "CommandInterface - Failed to read RetainOnOffState because ${reason.name}")
        }
        // Runs for any TLV type, including types that logged nothing above.
        failure?.invoke(reason)
    }
}
