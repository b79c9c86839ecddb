package me.jalnerel.jalnerel.nanoleafclient.requestmodels

/**
 * The device that made the last home sync change.
 */
data class UpdateInformation(
        val deviceId: String?
)
