/*
 * Request body for the firmware update check. Gson serializes it with the keys model, firmware,
 * hardware and serial in place of the field names. The four values are fixed at construction with
 * no setters, and toString prints all of them.
 */
package me.jalnerel.jalnerel.homekitclient.networking.bluetooth;

import com.google.gson.annotations.SerializedName;

public class FirmwareUpdateRequestBody {
    @SerializedName("model")
    private String modelNumber;

    @SerializedName("firmware")
    private String firmwareVersion;

    @SerializedName("hardware")
    private String hardwareVersion;

    @SerializedName("serial")
    private String serialNumber;

    public FirmwareUpdateRequestBody(String modelNumber, String firmwareVersion,
                                     String hardwareVersion, String serialNumber) {
        this.modelNumber = modelNumber;
        this.firmwareVersion = firmwareVersion;
        this.hardwareVersion = hardwareVersion;
        this.serialNumber = serialNumber;
    }

    @Override
    public String toString() {
        return "FirmwareUpdateRequestBody{" +
                "modelNumber='" + modelNumber + '\'' +
                ", firmwareVersion='" + firmwareVersion + '\'' +
                ", hardwareVersion='" + hardwareVersion + '\'' +
                ", serialNumber='" + serialNumber + '\'' +
                '}';
    }
}
