/*
 * Stores a completed orientation read as a Float on the accessory's matching characteristic within
 * a Realm transaction, then hands the characteristic to the callback. Failures forward only their
 * reason.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import io.realm.Realm
import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Characteristic

internal class OrientationReadListener(private val accessory: Accessory,
                                       private val callback: ((Characteristic) -> Unit)?,
                                       private val failure: ((Constants.FAILURE_REASON) -> Unit)?) : WriteController.QueuedRead.QueuedReadListener {
    override fun readCompleted(read: WriteController.QueuedRead) {
        Realm.getDefaultInstance().use {
            it.executeTransaction {
                val cOrientation = accessory.getCharacteristic("A18E7901-CFA1-4D37-A10F-0071CEEEEEBD", "A18E7904-CFA1-4D37-A10F-0071CEEEEEBD")
                // The nullable cast keeps a missing value as null instead of throwing, and any
                // Number, such as an Int 90, becomes 90.0f.
                cOrientation?.value = (read.characteristic?.value as Number?)?.toFloat()
            }

            // The callback runs after the transaction commits, while the Realm instance is still
            // open.
            callback?.invoke(read.characteristic!!)
        }
    }

    override fun readFailed(read: WriteController.QueuedRead?, reason: Constants.FAILURE_REASON) {
        failure?.invoke(reason)
    }
}
