/*
 * Finishes a suspended hue refresh: a completed read's value is stored on the accessory's
 * characteristic keyed "13" inside a Realm transaction, and the waiting coroutine resumes either
 * way.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import io.realm.Realm
import kotlinx.coroutines.CancellableContinuation
import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.mqtt.MQTTHelper
import kotlin.coroutines.resume

internal class HueReadListener(private val cont: CancellableContinuation<Unit>,
                               private val controller: WriteController,
                               private val accessory: Accessory) : WriteController.QueuedRead.QueuedReadListener {
    override fun readCompleted(read: WriteController.QueuedRead) {
        Realm.getDefaultInstance().use {
            it.executeTransaction {
                val c = accessory.getCharacteristic("43", "13")
                c?.value = read.characteristic?.value
            }
        }
        cont.resume(Unit)
    }

    override fun readFailed(read: WriteController.QueuedRead?, reason: Constants.FAILURE_REASON) {
        // A failure still resumes with Unit, so the caller cannot tell it from success. After
        // that, a read request is published to the accessory through the hub.
        cont.resume(Unit)
        controller.publishToHub(accessory, MQTTHelper.onOffReadRequest(MQTTHelper.getModelType(accessory)))
    }
}
