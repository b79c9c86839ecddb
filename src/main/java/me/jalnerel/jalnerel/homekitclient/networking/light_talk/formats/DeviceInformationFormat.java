/*
 * Decodes a fixed-layout record of at least 37 bytes into one of three string characteristics,
 * chosen by the characteristic's type. Type 53 takes the hardware version from bytes 0 to 9, type
 * 52 the firmware version from bytes 10 to 17, and type 30 the serial number from bytes 18 to 28.
 * Each text is read as US-ASCII and stored only if it passes the ASCII check. Otherwise the old
 * value is kept, and the bad read is logged and reported as a BAD_DI_READ event. Other types are
 * ignored, and writes are rejected.
 */
package me.jalnerel.jalnerel.homekitclient.networking.light_talk.formats;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;

import me.jalnerel.jalnerel.Helpers;
import me.jalnerel.jalnerel.JalnerelApplication;
import me.jalnerel.jalnerel.JalnerelLog;
import me.jalnerel.jalnerel.homekitclient.networking.WriteController;
import me.jalnerel.jalnerel.homekitclient.networking.light_talk.Format;
import me.jalnerel.jalnerel.models.Characteristic;

public class DeviceInformationFormat extends Format {
    private static final String TAG = "DeviceInformationFormat";

    /**
     * Byte offsets and lengths within the response body; ValueLength is the smallest body
     * accepted.
     */
    private static int FirmwareVersionOffset = 10;
    private static int FirmwareVersionLength = 8;
    private static int HardwareVersionOffset = 0;
    private static int HardwareVersionLength = 10;
    private static int SerialNumberOffset = 18;
    private static int SerialNumberLength = 11;
    private static int ValueLength = 37;

    @Override
    public void updateCharacteristicValue(byte[] responseBody, Characteristic inCharacteristic)
            throws UnknownFormatException {
        // Short bodies and null types are rejected before any offset is used, so the fixed ranges
        // below stay inside the array.
        if (inCharacteristic.getType() == null || responseBody.length < ValueLength) {
            throw new UnknownFormatException();
        }

        if (inCharacteristic.getType().equals("52")) {
            // The end passed is inclusive, so 10 + 8 - 1 = 17 covers the eight firmware bytes.
            String value = new String(trimNullBytes(responseBody, FirmwareVersionOffset, FirmwareVersionOffset + FirmwareVersionLength - 1), StandardCharsets.US_ASCII);
            if (Helpers.INSTANCE.allCharsASCII(value)) {
                JalnerelLog.d(TAG, "Firmware version is " + value);
                inCharacteristic.setStringValue(value);
            } else {
                JalnerelLog.d(TAG, "Unreadable firmware version is " + value);
                JalnerelLog.d(TAG, "Leaving previous firmware version " + inCharacteristic.getStringValue());
                JalnerelApplication.mLoggingInstance.sendFirebaseEvent("BAD_DI_READ", "fw: " + value);
            }
        } else if (inCharacteristic.getType().equals("30")) {
            // Unlike the version fields, the serial is not trimmed of null bytes; copyOfRange's
            // end is exclusive, so 18 to 29 takes eleven bytes.
            String serialNumber = new String(Arrays.copyOfRange(responseBody, SerialNumberOffset, SerialNumberOffset + SerialNumberLength), StandardCharsets.US_ASCII);
            if (Helpers.INSTANCE.allCharsASCII(serialNumber)) {
                JalnerelLog.d(TAG, "Serial number is " + serialNumber);
                // The accessory's update time changes only when a readable serial differs from the
                // stored one, or when none was stored.
                if (inCharacteristic.getStringValue() == null ||
                        !inCharacteristic.getStringValue().equals(serialNumber)) {
                    inCharacteristic.getAccessory().setUpdatedAt(new Date());
                }
                inCharacteristic.setStringValue(serialNumber);
            } else {
                JalnerelLog.d(TAG, "Unreadable serial number is " + serialNumber);
                JalnerelLog.d(TAG, "Leaving previous serial number " + inCharacteristic.getStringValue());
                JalnerelApplication.mLoggingInstance.sendFirebaseEvent("BAD_DI_READ", "serial: " + serialNumber);
            }
        } else if (inCharacteristic.getType().equals("53")) {
            byte[] value = trimNullBytes(responseBody, HardwareVersionOffset, HardwareVersionOffset + HardwareVersionLength - 1);
            String hardwareRevision = new String(value, StandardCharsets.US_ASCII);

            // Essentials accessories reporting hardware revision 0.3.6 are shown as 1.0.4
            if (hardwareRevision.equals("0.3.6") && inCharacteristic.getAccessory().isEssentials()) {
                hardwareRevision = "1.0.4";
            }

            if (Helpers.INSTANCE.allCharsASCII(hardwareRevision)) {
                JalnerelLog.d(TAG, "Hardware version is " + hardwareRevision);
                inCharacteristic.setStringValue(hardwareRevision);
            } else {
                JalnerelLog.d(TAG, "Unreadable hardware version is " + hardwareRevision);
                JalnerelLog.d(TAG, "Leaving previous hardware version " + inCharacteristic.getStringValue());
                JalnerelApplication.mLoggingInstance.sendFirebaseEvent("BAD_DI_READ", "hw: " + hardwareRevision);
            }
        }
    }

    @Override
    public byte[] getQueuedWriteValue(WriteController.QueuedWrite inQueuedWrite) throws UnknownFormatException {
        // Every write attempt for this format throws.
        throw new UnknownFormatException();
    }

    // start and end inclusive
    private byte[] trimNullBytes(byte[] responseBody, int start, int end) {
        while (start <= end && responseBody[start] == 0) {
            start++;
        }
        if (start > end) {
            start = end;
        }
        while (end >= start && responseBody[end] == 0) {
            end--;
        }
        if (end < start) {
            end = start;
        }

        return Arrays.copyOfRange(responseBody, start, end+1);
    }
}
