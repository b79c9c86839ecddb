/*
 * Copies the boolean from a completed read onto the accessory's stored characteristic inside a
 * Realm transaction, then notifies the callback. Read failures only forward their reason.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import io.realm.Realm
import me.jalnerel.jalnerel.Constants.FAILURE_REASON
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Characteristic

internal class UpdateAvailableReadListener(private val accessory: Accessory,
                                  private val callback: ((Characteristic) -> Unit)?,
                                  private val failure: ((FAILURE_REASON)->Unit)?): WriteController.QueuedRead.QueuedReadListener {

    override fun readCompleted(read: WriteController.QueuedRead) {
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction {
                // A missing characteristic or a null boolean stores false, so the stored flag is
                // cleared rather than left unchanged.
                accessory.getCharacteristic("A18E1901-CFA1-4D37-A10F-0071CEEEEEBD", "A18E1904-CFA1-4D37-A10F-0071CEEEEEBD")?.booleanValue = read.characteristic?.booleanValue ?: false
            }
        }
        // This runs after the commit. It passes the read's characteristic only when one is present.
        read.characteristic?.let { characteristic -> callback?.let { it(characteristic) } }
    }

    override fun readFailed(read: WriteController.QueuedRead?, reason: FAILURE_REASON) {
        failure?.let{ it(reason) }
    }
}
