/*
 * Turns the callback-based thread-role read into a suspending call that resumes with true when the
 * read completes and false when it fails.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import kotlinx.coroutines.suspendCancellableCoroutine
import me.jalnerel.jalnerel.models.Accessory
import kotlin.coroutines.resume

internal suspend fun WriteController.awaitThreadRole(accessory: Accessory): Boolean {
    return suspendCancellableCoroutine { cont ->
        this.readThreadRole(accessory, {
           cont.resume(true)
        }, {
            cont.resume(false)
        })
        // On cancellation the matching queued read is removed from the controller.
        cont.invokeOnCancellation {
            this.removeReadQueue(accessory,
                accessory.getCharacteristic("00000701-0000-1000-8000-0026BB765291", "00000703-0000-1000-8000-0026BB765291"))
        }
    }
}
