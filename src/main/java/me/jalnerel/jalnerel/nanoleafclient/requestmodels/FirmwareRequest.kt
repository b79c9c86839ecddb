/*
 * Request body carrying a device's model, serial, firmware and hardware versions plus a recovery
 * flag; the secondary constructor copies them from a Remote.
 */
package me.jalnerel.jalnerel.nanoleafclient.requestmodels

import me.jalnerel.jalnerel.models.Remote

data class FirmwareRequest(
        val model: String?,
        val serial: String?,
        val firmware: String?,
        val hardware: String?,
        val recovery: Boolean?
) {
    constructor(remote: Remote, recovery: Boolean): this(
        remote.modelName, remote.serialNumber, remote.firmwareVersion, remote.hardwareVersion, recovery)
}
