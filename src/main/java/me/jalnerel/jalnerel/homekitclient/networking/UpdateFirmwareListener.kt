/*
 * Reports the result of a queued firmware-update write. Completion invokes the optional callback.
 * Failure passes the reason to the failure callback first, then publishes a firmware update
 * request for the accessory's model type to the hub through the controller.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Characteristic
import me.jalnerel.jalnerel.mqtt.MQTTHelper

internal class UpdateFirmwareListener(
        private val controller: WriteController,
        private val callback: (() -> Unit)?,
        private val failure: ((Constants.FAILURE_REASON) -> Unit)?,
        private val accessory: Accessory,
        private val updateCharacteristic: Characteristic
) : WriteController.QueuedWrite.QueuedWriteListener {
    override fun writeCompleted(write: WriteController.QueuedWrite) {
        callback?.invoke()
    }

    override fun writeFailed(write: WriteController.QueuedWrite, reason: Constants.FAILURE_REASON) {
        // The caller learns of the failure even though the request is still retried through the
        // hub.
        failure?.invoke(reason)

        controller.publishToHub(
                accessory,
                MQTTHelper.createFirmwareUpdateRequest(
                        MQTTHelper.getModelType(accessory)
                )
        )
    }
}
