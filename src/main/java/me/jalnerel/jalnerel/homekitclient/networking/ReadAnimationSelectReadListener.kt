/*
 * Handles a read of the animation-select characteristic. On success it copies the read string
 * value into the accessory's stored characteristic inside a Realm transaction, then passes the
 * read characteristic to callback. On failure it reports the reason and also publishes an
 * animation-select read request to the hub over MQTT.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import io.realm.Realm

import kotlin.io.use

import me.jalnerel.jalnerel.Constants.FAILURE_REASON
import me.jalnerel.jalnerel.homekitclient.networking.WriteController.QueuedRead.QueuedReadListener
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Characteristic
import me.jalnerel.jalnerel.mqtt.MQTTHelper

class ReadAnimationSelectReadListener(
	private val controller: WriteController,
	private val accessory: Accessory,
	private val callback: ((characteristic: Characteristic) -> Unit)?,
	private val failure: ((reason: FAILURE_REASON) -> Unit)?) : QueuedReadListener {

	override fun readCompleted(read: WriteController.QueuedRead) {
		// use closes the Realm instance after the transaction, even if the transaction throws.
		Realm.getDefaultInstance().use {
			it.executeTransaction { realm ->
				accessory.getCharacteristic("A18E6901-CFA1-4D37-A10F-0071CEEEEEBD", "A18E6902-CFA1-4D37-A10F-0071CEEEEEBD")?.let { animSelect ->
					animSelect.value = read.characteristic?.stringValue
				}
			}
		}
		callback?.invoke(read.characteristic!!)
	}

	override fun readFailed(read: WriteController.QueuedRead?, reason: FAILURE_REASON) {
		failure?.invoke(reason)
		controller.publishToHub(accessory, MQTTHelper.animationSelectReadRequest(MQTTHelper.getModelType(accessory)))
	}
}
