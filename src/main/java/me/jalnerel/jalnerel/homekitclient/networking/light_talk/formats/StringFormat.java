/*
 * Maps a string characteristic to and from US-ASCII bytes with no length limit or trimming. Bytes
 * above 0x7F decode to the replacement character, and characters outside ASCII encode as '?'.
 */
package me.jalnerel.jalnerel.homekitclient.networking.light_talk.formats;

import java.nio.charset.StandardCharsets;

import me.jalnerel.jalnerel.homekitclient.networking.WriteController;
import me.jalnerel.jalnerel.homekitclient.networking.light_talk.Format;
import me.jalnerel.jalnerel.models.Characteristic;

public class StringFormat extends Format {
    @Override
    public void updateCharacteristicValue(byte[] responseBody, Characteristic inCharacteristic) throws UnknownFormatException {
        inCharacteristic.setStringValue(stringValue(responseBody));
    }

    @Override
    public byte[] getQueuedWriteValue(WriteController.QueuedWrite inQueuedWrite) throws UnknownFormatException {
        // The queued write's string value must be non-null, since it is encoded directly.
        return inQueuedWrite.getStringValue().getBytes(StandardCharsets.US_ASCII);
    }

    private String stringValue(byte[] responseBody) {
        return new String(responseBody, StandardCharsets.US_ASCII);
    }
}
