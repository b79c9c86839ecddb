/*
 * Suspends until a request to add or remove the given devices from the accessory's authorized list
 * is written. It resumes with true on success and false on failure. The request JSON is queued
 * through writeCustom, and if the coroutine is cancelled first, the pending write is removed from
 * the queue.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.suspendCancellableCoroutine
import me.jalnerel.jalnerel.JsonHelpers
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.models.Accessory

internal suspend fun WriteController.changeAuthorizedDevicesRetry(timeoutMs: Long, numAttempts: Int, currentDelay: Long, factor: Double, maxDelay: Long, devicesToChange: List<Accessory>, add: Boolean, accessory: Accessory) : Boolean = suspendCancellableCoroutine { cont ->
    val json = JsonHelpers.getAuthorizedDeviceListChangeRequest(devicesToChange, add)
    JalnerelLog.d("WriteController", "Request json: $json")
    writeCustom(accessory,
            json,
            {
                JalnerelLog.d("WriteController", "Change authorized devices success")
                cont.resume(true)
            }, {
                JalnerelLog.d("WriteController", "Fail to change authorized devices: $it")
                cont.resume(false)
            })
    // Cancellation looks up the same characteristic pair and passes this request's bytes, so only
    // the matching pending write is taken off the queue.
    cont.invokeOnCancellation {
        val c = accessory.getCharacteristic("A18E6901-CFA1-4D37-A10F-0071CEEEEEBD", "A18E6903-CFA1-4D37-A10F-0071CEEEEEBD")
        removeWriteQueue(accessory, c, json.toByteArray())
    }
}
