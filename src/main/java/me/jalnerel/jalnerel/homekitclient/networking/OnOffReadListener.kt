/*
 * Stores the boolean value of a completed read on the accessory's characteristic keyed "25" in a
 * Realm transaction, then passes the characteristic to the callback. A failure reports its reason
 * and also sends the hub an MQTT on/off read request.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import io.realm.Realm
import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Characteristic
import me.jalnerel.jalnerel.mqtt.MQTTHelper

internal class OnOffReadListener(private val controller: WriteController,
                                 private val accessory: Accessory,
                                 private val callback: ((Characteristic) -> Unit)?,
                                 private val failure: ((Constants.FAILURE_REASON) -> Unit)?) : WriteController.QueuedRead.QueuedReadListener {
    override fun readCompleted(read: WriteController.QueuedRead) {
        Realm.getDefaultInstance().use {
            it.executeTransaction {
                val c = accessory.getCharacteristic("43", "25")
                c?.value = read.characteristic?.booleanValue
            }
        }
        callback?.invoke(read.characteristic!!)
    }

    override fun readFailed(read: WriteController.QueuedRead?, reason: Constants.FAILURE_REASON) {
        failure?.invoke(reason)
        // Runs after the failure lambda, so the hub request is sent even when failure is null.
        controller.publishToHub(accessory, MQTTHelper.onOffReadRequest(MQTTHelper.getModelType(accessory)))
    }
}
