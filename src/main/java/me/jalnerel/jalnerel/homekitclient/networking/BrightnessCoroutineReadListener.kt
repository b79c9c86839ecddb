/*
 * Connects a queued brightness read to a suspended coroutine. Both outcomes resume the
 * continuation with Unit, so the waiting caller cannot tell whether the read succeeded. On success
 * the value is stored as read in the characteristic keyed by "43" and "8" before resuming.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import io.realm.Realm
import kotlin.coroutines.resume
import kotlin.io.use
import kotlinx.coroutines.CancellableContinuation
import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.mqtt.MQTTHelper

class BrightnessCoroutineReadListener(
        private val cont: CancellableContinuation<Unit>,
        private val controller: WriteController,
        private val accessory: Accessory
): WriteController.QueuedRead.QueuedReadListener {
    override fun readCompleted(read: WriteController.QueuedRead) {
        Realm.getDefaultInstance().use {
            it.executeTransaction {
                val brightnessCharacteristic = accessory.getCharacteristic("43", "8")
                brightnessCharacteristic?.value = read.characteristic?.value
            }
        }
        cont.resume(Unit)
    }

    override fun readFailed(read: WriteController.QueuedRead?, reason: Constants.FAILURE_REASON) {
        // Resuming comes before the MQTT fallback request, so the caller continues without waiting
        // for the hub.
        cont.resume(Unit)
        controller.publishToHub(accessory, MQTTHelper.brightnessReadRequest(MQTTHelper.getModelType(accessory)))
    }

}
