/*
 * Handles the outcome of a queued temperature write. On success it runs a TemperatureTransaction
 * built from this listener inside the default Realm, logs the characteristic's value and then
 * invokes the optional callback. On failure it sends the same temperature to the hub over MQTT
 * instead, and the callback is not invoked.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import io.realm.Realm
import kotlin.jvm.internal.Ref
import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Characteristic
import me.jalnerel.jalnerel.mqtt.MQTTHelper

internal class TemperatureWriteListener(
    private val controller: WriteController,
    val temperatureCharacteristic: Characteristic?,
    val temp: Ref.FloatRef,
    val accessory: Accessory,
    private val callback: (() -> Unit)?,
    private val temperature: Float
) : WriteController.QueuedWrite.QueuedWriteListener {
    override fun writeCompleted(write: WriteController.QueuedWrite) {
        // use closes the Realm instance once the transaction finishes. The log and callback below
        // run only after that.
        Realm.getDefaultInstance().use {
            it.executeTransaction(TemperatureTransaction(this))
        }

        JalnerelLog.d("ColorsFlag", "Wrote temperature: ${temperatureCharacteristic?.value}")
        callback?.invoke()
    }

    override fun writeFailed(write: WriteController.QueuedWrite, reason: Constants.FAILURE_REASON) {
        JalnerelLog.d("ColorsFlag", "failed to write $temperature temperature to ${accessory.name}: $reason")

        controller.publishToHub(
            accessory,
            MQTTHelper.createTemperatureRequest(
                MQTTHelper.getModelType(accessory),
                temperature.toInt()
            )
        )
    }

}
