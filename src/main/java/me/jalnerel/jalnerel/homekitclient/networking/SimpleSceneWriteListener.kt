/*
 * Reports the outcome of a scene write on an accessory. The primary constructor sets only the
 * accessory and the success callback. The secondary one also sets a scene and a failure callback.
 * When a scene is set, completion only logs and calls back. Otherwise a Realm transaction first
 * marks the accessory's characteristic as "*Dynamic*".
 */
package me.jalnerel.jalnerel.homekitclient.networking

import io.realm.Realm
import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.homekitclient.networking.WriteController.QueuedWrite
import me.jalnerel.jalnerel.homekitclient.networking.WriteController.QueuedWrite.QueuedWriteListener
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.SimpleScene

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
     * Null when the primary constructor is used, which selects the Realm branch in writeCompleted.
     */
    private var scene: SimpleScene? = null
    private var failureCallback: ((Constants.FAILURE_REASON) -> Unit)? = null

    constructor(scene: SimpleScene,
                accessory: Accessory,
                callback: (() -> Unit)?,
                failureCallback: ((Constants.FAILURE_REASON) -> Unit)?) : this(accessory, callback) {
        this.scene = scene
        this.failureCallback = failureCallback
    }

    override fun writeCompleted(write: QueuedWrite) {
        // Copied to a local so the mutable property can be smart-cast.
        val scene = scene
        if (scene != null) {
            JalnerelLog.d("WriteController", "CommandInterface - wrote scene ${scene.sceneId} to ${accessory.name}")
            callback?.invoke()
            return
        }
        // use closes the Realm instance after the transaction runs.
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction {
                var characteristic = accessory.getCharacteristic(
                    "A18E6901-CFA1-4D37-A10F-0071CEEEEEBD",
                    "A18E6902-CFA1-4D37-A10F-0071CEEEEEBD"
                )
                // If the characteristic is absent, nothing is written but the callback still runs.
                characteristic?.stringValue = "*Dynamic*"
            }
        }
        callback?.invoke()
    }

    override fun writeFailed(write: QueuedWrite, reason: Constants.FAILURE_REASON) {
        // Without a failure callback, a failed write is neither logged nor reported.
        val failureCallback = failureCallback
        if(failureCallback != null) {
            JalnerelLog.e("WriteController", "CommandInterface - failed to write scene ${scene?.sceneId} to ${accessory.name}")
            failureCallback.invoke(reason)

        }
    }
}
