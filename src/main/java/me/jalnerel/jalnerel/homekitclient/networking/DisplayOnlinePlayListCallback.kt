/*
 * Plain lambda that stores a playlist UUID on a characteristic of the Realm accessory with this
 * id, then runs an optional callback.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import io.realm.Realm
import me.jalnerel.jalnerel.models.Accessory

class DisplayOnlinePlayListCallback(private val accessoryID: String?, private val playlistUUID: String?, private val callback: (() -> Unit)?) : () -> Unit {
    override fun invoke() {
        Realm.getDefaultInstance().use {
            it.executeTransactionAsync {
                val dbAccessory = it.where(Accessory::class.java).equalTo("uuid", accessoryID).findFirst()
                dbAccessory?.getCharacteristic("A18E6901-CFA1-4D37-A10F-0071CEEEEEBD", "A18E690B-CFA1-4D37-A10F-0071CEEEEEBD")?.value = playlistUUID
            }
        }
        // Runs right after the asynchronous transaction is scheduled, so the callback can fire
        // before the playlist value is saved.
        callback?.invoke()
    }
}
