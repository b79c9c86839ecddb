/*
 * Callback form of the brightness read. The result is saved as an Int in the characteristic keyed
 * by "43" and "8", and then the callback receives the read characteristic. A failed read reports
 * its reason and asks the hub over MQTT for a brightness read.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import io.realm.Realm
import kotlin.io.use
import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Characteristic
import me.jalnerel.jalnerel.mqtt.MQTTHelper

class BrightnessReadListener(
        val controller: WriteController,
        val accessory: Accessory,
        private val callback: ((Characteristic) -> Unit)?,
        private val failure: ((Constants.FAILURE_REASON) -> Unit)?
) : WriteController.QueuedRead.QueuedReadListener {
    override fun readCompleted(read: WriteController.QueuedRead) {
        Realm.getDefaultInstance().use {
            it.executeTransaction { _ ->
                val brightnessCharacteristic = accessory.getCharacteristic("43", "8")
                // A numeric value is truncated to Int, so 42.7 becomes 42, and a null value stores
                // 0.
                brightnessCharacteristic?.value = (read.characteristic?.value as Number?)?.toInt() ?: 0
            }
        }
        callback?.invoke(read.characteristic!!)
    }

    override fun readFailed(read: WriteController.QueuedRead?, reason: Constants.FAILURE_REASON) {
        failure?.invoke(reason)
        controller.publishToHub(accessory, MQTTHelper.brightnessReadRequest(MQTTHelper.getModelType(accessory)))
    }
}
