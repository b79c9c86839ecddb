/*
 * Callback that a firmware update list uses to hand back the pending update whose button was
 * tapped.
 */
package me.jalnerel.jalnerel.firmwareupdate.utils

import me.jalnerel.jalnerel.models.PendingFirmwareUpdate

interface FirmwareUpdateListAdapterDelegate {
    fun firmwareUpdateButtonPressed(inProgressFirmwareUpdate: PendingFirmwareUpdate)
}
