/*
 * Saves the boolean result of a read into the accessory's characteristic keyed by "43" and "100",
 * then passes the same boolean to the callback. On failure it notifies the caller first and then
 * asks the hub over MQTT for an on/off read for the accessory's model type.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import io.realm.Realm
import kotlin.io.use
import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Characteristic
import me.jalnerel.jalnerel.mqtt.MQTTHelper

class AutoCCTStatusReadListener(
        private val controller: WriteController,
        private val accessory: Accessory,
        private val callback: ((Boolean?) -> (Unit))?,
        private val failure: ((Constants.FAILURE_REASON) -> (Unit))?
) : WriteController.QueuedRead.QueuedReadListener {
    override fun readCompleted(read: WriteController.QueuedRead) {
        Realm.getDefaultInstance().use {
            it.executeTransaction {
                val autoCCTStatusCharacteristic = accessory.getCharacteristic("43", "100")
                // If the read has no characteristic, null is stored and the callback also receives
                // null.
                autoCCTStatusCharacteristic?.value = read.characteristic?.booleanValue
            }
        }
        callback?.invoke(read.characteristic?.booleanValue)
    }

    override fun readFailed(read: WriteController.QueuedRead?, reason: Constants.FAILURE_REASON) {
        failure?.invoke(reason)
        controller.publishToHub(accessory, MQTTHelper.onOffReadRequest(MQTTHelper.getModelType(accessory)))
    }
}
