/*
 * Copies the version string from a completed queued read onto the accessory's "3E"/"52"
 * characteristic inside a Realm transaction, then logs it and hands the read's characteristic to
 * the callback. Failures are forwarded unchanged.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import io.realm.Realm

import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Characteristic

class FirmwareVersionReadListener(
    private val accessory: Accessory,
    private val callback: ((Characteristic) -> Unit)?,
    private val failure: ((Constants.FAILURE_REASON) -> Unit)?
) : WriteController.QueuedRead.QueuedReadListener {
    override fun readCompleted(read: WriteController.QueuedRead) {
        val thisCharacteristic = accessory.getCharacteristic("3E", "52")
        Realm.getDefaultInstance().use {
            it.executeTransaction {

                thisCharacteristic?.stringValue = read.characteristic?.stringValue
            }
        }

        JalnerelLog.d("WriteController", "${accessory.name} is on version ${thisCharacteristic?.stringValue}")
        // The !! throws if the read carries no characteristic, and by then the stored value has
        // already been written.
        callback?.invoke(read.characteristic!!)
    }

    override fun readFailed(read: WriteController.QueuedRead?, reason: Constants.FAILURE_REASON) {
        failure?.invoke(reason)
    }
}
