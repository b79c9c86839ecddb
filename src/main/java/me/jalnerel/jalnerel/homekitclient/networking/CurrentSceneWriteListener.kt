/*
 * Handles the result of a queued write that asks an accessory for its current scene. On success,
 * the scene id is taken from the response bytes and stored on the accessory's characteristic
 * inside a Realm transaction. The same id, as text, is then passed to the optional callback, and
 * any other outcome reaches the optional failure callback.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import io.realm.Realm

import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.models.Accessory

class CurrentSceneWriteListener(
    private val accessory: Accessory,
    private val callback: ((String) -> Unit)?,
    private val failure: ((Constants.FAILURE_REASON) -> Unit)?
) : WriteController.QueuedWrite.QueuedWriteListener {
    override fun writeCompleted(write: WriteController.QueuedWrite) {
        val response = write.characteristic?.byteArrayValue
        // A current scene response starts with 0x87 0x07 and carries the scene id in byte 4
        if (response != null && response.size > 4 && response.joinToString("") { "%02X".format(it) }.substring(0, 4) == "8707") {
            Realm.getDefaultInstance().use {
                it.executeTransaction {
                    // Bytes are signed, so toUByte turns 0xFF (-1) into 255, which stores
                    // "*Dynamic*255" and hands "255" to the callback.
                    accessory.getCharacteristic("A18E6901-CFA1-4D37-A10F-0071CEEEEEBD", "A18E6902-CFA1-4D37-A10F-0071CEEEEEBD")?.stringValue =
                        "*Dynamic*" + response[4].toUByte()
                }
            }
            JalnerelLog.d("WriteController", "CommandInterface - ${accessory.name} current scene id: ${accessory.getCharacteristic("A18E6901-CFA1-4D37-A10F-0071CEEEEEBD", "A18E6902-CFA1-4D37-A10F-0071CEEEEEBD")?.stringValue}")
            callback?.invoke(response[4].toUByte().toString())
        } else {
            // A null, short or wrongly prefixed response is reported as INVALID_VALUE.
            failure?.invoke(Constants.FAILURE_REASON.INVALID_VALUE)
        }
    }

    override fun writeFailed(write: WriteController.QueuedWrite, reason: Constants.FAILURE_REASON) {
        JalnerelLog.e("WriteController", "CommandInterface - Failed to read current scene on ${accessory.name} because of ${reason.name}")
        failure?.invoke(reason)
    }
}
