/*
 * Converts a characteristic to and from a two-byte big-endian unsigned value. Reads need exactly
 * two bytes and store the result as a long; writes pick their source value by the characteristic's
 * type.
 */
package me.jalnerel.jalnerel.homekitclient.networking.light_talk.formats;

import java.nio.ByteBuffer;

import me.jalnerel.jalnerel.homekitclient.networking.WriteController;
import me.jalnerel.jalnerel.homekitclient.networking.light_talk.Format;
import me.jalnerel.jalnerel.models.Characteristic;

public class UInt16Format extends Format {
    @Override
    public void updateCharacteristicValue(byte[] responseBody, Characteristic inCharacteristic)
            throws Format.UnknownFormatException {
        inCharacteristic.setValue((long) intValue(responseBody));
    }

    @Override
    public byte[] getQueuedWriteValue(WriteController.QueuedWrite inQueuedWrite) throws UnknownFormatException {
        if (inQueuedWrite.getCharacteristic() == null || inQueuedWrite.getCharacteristic().getType() == null) {
            throw new UnknownFormatException();
        }

        // Type 8 writes its long value, and every other type writes its float, truncated by the
        // cast: 300.7 becomes 300, sent as 0x01 0x2C. Values outside 16 bits wrap, so 70000 sends
        // 4464.
        if (inQueuedWrite.getCharacteristic().getType().equals("8")) {
            return ByteBuffer.allocate(Short.BYTES).putShort((short)inQueuedWrite.getLongValue()).array();
        } else {
            return ByteBuffer.allocate(Short.BYTES).putShort((short)inQueuedWrite.getFloatValue()).array();
        }
    }

    private int intValue(byte[] responseBody) throws UnknownFormatException {
        if (responseBody.length != 2) {
            throw new UnknownFormatException();
        }

        // Masking with 0xFF keeps each byte unsigned, so 0xFF 0xFF reads as 65535, not a negative
        // number.
        return ((responseBody[0] & 0xFF) << Byte.SIZE) | (responseBody[1] & 0xFF);
    }
}
