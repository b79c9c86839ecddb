/*
 * Decodes the Base64 payload of a completed queued read into a UTF-8 JSON string and passes it to
 * ReadAnimationsFromAccessoryInlined. That call runs on the main dispatcher inside the
 * controller's service scope. The optional callback fires right after the coroutine is launched,
 * so it does not wait for readAnimations to finish. A failed read is only logged.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import android.util.Base64
import kotlin.jvm.internal.Ref
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.models.Accessory

/**
 * Read listener for animations data read operation.
 */
class AnimationsReadListener(
        private val accessory: Accessory,
        private val controller: WriteController,
        private val accessoryUUID: String,
        private val callback: (() -> Unit)?
) : WriteController.QueuedRead.QueuedReadListener {
    override fun readCompleted(read: WriteController.QueuedRead) {
        // Flag 0 is Base64.DEFAULT. A null byte array ends the read without decoding.
        val animationBytes = read.characteristic?.byteArrayValue ?: return
        val animationJsonString = String(Base64.decode(animationBytes, 0), Charsets.UTF_8)
        // If service or serviceScope is null, nothing is launched, but the callback below still
        // runs.
        controller.service?.serviceScope?.launch {
            withContext(Dispatchers.Main) {
                ReadAnimationsFromAccessoryInlined(controller, accessory, accessoryUUID, animationJsonString).readAnimations()
            }
        }
        callback?.invoke()
    }

    override fun readFailed(read: WriteController.QueuedRead?, reason: Constants.FAILURE_REASON) {
        JalnerelLog.d("WriteController", "Error writing command for request: $reason")
    }
}
