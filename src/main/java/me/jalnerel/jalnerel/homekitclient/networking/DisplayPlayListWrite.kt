/*
 * Deferred action that sends a custom request to an accessory through the WriteController. Only
 * when that write succeeds does it store the playlist UUID on the matching Realm accessory and run
 * the callback.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import io.realm.Realm
import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.models.Accessory

class DisplayPlayListWrite(private val controller: WriteController, private val accessory: Accessory, private val requestString: String, private val accessoryID: String?, private val playlistUUID: String?, private val callback: (() -> Unit)?, private val failure: ((Constants.FAILURE_REASON) -> Unit)?) : () -> Unit {
    override fun invoke() {
        // The failure lambda goes straight to writeCustom, so a failed write skips both the Realm
        // update and the callback.
        controller.writeCustom(accessory, requestString, {
            Realm.getDefaultInstance().use {
                it.executeTransactionAsync {
                    val dbAccessory = it.where(Accessory::class.java).equalTo("uuid", accessoryID).findFirst()
                    // If no Accessory row has this uuid, findFirst returns null and the update is
                    // skipped.
                    dbAccessory?.getCharacteristic("A18E6901-CFA1-4D37-A10F-0071CEEEEEBD", "A18E690B-CFA1-4D37-A10F-0071CEEEEEBD")?.value = playlistUUID
                }
            }
            callback?.invoke()
        }, failure)
    }
}
