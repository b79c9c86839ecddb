/*
 * Maps pairing method codes 0x00 to 0x05 to constants; fromValue indexes declaration order
 * directly, which works because each constant's code equals its position.
 */
package me.jalnerel.jalnerel.homekitclient.tlv;

import me.jalnerel.jalnerel.homekitclient.crypto.Helpers;

public enum TlvMethodType {
    RESERVED("Reserved", (byte) 0x00),
    PAIR_SETUP ("Pair Setup", (byte) 0x01),
    PAIR_VERIFY ("Pair Verify", (byte) 0x02),
    ADD_PAIRING ("Add Pairing", (byte) 0x03),
    REMOVE_PAIRING ("Remove Pairing", (byte) 0x04),
    LIST_PARING ("List Pairings", (byte) 0x05);

    private final String name;
    private final byte value;

    TlvMethodType(String s, byte value) {
        name = s;
        this.value = value;
    }

    /**
     * Example: fromValue(2) gives PAIR_VERIFY; values below 0 or above 5 throw
     * IllegalArgumentException.
     */
    public static TlvMethodType fromValue(int value) throws IllegalArgumentException {
        try {
            return values()[value];
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new IllegalArgumentException("Unknown enum value :" + value);
        }
    }

    /**
     * Bytes of 0x80 and above are negative here and throw.
     */
    public static TlvMethodType fromValue(byte value) throws IllegalArgumentException {
        try {
            return values()[value];
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new IllegalArgumentException("Unknown enum value :" + value);
        }
    }

    /**
     * Only the first decoded byte is looked up.
     */
    public static TlvMethodType fromValue(String value) throws IllegalArgumentException {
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
}
