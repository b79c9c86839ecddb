/*
 * Reads the characteristic value left after a command write as a list of scene ids. The value is
 * rendered as hex. Only when its first four hex digits, that is its first two bytes, read 8703 are
 * the later bytes turned into ids for callback. Any other prefix, or a null characteristic or
 * value, ends in failure with INVALID_VALUE, while write errors pass their own reason through.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import me.jalnerel.jalnerel.Constants.FAILURE_REASON
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.homekitclient.networking.WriteController.QueuedWrite
import me.jalnerel.jalnerel.homekitclient.networking.WriteController.QueuedWrite.QueuedWriteListener

class ReadAllSimpleSceneIdListener (
    private val callback: ((value: List<String>) -> Unit)?,
    private val failure: ((reason: FAILURE_REASON) -> Unit)?
) : QueuedWriteListener {

    override fun writeCompleted(write: QueuedWrite) {
        JalnerelLog.d(
            "WriteController",
            "CommandInterface - all scene ids: ${write.characteristic?.byteArrayValue?.joinToString("", transform = ReadAllSimpleSceneIdLogFormatter)}"
        )
        write.characteristic
            ?.byteArrayValue
            ?.let { byteArrayValue ->
                val hex = byteArrayValue.joinToString("", transform = ReadAllSimpleSceneIdHexFormatter)

                // Check if successful
                when (hex.take(4)) {
                    // Success
                    "8703" -> {
                        // A value of four bytes or fewer yields an empty list, which still counts
                        // as success.
                        val sceneIds = mutableListOf<String>()

                        // Skip the first 4 bytes
                        for (i in 4 until byteArrayValue.size) {
                            // toUByte keeps ids unsigned, so byte 0xC8 gives "200" rather than
                            // "-56".
                            sceneIds.add(byteArrayValue[i].toUByte().toString())
                        }

                        callback?.invoke(sceneIds)
                        // Returning here stops the INVALID_VALUE failure below from also firing
                        // after a success.
                        return
                    }
                    else -> {}
                }
            }

        failure?.invoke(FAILURE_REASON.INVALID_VALUE)
    }

    override fun writeFailed(write: QueuedWrite, reason: FAILURE_REASON) {
        failure?.invoke(reason)
    }
}
