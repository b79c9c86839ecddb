/*
 * Reacts to a queued characteristic read. On success it copies the read's string value onto one
 * accessory characteristic inside a Realm transaction, then passes the read characteristic to the
 * optional callback. On failure it forwards the reason to the optional failure callback.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import io.realm.Realm
import kotlin.io.use
import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Characteristic

class PlaylistPlayingReadListener(private val accessory: Accessory,
                                  private val callback: ((characteristic: Characteristic) -> Unit)?,
                                  private val failure: ((error: Constants.FAILURE_REASON) -> Unit)?): WriteController.QueuedRead.QueuedReadListener {
    override fun readFailed(read: WriteController.QueuedRead?, reason: Constants.FAILURE_REASON) {
        failure?.invoke(reason)
    }

    override fun readCompleted(read: WriteController.QueuedRead) {
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction {
                // The safe calls skip the write when the accessory lacks this characteristic.
                accessory.getCharacteristic("A18E6901-CFA1-4D37-A10F-0071CEEEEEBD", "A18E690B-CFA1-4D37-A10F-0071CEEEEEBD")?.value = read.characteristic?.stringValue
            }
        }
        callback?.invoke(read.characteristic!!)
    }
}
