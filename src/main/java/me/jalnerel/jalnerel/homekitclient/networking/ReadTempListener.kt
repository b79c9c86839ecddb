/*
 * Handles the result of a queued temperature read. On success it copies the read value into the
 * accessory's stored characteristic inside a Realm transaction, then hands the value to the caller
 * as a Long. On failure it reports the reason and publishes a read request for the accessory to
 * the hub through MQTT.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import io.realm.Realm
import me.jalnerel.jalnerel.Constants.FAILURE_REASON
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.mqtt.MQTTHelper

internal class ReadTempListener(private val controller: WriteController,
                       private val accessory: Accessory,
                       private val callback: ((Long) -> Unit)?,
                       private val failure: ((FAILURE_REASON)->Unit)?): WriteController.QueuedRead.QueuedReadListener {
    private class ReadTempTransaction(private val listener: ReadTempListener,
                                      private val read: WriteController.QueuedRead):
        Realm.Transaction {
        override fun execute(realm: Realm) {
            listener.accessory.getCharacteristic("43", "A18E5903-CFA1-4D37-A10F-0071CEEEEEBD")?.value = read.characteristic?.value
        }
    }

    /**
     * The copy is committed and the Realm instance closed before the callback runs, so the
     * callback sees the stored value.
     */
    override fun readCompleted(read: WriteController.QueuedRead) {
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction(ReadTempTransaction(this, read))
        }
        callback?.let { it((read.characteristic?.value as Number).toLong()) }
    }

    override fun readFailed(read: WriteController.QueuedRead?, reason: FAILURE_REASON) {
        failure?.let{ it(reason) }
        controller.publishToHub(accessory,
            MQTTHelper.onOffReadRequest(
                MQTTHelper.getModelType(accessory)
            ))

    }
}
