/*
 * Converts a characteristic between a big-endian byte sequence and a long: reads accept a body of
 * any length, and writes always send eight bytes.
 */
package me.jalnerel.jalnerel.homekitclient.networking.light_talk.formats;

import java.nio.ByteBuffer;

import me.jalnerel.jalnerel.homekitclient.networking.WriteController;
import me.jalnerel.jalnerel.homekitclient.networking.light_talk.Format;
import me.jalnerel.jalnerel.models.Characteristic;

public class Long64Format extends Format {
    @Override
    public void updateCharacteristicValue(byte[] responseBody, Characteristic inCharacteristic)
            throws Format.UnknownFormatException {
        inCharacteristic.setLongValue(longValue(responseBody));
    }

    @Override
    public byte[] getQueuedWriteValue(WriteController.QueuedWrite inQueuedWrite) throws UnknownFormatException {
        // Only the presence of the characteristic and its type is checked; the type's value does
        // not change the encoding.
        if (inQueuedWrite.getCharacteristic() == null || inQueuedWrite.getCharacteristic().getType() == null) {
            throw new UnknownFormatException();
        }

        return ByteBuffer.allocate(Long.BYTES).putLong(inQueuedWrite.getLongValue()).array();
    }

    private long longValue(byte[] responseBody) {
        long ret = 0;
        for (int i = 0; i < responseBody.length; i++)
        {
            // Each byte shifts the total left by eight, so 0x01 0x02 gives 258 and an empty body
            // gives 0; past eight bytes, the earliest bytes shift out.
            ret = (ret << Byte.SIZE) + (responseBody[i] & 0xFF);
        }
        return ret;
    }
}
