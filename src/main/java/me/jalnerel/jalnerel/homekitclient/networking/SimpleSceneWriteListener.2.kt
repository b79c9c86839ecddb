package me.jalnerel.jalnerel.homekitclient.networking

import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.SimpleScene

/**
 * Both callbacks are optional; each write outcome calls at most one of them.
 */
class SimpleSceneWriteListener(private val scene: SimpleScene,
                               private val accessory: Accessory,
                               private val callback: (() -> Unit)?,
                               private val failureCallback: ((Constants.FAILURE_REASON) -> Unit)?):
    WriteController.QueuedWrite.QueuedWriteListener {
    override fun writeCompleted(write: WriteController.QueuedWrite) {
        JalnerelLog.d("WriteController", "CommandInterface - wrote scene ${scene.sceneId} to ${accessory.name}")
        callback?.invoke()
    }

    /**
     * A failure is logged only when a failure callback is set; otherwise nothing happens.
     */
    override fun writeFailed(write: WriteController.QueuedWrite, reason: Constants.FAILURE_REASON) {
        if(failureCallback != null) {
            JalnerelLog.e("WriteController", "CommandInterface - failed to write scene ${scene.sceneId} to ${accessory.name}")
            failureCallback.invoke(reason)

        }
    }
}
