package me.jalnerel.jalnerel.homekitclient.networking;

import java.util.List;

import me.jalnerel.jalnerel.models.Characteristic;

/**
 * A CharacteristicRequest is responsible for making requests to accessories to read/write characteristics
 */
public abstract class CharacteristicRequest {

    private static final String Tag = "CharacteristicRequest";

    /**
     * Writes a list of WriteController.QueuedWrite objects to an accessory
     * @param queuedWrites The writes that should be made against an accessory
     * @param characteristicRequestCallback Calls these characteristics return
     */
    public abstract void writeCharacteristics(final List<WriteController.QueuedWrite> queuedWrites, CharacteristicRequestCallback characteristicRequestCallback);

    /**
     * Reads a list of Characteristic objects with an accessory
     * @param queuedReads The reads that should be made to an accessory
     * @param characteristicRequestCallback Calls these characteristics return
     */
    public abstract void readCharacteristics(final List<WriteController.QueuedRead> queuedReads, CharacteristicRequestCallback characteristicRequestCallback);


    /**
     * Registers a list of Characteristic objects to change events for an accessory
     * @param characteristicsForRegequest
     * @param characteristicRequestCallback
     */
    public abstract void registerForCharacteristicUpdates(final List<Characteristic> characteristicsForRegequest, CharacteristicRequestCallback characteristicRequestCallback);

    public static class FailedEncryptionException extends UnsupportedOperationException {
        public FailedEncryptionException(String detailMessage) {
            super(detailMessage);
        }
    }

}
