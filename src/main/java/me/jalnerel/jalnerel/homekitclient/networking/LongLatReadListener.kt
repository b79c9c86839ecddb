/*
 * Stores the byte array from a completed read on the accessory's characteristic keyed "102" in a
 * Realm transaction. It then passes the read characteristic, possibly null, to the callback.
 * Failures only forward their reason.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import io.realm.Realm
import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Characteristic

internal class LongLatReadListener(private val accessory: Accessory,
                                   private val callback: ((Characteristic?) -> Unit)?,
                                   private val failure: ((Constants.FAILURE_REASON) -> Unit)?) : WriteController.QueuedRead.QueuedReadListener {
    override fun readCompleted(read: WriteController.QueuedRead) {
        Realm.getDefaultInstance().use {
            it.executeTransaction {
                val c = accessory.getCharacteristic("43", "102")
                // The raw bytes are stored, not a decoded value, and a read without a
                // characteristic sets the stored value to null.
                c?.value = read.characteristic?.byteArrayValue
            }
        }
        callback?.invoke(read.characteristic)
    }

    override fun readFailed(read: WriteController.QueuedRead?, reason: Constants.FAILURE_REASON) {
        failure?.invoke(reason)
    }
}
