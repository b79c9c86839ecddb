/*
 * Handles the result of a queued HSV color write. On success it clears one characteristic through
 * the DAO, sets a string characteristic to "*Solid*" and a boolean one to false, logs the
 * resulting HSV values and runs the callback. On failure it publishes the same hue, saturation and
 * brightness to the hub as an MQTT request, then passes the reason to the failure lambda.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import io.realm.Realm
import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.dao.CharacteristicDAO
import me.jalnerel.jalnerel.mqtt.MQTTHelper

class HsvWriteListener(private val controller: WriteController, private val accessory: Accessory, private val callback: (() -> Unit)?, private val hue: Float?, private val saturation: Float?, private val brightness: Float?, private val failure: ((Constants.FAILURE_REASON) -> Unit)?) : WriteController.QueuedWrite.QueuedWriteListener {
    override fun writeCompleted(write: WriteController.QueuedWrite) {
        accessory.getCharacteristic("43", "A18E5901-CFA1-4D37-A10F-0071CEEEEEBD")?.let { characteristic -> characteristic.uuid?.let { CharacteristicDAO.setNullAsync(it) } }
        Realm.getDefaultInstance().use {
            // executeTransaction is synchronous, so both changes are committed before the values
            // below are read and the callback runs.
            it.executeTransaction {
                accessory.getCharacteristic("A18E6901-CFA1-4D37-A10F-0071CEEEEEBD", "A18E6902-CFA1-4D37-A10F-0071CEEEEEBD")?.stringValue = "*Solid*"
                accessory.getCharacteristic("43", "100")?.booleanValue = false
            }
        }
        // These values are read back only for the debug log, and brightness uses the raw value
        // rather than floatValue.
        val newHue = accessory.getCharacteristic("43", "13")?.floatValue
        val newsat = accessory.getCharacteristic("43", "2F")?.floatValue
        val newBright = accessory.getCharacteristic("43", "8")?.value
        JalnerelLog.d("ColorsFlag", "finished writing hsv $newHue $newsat $newBright")
        callback?.invoke()
    }

    override fun writeFailed(write: WriteController.QueuedWrite, reason: Constants.FAILURE_REASON) {
        val modelType = MQTTHelper.getModelType(accessory)
        // toInt truncates each component, so hue 120.7 becomes 120, and a null component stays
        // null in the request.
        controller.publishToHub(accessory, MQTTHelper.createHSVRequest(modelType, hue?.toInt(), saturation?.toInt(), brightness?.toInt()))
        failure?.invoke(reason)
    }
}
