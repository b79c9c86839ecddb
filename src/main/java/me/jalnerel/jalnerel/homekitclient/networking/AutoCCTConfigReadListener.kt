/*
 * On a completed read, stores the raw bytes in the accessory's characteristic keyed by "43" and
 * "101" inside a Realm transaction. It then passes the read characteristic, which may be null, to
 * the callback. A failed read goes straight to the failure callback.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import io.realm.Realm
import kotlin.io.use
import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Characteristic

class AutoCCTConfigReadListener(
        private val accessory: Accessory,
        private val callback: ((Characteristic?) -> (Unit))?,
        private val failure: ((Constants.FAILURE_REASON) -> (Unit))?
) : WriteController.QueuedRead.QueuedReadListener {
    override fun readCompleted(read: WriteController.QueuedRead) {
        // use closes the Realm instance after the transaction commits, before the callback runs.
        Realm.getDefaultInstance().use {
            it.executeTransaction {
                val autoCCTConfigCharacteristic = accessory.getCharacteristic("43", "101")
                autoCCTConfigCharacteristic?.value = read.characteristic?.byteArrayValue
            }
        }
        callback?.invoke(read.characteristic)
    }

    override fun readFailed(read: WriteController.QueuedRead?, reason: Constants.FAILURE_REASON) {
        failure?.invoke(reason)
    }
}
