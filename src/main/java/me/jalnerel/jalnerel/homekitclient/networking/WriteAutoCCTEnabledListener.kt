/*
 * On a completed write, stores the temperature marker in the accessory's UUID-identified
 * characteristic only when auto CCT was being enabled. The callback is invoked either way, and
 * failures are ignored.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import io.realm.Realm

import kotlin.io.use

import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.models.Accessory

internal class WriteAutoCCTEnabledListener(private val enabled: Boolean, private val accessory: Accessory, private val callback: (() -> Unit)?) : WriteController.QueuedWrite.QueuedWriteListener {
    override fun writeCompleted(write: WriteController.QueuedWrite) {
        // Disabling leaves the stored string untouched. A null lookup result also skips the
        // assignment.
        if (enabled) {
            Realm.getDefaultInstance().use {
                it.executeTransaction (object: Realm.Transaction {
                    override fun execute(realm: Realm) {
                        val accessoryVal = accessory.getCharacteristic(
                            "A18E6901-CFA1-4D37-A10F-0071CEEEEEBD",
                            "A18E6902-CFA1-4D37-A10F-0071CEEEEEBD"
                        )
                        accessoryVal?.stringValue = "*Temperature*"
                    }
                })
            }
        }
        // Reached on both the enabled and disabled paths, after any transaction has finished.
        callback?.invoke()
    }

    override fun writeFailed(write: WriteController.QueuedWrite, reason: Constants.FAILURE_REASON) {
        // don't handle this here
    }
}
