/*
 * Bridges a queued temperature read to a suspended coroutine. A completed read stores its value on
 * the accessory's matching characteristic in a Realm transaction. Either outcome resumes the
 * continuation with Unit, so the waiting caller cannot tell success from failure.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import io.realm.Realm
import kotlinx.coroutines.CancellableContinuation
import me.jalnerel.jalnerel.Constants.FAILURE_REASON
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.mqtt.MQTTHelper
import kotlin.coroutines.resume

internal class ReadTemperatureListener(private val cont: CancellableContinuation<Unit>,
                              private val controller: WriteController,
                              private val accessory: Accessory): WriteController.QueuedRead.QueuedReadListener {
    override fun readCompleted(read: WriteController.QueuedRead) {
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction {
                accessory.getCharacteristic("43", "A18E5901-CFA1-4D37-A10F-0071CEEEEEBD")?.value = read.characteristic?.value
            }
        }
        cont.resume(Unit)
    }

    /**
     * After resuming, a failed read also publishes a read request for the accessory to the hub.
     */
    override fun readFailed(read: WriteController.QueuedRead?, reason: FAILURE_REASON) {
        cont.resume(Unit)
        controller.publishToHub(accessory,
            MQTTHelper.onOffReadRequest(
                MQTTHelper.getModelType(accessory)
            ))
    }
}
