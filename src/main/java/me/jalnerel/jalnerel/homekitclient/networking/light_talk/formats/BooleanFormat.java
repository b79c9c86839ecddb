/*
 * Converts a boolean characteristic between a single wire byte and its stored value: reads need
 * exactly one byte, and writes always produce one.
 */
package me.jalnerel.jalnerel.homekitclient.networking.light_talk.formats;

import java.nio.ByteBuffer;

import me.jalnerel.jalnerel.homekitclient.networking.WriteController;
import me.jalnerel.jalnerel.homekitclient.networking.light_talk.Format;
import me.jalnerel.jalnerel.models.Characteristic;

public class BooleanFormat extends Format {
    @Override
    public void updateCharacteristicValue(byte[] responseBody, Characteristic inCharacteristic)
            throws UnknownFormatException {
        inCharacteristic.setValue((booleanValue(responseBody)));
    }

    @Override
    public byte[] getQueuedWriteValue(WriteController.QueuedWrite inQueuedWrite) {
        // True is sent as 1 and false as 0.
        byte boolValue = (byte)(inQueuedWrite.getBoolValue() ? 1 : 0);
        return ByteBuffer.allocate(1).put(boolValue).array();
    }

    private boolean booleanValue(byte[] responseBody) throws UnknownFormatException {
        if (responseBody.length != 1) {
            throw new UnknownFormatException();
        }

        // Bytes are signed, so only 0x01 to 0x7F read as true, while 0x00 and 0x80 to 0xFF read as
        // false.
        return responseBody[0] > 0;
    }
}
