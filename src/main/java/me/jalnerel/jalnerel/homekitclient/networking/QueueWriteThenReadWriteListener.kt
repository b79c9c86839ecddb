/*
 * Handles the write half of a write-then-read request. When the queued write finishes, it either
 * chains a read of the given characteristic through the controller or tells the controller to move
 * on to the accessory's next queued block. If the write fails, it publishes the original bytes,
 * decoded as UTF-8, to the hub over MQTT instead.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import java.nio.charset.StandardCharsets

import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.homekitclient.networking.WriteController.QueuedRead
import me.jalnerel.jalnerel.homekitclient.networking.WriteController.QueuedWrite
import me.jalnerel.jalnerel.homekitclient.networking.WriteController.QueuedWrite.QueuedWriteListener
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Characteristic
import me.jalnerel.jalnerel.mqtt.MQTTHelper

class QueueWriteThenReadWriteListener(
	internal val controller: WriteController,
	private val readCharacteristic: Characteristic?,
	private val queuedRead: QueuedRead,
	internal val accessory: Accessory,
	private val accessoryConnection: AccessoryConnection?,
	private val bytes: ByteArray) : QueuedWriteListener {

	override fun writeCompleted(write: QueuedWrite) {
		JalnerelLog.d("WriteController", "Finished writing for WriteRead request")

		// A null read characteristic means there is no follow-up read, so the queue is advanced at
		// once.
		if (readCharacteristic != null) {
			// The read listener receives this instance, whose internal controller and accessory
			// fields it can reach within the module.
			queuedRead.addListener(QueueWriteThenReadQueuedReadListener(this))
			JalnerelLog.d("WriteController", "Begin Animation Read")
			controller.submitQueuedReads(accessoryConnection, listOf(queuedRead))
		} else {
			controller.nextBlockQueueWriteThenRead(accessory)
		}
	}

	override fun writeFailed(write: QueuedWrite, reason: Constants.FAILURE_REASON) {
		JalnerelLog.d("WriteController", "Failed to write for WriteRead request: $reason")
		// The trailing false and the true passed to createAnimationWriteRequest are sent unchanged
		// on every failure, whatever the reason.
		controller.publishToHub(accessory, MQTTHelper.createAnimationWriteRequest(MQTTHelper.getModelType(accessory), String(bytes, StandardCharsets.UTF_8), true), false)
	}
}
