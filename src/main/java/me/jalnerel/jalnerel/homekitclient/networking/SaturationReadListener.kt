/*
 * Bridges a queued read to a suspended coroutine. On success it writes the read's value into one
 * accessory characteristic inside a Realm transaction, then resumes the continuation. On failure
 * it resumes at once and publishes a read request for the accessory to the hub over MQTT.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import io.realm.Realm
import kotlin.coroutines.resume
import kotlin.io.use
import kotlinx.coroutines.CancellableContinuation
import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.mqtt.MQTTHelper

class SaturationReadListener(private val cont: CancellableContinuation<Unit>, private val controller: WriteController, private val accessory: Accessory): WriteController.QueuedRead.QueuedReadListener {

    override fun readCompleted(read: WriteController.QueuedRead) {
        Realm.getDefaultInstance().use {
            it.executeTransaction { accessory.getCharacteristic("43", "2F")?.value = read.characteristic?.value }
        }
        cont.resume(Unit)
    }

    override fun readFailed(read: WriteController.QueuedRead?, reason: Constants.FAILURE_REASON) {
        cont.resume(Unit)
        controller.publishToHub(accessory, MQTTHelper.onOffReadRequest(MQTTHelper.getModelType(accessory)), )
    }
}
