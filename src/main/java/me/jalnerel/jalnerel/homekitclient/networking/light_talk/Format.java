/*
 * Abstract codec for one endpoint's value: subclasses encode a queued write into command bytes and
 * decode response bytes into a characteristic, and may throw UnknownFormatException.
 */
package me.jalnerel.jalnerel.homekitclient.networking.light_talk;

import me.jalnerel.jalnerel.homekitclient.networking.WriteController;
import me.jalnerel.jalnerel.models.Characteristic;

public abstract class Format {
	public abstract byte[] getQueuedWriteValue(WriteController.QueuedWrite queuedWrite) throws UnknownFormatException;
	public abstract void updateCharacteristicValue(byte[] value, Characteristic characteristic)
			throws UnknownFormatException;

	public static class UnknownFormatException extends Exception {}
}
