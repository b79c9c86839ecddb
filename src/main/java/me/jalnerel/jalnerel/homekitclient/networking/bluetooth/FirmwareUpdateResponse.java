/*
 * Holds the firmware update server's reply as Gson reads it from snake_case keys such as
 * update_status and fw_location. Each field has a getter, and updateAvailable() is the one derived
 * value.
 */
package me.jalnerel.jalnerel.homekitclient.networking.bluetooth;

import com.google.gson.annotations.SerializedName;

public class FirmwareUpdateResponse {
    @SerializedName("update_status")
    private String updateStatus;

    @SerializedName("fw_location")
    private String firmwareFileUrl;

    @SerializedName("current_firmware_ver")
    private String currentFirmwareVersion;

    @SerializedName("new_firmware_ver")
    private String newFirmwareVersion;

    /**
     * Gson leaves this at 0 when the key is absent.
     */
    @SerializedName("update_interval")
    private int updateInterval;

    @SerializedName("device_type")
    private String accessoryType;

    public String getUpdateStatus() {
        return updateStatus;
    }

    public String getFirmwareFileUrl() {
        return firmwareFileUrl;
    }

    public String getCurrentFirmwareVersion() {
        return currentFirmwareVersion;
    }

    public String getNewFirmwareVersion() {
        return newFirmwareVersion;
    }

    public int getUpdateInterval() {
        return updateInterval;
    }

    public String getAccessoryType() {
        return accessoryType;
    }

    public boolean updateAvailable() {
        // Any status other than the exact, case-sensitive string "none" counts as an update, so
        // "None" does too. A missing status counts as no update.
        return updateStatus != null && !updateStatus.equals("none");
    }

    @Override
    public String toString() {
        return "FirmwareUpdateResponse{" +
                "updateStatus='" + updateStatus + '\'' +
                ", firmwareFileUrl='" + firmwareFileUrl + '\'' +
                ", currentFirmwareVersion='" + currentFirmwareVersion + '\'' +
                ", newFirmwareVersion='" + newFirmwareVersion + '\'' +
                ", updateInterval=" + updateInterval +
                ", accessoryType='" + accessoryType + '\'' +
                '}';
    }
}
