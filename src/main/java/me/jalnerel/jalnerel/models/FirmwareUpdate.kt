/*
 * Holds a firmware update record that Gson fills from snake_case JSON keys; each field defaults to
 * null, so a missing key leaves it null.
 */
package me.jalnerel.jalnerel.models

import com.google.gson.annotations.SerializedName

class FirmwareUpdate {
    @SerializedName("current_firmware_ver")
    var currentFirmwareVersion: String? = null

    @SerializedName("stack_file")
    val stackFileUrl: String? = null

    @SerializedName("app_file")
    val appFileUrl: String? = null

    @SerializedName("new_firmware_ver")
    var updatedFirmwareVersion: String? = null

    @SerializedName("update_status")
    var updateStatus: String? = null
}
