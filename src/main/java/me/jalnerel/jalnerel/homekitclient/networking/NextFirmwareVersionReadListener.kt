/*
 * Copies the string value from a completed read onto the accessory's matching characteristic
 * inside a Realm transaction. It then hands the read characteristic to the callback, while a
 * failure only forwards its reason.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import io.realm.Realm
import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Characteristic

internal class NextFirmwareVersionReadListener(private val accessory: Accessory,
                                               private val callback: ((Characteristic) -> Unit)?,
                                               private val failure: ((Constants.FAILURE_REASON) -> Unit)?) : WriteController.QueuedRead.QueuedReadListener {
    override fun readCompleted(read: WriteController.QueuedRead) {
        // The transaction commits and use closes the Realm instance before the callback runs, so
        // the callback sees the string already saved.
        Realm.getDefaultInstance().use {
            it.executeTransaction {
                val c = accessory.getCharacteristic("A18E1901-CFA1-4D37-A10F-0071CEEEEEBD", "A18E1905-CFA1-4D37-A10F-0071CEEEEEBD")
                c?.stringValue = read.characteristic?.stringValue
            }
        }
        callback?.invoke(read.characteristic!!)
    }

    override fun readFailed(read: WriteController.QueuedRead?, reason: Constants.FAILURE_REASON) {
        failure?.invoke(reason)
    }
}
