/*
 * On a successful write, records the started scene inside a Realm transaction. It stores a marker
 * string plus the scene id in the accessory characteristic found by two UUIDs, then logs the
 * stored value and notifies the callback. Failures are ignored here.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import io.realm.Realm
import kotlin.io.use
import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.models.Accessory

internal class StartSceneListener(private val accessory: Accessory, private val sceneId: Int, private val callback: (() -> Unit)?) : WriteController.QueuedWrite.QueuedWriteListener {
    override fun writeCompleted(write: WriteController.QueuedWrite) {
        // use closes the Realm instance after the transaction, even when the transaction throws.
        Realm.getDefaultInstance().use {
            it.executeTransaction (object: Realm.Transaction {
                override fun execute(realm: Realm) {
                    val accessoryVal = accessory.getCharacteristic(
                        "A18E6901-CFA1-4D37-A10F-0071CEEEEEBD",
                        "A18E6902-CFA1-4D37-A10F-0071CEEEEEBD")
                    // Nothing is stored if the lookup returns null. For example, scene 3 stores
                    // "*Dynamic*3".
                    accessoryVal?.stringValue = "*Dynamic*$sceneId"
                }
            })
        }
        JalnerelLog.d("WriteController", "CommandInterface - started scene: ${accessory.getCharacteristic("A18E6901-CFA1-4D37-A10F-0071CEEEEEBD",
            "A18E6902-CFA1-4D37-A10F-0071CEEEEEBD")?.stringValue}")

        callback?.invoke()
    }

    override fun writeFailed(write: WriteController.QueuedWrite, reason: Constants.FAILURE_REASON) {
        // don't handle this here
    }
}
