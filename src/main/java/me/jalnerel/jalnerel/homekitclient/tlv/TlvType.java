/*
 * Lists the known TLV types, each keyed by either a one-byte code or a four-hex-digit string code,
 * together with a value format. The two key kinds are told apart by whether stringValue is null,
 * which both Tlv.formattedByteArray and fromValue(byte) test. fromValue looks a type up by
 * ordinal, by byte code, or by the first byte of a hex string.
 */
package me.jalnerel.jalnerel.homekitclient.tlv;

import android.text.TextUtils;

import me.jalnerel.jalnerel.homekitclient.crypto.Helpers;

public enum TlvType {
    METHOD("Method", (byte) 0x00, TlvValueFormat.INTEGER),
    IDENTIFIER("Identifier", (byte) 0x01, TlvValueFormat.UTF8),
    SALT("Salt", (byte) 0x02, TlvValueFormat.BYTES),
    PUBLIC_KEY("PublicKey", (byte) 0x03, TlvValueFormat.BYTES),
    PROOF("Proof", (byte) 0x04, TlvValueFormat.BYTES),
    ENCRYPTED_DATA("EncryptedData", (byte) 0x05, TlvValueFormat.BYTES),
    STATE("State", (byte) 0x06, TlvValueFormat.INTEGER),
    ERROR("Error", (byte) 0x07, TlvValueFormat.INTEGER),
    RETRY_DELAY("RetryDelay", (byte) 0x08, TlvValueFormat.INTEGER),
    CERTIFICATE("Certificate", (byte) 0x09, TlvValueFormat.BYTES),
    SIGNATURE("Signature", (byte) 0x0a, TlvValueFormat.BYTES),
    PERMISSIONS("Permissions", (byte) 0x0b, TlvValueFormat.INTEGER),
    FRAGMENT_DATA("FragmentData", (byte) 0x0c, TlvValueFormat.BYTES),
    FRAGMENT_LAST("FragmentLast", (byte) 0x0d, TlvValueFormat.BYTES),
    SEPARATOR("Separator", (byte) 0xff, TlvValueFormat.NULL),
    /* Jalnerel only TlvTypes */
    EFFECT_META_DATA("EffectMetaData", (byte) 0x01, TlvValueFormat.BYTES),
    PALETTE("Palette", (byte) 0x02, TlvValueFormat.BYTES),
    /**
     * Constants from here on carry a string code instead, so their byte value stays 0 and
     * stringValue is non-null.
     */
    GET_AUTH_TOKEN("GetAuthToken","0201", TlvValueFormat.BYTES),
    GET_ANSWER_FOR_PROVISION_CHALLENGE("GetProvisionChallengeAnswer","0203", TlvValueFormat.BYTES),
    /* Scene Service TlvTypes */
    DISPLAY_SCENE("DisplayScene", "0701", TlvValueFormat.BYTES),
    ADD_SCENE("AddScene", "0702", TlvValueFormat.BYTES),
    LIST_SCENE("ListScene", "0703", TlvValueFormat.NULL),
    GET_SCENE("GetScene", "0704", TlvValueFormat.BYTES),
    DELETE_SCENE("DeleteScene", "0705", TlvValueFormat.BYTES),
    ACTIVATE_SCENE("ActivateScene", "0706", TlvValueFormat.BYTES),
    CURRENT_EFFECT("CurrentEffect", "0707", TlvValueFormat.NULL),
    DISPLAY_TEMP("DisplayTemp", "0708", TlvValueFormat.BYTES),
    GOOGLE_PULSE_API("PulseApi", "0709", TlvValueFormat.BYTES),
    WRITE_RETAIN_OFF_STATE("SetRetainOffState", "0901", TlvValueFormat.BYTES),
    READ_RETAIN_OFF_STATE("GetRetainOffState", "0902", TlvValueFormat.NULL);

    private final String name;
    private final TlvValueFormat format;

    /**
     * Not final because each constructor sets only one of value and stringValue.
     */
    private byte value;
    private String stringValue;

    TlvType(String s, byte value, TlvValueFormat format) {
        name = s;
        this.value = value;
        this.format = format;
    }

    TlvType(String s, String value, TlvValueFormat format) {
        name = s;
        stringValue = value;
        this.format = format;
    }

    public String getStringValue() {
        return stringValue;
    }

    public byte getValue() {
        return value;
    }

    /**
     * Reads a digits-only string code of at least four characters as a decimal number and adds
     * 8000, so "0701" gives "8701" and "0901" gives "8901"; byte-coded types give the empty
     * string.
     */
    public String getResponseValue() {
        String resultValue =  "";
        if (stringValue != null && stringValue.length() >= 4 && TextUtils.isDigitsOnly(stringValue)) {
            Integer tVal = Integer.parseInt(stringValue) + 8000;
            resultValue = String.valueOf(tVal);
        }

        return resultValue;
    }

    /**
     * Indexes by declaration order. Ordinals 0–13 equal the declared bytes, and Tlv encoding
     * relies on that, so new constants must not be inserted before SEPARATOR.
     */
    public static TlvType fromValue(int value) throws IllegalArgumentException {
        // Example: fromValue(13) gives FRAGMENT_LAST and fromValue(14) gives SEPARATOR, whose code
        // is 0xff.
        try {
            return values()[value];
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new IllegalArgumentException("Unknown enum value :" + value);
        }
    }

    /**
     * Returns the first byte-coded constant with this code, so 0x01 and 0x02 give IDENTIFIER
     * and SALT. Unknown codes throw IllegalArgumentException.
     */
    public static TlvType fromValue(byte value) throws IllegalArgumentException {
        for (TlvType type : values()) {
            // Only byte-coded constants are compared, so a string-coded constant is never returned
            // here.
            if (type.stringValue == null && type.value == value) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown enum value :" + value);
    }

    /**
     * Only the first decoded byte is used, so "0701" looks up code 0x07.
     */
    public static TlvType fromValue(String value) throws IllegalArgumentException {
        // An empty decoded array also throws IllegalArgumentException.
        try {
            byte hexValue[] = Helpers.hexStringToByteArray(value);
            return fromValue(hexValue[0]);
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new IllegalArgumentException("Unknown enum value :" + value);
        }
    }
}
