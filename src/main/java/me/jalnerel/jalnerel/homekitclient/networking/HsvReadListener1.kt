/*
 * Second of three listeners sharing hsv and readValue; it fills index 1 from the accessory's
 * "43"/"2F" characteristic after storing the read float there in a Realm transaction. The callback
 * fires from whichever listener completes the set; for example, if indexes 0 and 2 are already
 * true, this completion invokes it.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import io.realm.Realm

import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.mqtt.MQTTHelper

class HsvReadListener1(
    private val controller: WriteController,
    private val accessory: Accessory,
    private val hsv: FloatArray,
    private val readValue: BooleanArray,
    private val callback: ((FloatArray) -> Unit)?,
    private val failure: ((Constants.FAILURE_REASON) -> Unit)?
) : WriteController.QueuedRead.QueuedReadListener {
    override fun readCompleted(read: WriteController.QueuedRead) {
        Realm.getDefaultInstance().use {
            it.executeTransaction {
                accessory.getCharacteristic("43", "2F")?.value = read.characteristic?.floatValue
            }
        }

        hsv[1] = accessory.getCharacteristic("43", "2F")!!.floatValue
        readValue[1] = true

        if (readValue.contentEquals(booleanArrayOf(true, true, true))) {
            callback?.invoke(hsv)
        }
    }

    override fun readFailed(read: WriteController.QueuedRead?, reason: Constants.FAILURE_REASON) {
        // Failure is reported while no slot is flagged yet, or when this is the last slot still
        // outstanding, so the waiting caller always hears back.
        if (readValue.contentEquals(booleanArrayOf(false, false, false)) || (readValue[0] && readValue[2])) {
            failure?.invoke(reason)
        }
        // The slot is set after the failure check, so the check above sees only the other slots'
        // state.
        readValue[1] = true
        // On failure, the request built by MQTTHelper.onOffReadRequest for the accessory's model
        // type is published to the hub through the controller.
        controller.publishToHub(
            accessory,
            MQTTHelper.onOffReadRequest(MQTTHelper.getModelType(accessory))
        )
    }
}
