package me.jalnerel.jalnerel.homekitclient.networking

import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.homekitclient.networking.WriteController.QueuedRead

/**
 * Read half of a write-then-read request: once the read is answered or fails, the accessory's
 * next queued write-then-read request is released.
 */
class QueueWriteThenReadQueuedReadListener(private val writeListener: QueueWriteThenReadWriteListener) : QueuedRead.QueuedReadListener {

	override fun readCompleted(read: QueuedRead) {
		writeListener.controller.nextBlockQueueWriteThenRead(writeListener.accessory)
	}

	override fun readFailed(read: QueuedRead?, reason: Constants.FAILURE_REASON) {
		writeListener.controller.nextBlockQueueWriteThenRead(writeListener.accessory)
	}
}
