/*
 * Passes raw bytes through unchanged both ways: the response body is stored as the
 * characteristic's value as is, and a queued write sends its byte value with no length or content
 * check.
 */
package me.jalnerel.jalnerel.homekitclient.networking.light_talk.formats;

import me.jalnerel.jalnerel.homekitclient.networking.WriteController;
import me.jalnerel.jalnerel.homekitclient.networking.light_talk.Format;
import me.jalnerel.jalnerel.models.Characteristic;

public class ByteArrayFormat extends Format {
    @Override
    public void updateCharacteristicValue(byte[] responseBody, Characteristic characteristic)
            throws UnknownFormatException {
        characteristic.setValue(responseBody);
    }

    @Override
    public byte[] getQueuedWriteValue(WriteController.QueuedWrite inQueuedWrite) {
        return inQueuedWrite.getByteValue();
    }

}
