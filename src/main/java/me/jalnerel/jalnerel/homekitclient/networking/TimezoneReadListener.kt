/*
 * Saves the bytes of a completed read onto the accessory's stored characteristic inside a Realm
 * transaction, then passes the read's characteristic, possibly null, to the callback. Failures
 * forward only their reason.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import io.realm.Realm
import me.jalnerel.jalnerel.Constants.FAILURE_REASON
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Characteristic

internal class TimezoneReadListener(private val accessory: Accessory,
                           private val callback: ((Characteristic?) -> Unit)?,
                           private val failure: ((FAILURE_REASON)->Unit)?): WriteController.QueuedRead.QueuedReadListener {

    override fun readCompleted(read: WriteController.QueuedRead) {
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction {
                // If the read carries no characteristic, null is written.
                accessory.getCharacteristic("43", "103")?.value = read.characteristic?.byteArrayValue
            }
        }
        callback?.let { it(read.characteristic)}
    }

    override fun readFailed(read: WriteController.QueuedRead?, reason: FAILURE_REASON) {
        failure?.let{ it(reason)}
    }


}
