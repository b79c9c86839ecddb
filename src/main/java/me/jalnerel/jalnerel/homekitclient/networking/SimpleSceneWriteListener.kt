package me.jalnerel.jalnerel.homekitclient.networking

import io.realm.Realm
import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.homekitclient.networking.WriteController.QueuedWrite
import me.jalnerel.jalnerel.homekitclient.networking.WriteController.QueuedWrite.QueuedWriteListener
import me.jalnerel.jalnerel.models.Accessory

/**
 * listeners for scene
 * @param accessory - Accessory that applying a simple scene to.
 * @param callback - API Callback.
 */
class SimpleSceneWriteListener(
    val accessory: Accessory,
    val callback: (() -> Unit)?
) : QueuedWriteListener {
    /**
     * On success, the accessory's scene characteristic is set locally to "*Dynamic*" before the
     * caller is notified.
     */
    override fun writeCompleted(write: QueuedWrite) {
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction {
                // If the accessory has no such characteristic, nothing is stored, but the callback
                // still runs.
                var characteristic = accessory.getCharacteristic(
                    "A18E6901-CFA1-4D37-A10F-0071CEEEEEBD",
                    "A18E6902-CFA1-4D37-A10F-0071CEEEEEBD"
                )
                characteristic?.stringValue = "*Dynamic*"
            }
        }
        // Runs after the transaction has committed and the Realm instance has closed.
        callback?.invoke()
    }

    override fun writeFailed(write: QueuedWrite, reason: Constants.FAILURE_REASON) {

    }
}
