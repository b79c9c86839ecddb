/*
 * Records a failed update through RemoteDAO for the update's remote uuid, and does nothing when
 * the remote or its uuid is null.
 */
package me.jalnerel.jalnerel.firmwareupdate.activities

import me.jalnerel.jalnerel.models.PendingFirmwareUpdate
import me.jalnerel.jalnerel.models.dao.RemoteDAO

internal suspend fun saveTimedOutUpdateFailure(pendingFirmwareUpdate: PendingFirmwareUpdate) {
    pendingFirmwareUpdate.remote?.uuid?.let { RemoteDAO.saveUpdateFailed(it) }
}
