/*
 * Tracks one write within a batch. Each listener marks its slot in a shared BooleanArray and fires
 * callback once it finds every slot true, so the batch callback runs after all writes succeed, in
 * any completion order. A failed write passes its reason to failure and leaves the array
 * untouched.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import io.realm.Realm

import kotlin.io.use

import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.homekitclient.networking.WriteController.QueuedWrite
import me.jalnerel.jalnerel.homekitclient.networking.WriteController.QueuedWrite.QueuedWriteListener
import me.jalnerel.jalnerel.models.Accessory

class QueuedBatchWriteListener(
	private val writeComplete: BooleanArray,
	private val index: Int,
	private val callback: (() -> Unit)?,
	private val accessory: Accessory,
	private val failure: ((reason: Constants.FAILURE_REASON) -> Unit)?) : QueuedWriteListener {

	override fun writeCompleted(write: QueuedWrite) {
		// For example, with writeComplete = [true, false, true] and index 1 completing, the scan
		// finds no false and invokes callback.
		writeComplete[index] = true
		var allWritten = true
		for (wrote in writeComplete) {
			if (!wrote) {
				allWritten = false
				break
			}
		}
		if (allWritten) {
			callback?.invoke()
		}
		// Only the listener at index 3 updates the stored characteristic, inside a Realm
		// transaction that use closes afterwards.
		if (index == 3) {
			Realm.getDefaultInstance().use {
				it.executeTransaction { realm ->
					accessory.getCharacteristic("A18E6901-CFA1-4D37-A10F-0071CEEEEEBD", "A18E6902-CFA1-4D37-A10F-0071CEEEEEBD")?.stringValue = "*Temperature*"
				}
			}

		}
	}

	override fun writeFailed(write: QueuedWrite, reason: Constants.FAILURE_REASON) {
		failure?.invoke(reason)
	}
}
