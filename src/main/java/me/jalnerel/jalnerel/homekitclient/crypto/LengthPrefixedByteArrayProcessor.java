package me.jalnerel.jalnerel.homekitclient.crypto;

/**
 * Frames of the encrypted session: a 2-byte little-endian plaintext length, the ciphertext of that
 * length and a 16-byte tag.
 */
public final class LengthPrefixedByteArrayProcessor {

    static final int LENGTH_PREFIX = 2;
    static final int TAG_LENGTH = 16;

    private LengthPrefixedByteArrayProcessor() {
    }

    /**
     * Whole frame length from its first two bytes: prefix + ciphertext + tag.
     */
    public static int getTargetLengthOfEncryptedPacket(byte[] packet) {
        int length = (packet[0] & 0xFF) | ((packet[1] & 0xFF) << 8);
        return LENGTH_PREFIX + length + TAG_LENGTH;
    }
}
