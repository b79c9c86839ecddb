/*
 * Maps pairing error codes 0x01 to 0x07 to constants and back; fromValue indexes the constants by
 * code minus one.
 */
package me.jalnerel.jalnerel.homekitclient.tlv;

import me.jalnerel.jalnerel.homekitclient.crypto.Helpers;

public enum TlvErrorCodes {
    UNKNOWN_ERR("UnknownErr", (byte) 0x01),
    AUTHENTICATION("Authentication", (byte) 0x02),
    BACKOFF("Backoff", (byte) 0x03),
    MAX_PEERS("MaxPeers", (byte) 0x04),
    MAX_TRIES("MaxTries", (byte) 0x05),
    UNAVAILABLE("Unavailable", (byte) 0x06),
    BUSY("Busy", (byte) 0x07);

    private final String name;
    private final byte value;

    TlvErrorCodes(String s, byte value) {
        name = s;
        this.value = value;
    }

    /**
     * The value is the declared code, one more than the position in declaration order, so reordering the constants changes the
     * mapping. Negative or out-of-range input throws IllegalArgumentException.
     */
    public static TlvErrorCodes fromValue(int value) throws IllegalArgumentException {
        try {
            return values()[value - 1];
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new IllegalArgumentException("Unknown enum value :" + value);
        }
    }

    /**
     * The byte is signed, so codes of 0x80 and above arrive negative and, like 0, land outside the
     * array and throw IllegalArgumentException.
     */
    public static TlvErrorCodes fromValue(byte value) throws IllegalArgumentException {
        try {
            return values()[value - 1];
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new IllegalArgumentException("Unknown enum value :" + value);
        }
    }

    /**
     * Decodes the hex string and looks up only its first byte; an empty decoded array also throws
     * IllegalArgumentException.
     */
    public static TlvErrorCodes fromValue(String value) throws IllegalArgumentException {
        try {
            byte hexValue[] = Helpers.hexStringToByteArray(value);
            return fromValue(hexValue[0]);
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new IllegalArgumentException("Unknown enum value :" + value);
        }
    }

    public byte getValue() {
        return value;
    }

    /**
     * Returns the raw byte at the index with no range check, so a bad index throws
     * ArrayIndexOutOfBoundsException.
     */
    public static byte parseTlvErrorTypeByte(byte[] tlvErrorByte, int tlvByteIndex) {
        return tlvErrorByte[tlvByteIndex];
    }
}
