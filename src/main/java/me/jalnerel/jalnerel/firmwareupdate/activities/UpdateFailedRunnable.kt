/*
 * Records that the update failed for the remote of the referenced pending update, if there is one,
 * then refreshes the list.
 */
package me.jalnerel.jalnerel.firmwareupdate.activities

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.models.PendingFirmwareUpdate
import me.jalnerel.jalnerel.models.dao.RemoteDAO

internal class UpdateFailedRunnable(private val activity: FirmwareUpdatesActivity, private val pendingFirmwareUpdate: Ref.ObjectRef<*>) : Runnable {

    override fun run() {
        // The ref's element is cast to PendingFirmwareUpdate; an update without a remote writes
        // nothing.
        if (pendingFirmwareUpdate.element != null && (pendingFirmwareUpdate.element as PendingFirmwareUpdate).remote != null) {
            // The save runs in a coroutine, so the log line below can print before the save
            // happens.
            activity.launch {
                val updateFailedUUID = (pendingFirmwareUpdate.element as PendingFirmwareUpdate).remote?.uuid
                if (updateFailedUUID == null) return@launch
                RemoteDAO.saveUpdateFailed(updateFailedUUID)
            }
            JalnerelLog.d("FirmwareUpdatesActivity", "wrote that update failed")
        }
        // The list is refreshed even when nothing was saved.
        activity.updateAdapter.notifyDataSetChanged()
    }
}
