/*
 * Holds one type-length-value item and converts between item lists and byte streams.
 * byteArrayToTlvArray parses a stream and joins consecutive same-type fragments into one item.
 * tlvArrayToByteArray and tlvArrayToByteArrayWithIntType do the reverse: they split values longer
 * than 255 bytes into fragments and write the type as the enum ordinal or as the raw int type. An
 * item carries a TlvType or an int type depending on its constructor, and each writer reads only
 * one of the two. formattedByteArray writes a single header instead, using a two-byte code and a
 * two-byte length for string-coded types.
 */
package me.jalnerel.jalnerel.homekitclient.tlv;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import me.jalnerel.jalnerel.homekitclient.crypto.Helpers;

public class Tlv {
    private static final String TAG = "Tlv class";

    /**
     * Largest value one length byte can describe; longer values are written as several fragments.
     */
    private static final int TLV_VALUE_MAX = 255;

    private TlvType type;
    private int length;
    private byte[] value;

    /**
     * Set only by the int-typed constructors, which leave type null; the TlvType constructors
     * leave this at 0.
     */
    private int intType;

    public Tlv(TlvType type, int length, byte[] value) {
        this.type = type;
        this.length = length;
        this.value = value;
    }

    public Tlv(int type, int length, byte[] value) {
        this.intType = type;
        this.length = length;
        this.value = value;
    }

    public Tlv(TlvType type, byte[] value) {
        this.type = type;
        this.length = value.length;
        this.value = value;
    }

    public Tlv(int type, byte[] value) {
        this.intType = type;
        this.length = value.length;
        this.value = value;
    }

    public Tlv(int type, String value) {
        this(type, value.getBytes(StandardCharsets.UTF_8));
    }

    public Tlv(TlvType type, String value) {
        this(type, value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Strips the sign byte that BigInteger adds when the top bit is set, so 255 gives {0xFF}
     * instead of {0x00,0xFF}; zero gives an empty value of length 0.
     */
    public Tlv(TlvType type, BigInteger value) {
        byte[] bigIntegerValue = value.toByteArray();
        if (bigIntegerValue[0] == 0) {
            byte[] temp = new byte[bigIntegerValue.length - 1];
            System.arraycopy(bigIntegerValue, 1, temp, 0, temp.length);
            bigIntegerValue = temp;
        }
        this.type = type;
        this.length = bigIntegerValue.length;
        this.value = bigIntegerValue;
    }

    /**
     * Returns an empty list for empty input. Throws IllegalArgumentException on a truncated header
     * or an overlong length. The type byte is mapped through TlvType.fromValue, which looks up the
     * declared byte code.
     */
    public static ArrayList<Tlv> byteArrayToTlvArray(byte[] inputByteArray) {
        ArrayList<Tlv> decodedMsg = new ArrayList<>();
        ByteArrayOutputStream tempOutputByteStream = new ByteArrayOutputStream();
        for(int index = 0; index < inputByteArray.length; ) {
            int messageLength = 0;
            // The type byte is sign-extended, so 0xFF becomes -1; the loop condition also compares
            // sign-extended bytes, so fragments still match.
            int tlvType = inputByteArray[index];

            // Consecutive items of the same type are fragments of one value
            do {
                if(index + 1 >= inputByteArray.length) {
                    throw new IllegalArgumentException("Truncated TLV header at index " + index);
                }
                int valueLength = inputByteArray[index + 1] & 0xFF;
                // Rejects a length that runs past the end; a value ending exactly at the last byte
                // passes.
                if(valueLength > inputByteArray.length - index - 2) {
                    throw new IllegalArgumentException("TLV value length " + valueLength + " at index " + index + " exceeds input length " + inputByteArray.length);
                }
                try {
                    tempOutputByteStream.write(Arrays.copyOfRange(inputByteArray, index + 2, index + 2 + valueLength));
                } catch(IOException e) {
                    Log.e(TAG, "byte array to tlv error: ", e);
                }
                messageLength += valueLength;
                index += 2 + valueLength;
            } while(index < inputByteArray.length && inputByteArray[index] == tlvType);

            // Example: 01 02 41 42 01 01 43 gives one item of type 0x01 with length 3 and value 41
            // 42 43.
            decodedMsg.add(new Tlv(TlvType.fromValue((byte)tlvType), messageLength, tempOutputByteStream.toByteArray()));

            // Reset so the next item starts from an empty buffer.
            tempOutputByteStream.reset();
        }

        return decodedMsg;
    }

    /**
     * Writes each item as a type byte, a length byte and the value. A 300-byte value becomes a
     * 255-byte fragment followed by a 45-byte one, both with the same type byte. An item of length
     * 0 produces no bytes at all.
     */
    public static byte[] tlvArrayToByteArray(ArrayList<Tlv> inputTlvArray) {
        ByteArrayOutputStream outputByteStream = new ByteArrayOutputStream();
        try {
            for(Tlv tlv : inputTlvArray) {
                int chunkSize, offset = 0;
                chunkSize = TLV_VALUE_MAX;
                while(offset < tlv.length) {
                    if(tlv.length - offset < chunkSize) {
                        chunkSize = tlv.length - offset;
                    }
                    outputByteStream.write((byte) tlv.type.ordinal());
                    outputByteStream.write((byte) chunkSize);
                    outputByteStream.write(Arrays.copyOfRange(tlv.value, offset, offset + chunkSize));
                    // Stepping by 255 matches every chunk but the last, shorter one, after which
                    // the loop ends.
                    offset += TLV_VALUE_MAX;
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "tlv to byte array error: ", e);
        }

        return outputByteStream.toByteArray();
    }

    /**
     * Fragments values the same way, but the type byte is intType cut to its low eight bits, so
     * items built from a TlvType are written with type 0.
     */
    public static byte[] tlvArrayToByteArrayWithIntType(java.util.List<Tlv> inputTlvArray) {
        ByteArrayOutputStream outputByteStream = new ByteArrayOutputStream();
        try {
            for(Tlv tlv : inputTlvArray) {
                int chunkSize, offset = 0;
                chunkSize = TLV_VALUE_MAX;
                while(offset < tlv.length) {
                    if(tlv.length - offset < chunkSize) {
                        chunkSize = tlv.length - offset;
                    }
                    outputByteStream.write((byte) tlv.intType);
                    outputByteStream.write((byte) chunkSize);
                    outputByteStream.write(Arrays.copyOfRange(tlv.value, offset, offset + chunkSize));
                    offset += TLV_VALUE_MAX;
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "tlv to byte array error: ", e);
        }

        return outputByteStream.toByteArray();
    }

    public int getLittleEndianValue() {
        if( value.length == 2 ) {
            return ((value[1] & 0xff) << 8) | (value[0] & 0xff);
        } else {
            return 14;
        }
    }

    /**
     * Reads value as an unsigned big-endian number, so {0xFF} gives 255; this undoes the sign-byte
     * stripping in the BigInteger constructor.
     */
    public BigInteger getBigIntegerValue() {
        return new BigInteger(1, value);
    }

    public String getStringValue() {
        return new String(value, StandardCharsets.UTF_8);
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public byte[] getValue() {
        return value;
    }

    public void setValue(byte[] value) {
        this.value = value;
    }

    public TlvType getType() {
        return type;
    }

    public void setType(TlvType type) {
        this.type = type;
    }

    /**
     * Returns the first item whose enum type matches, or null; int-typed items have a null type
     * and never match a non-null search.
     */
    public static Tlv findTlvInArrayByType(TlvType searchThisTlvType, ArrayList<Tlv> inThisTlvArrayList) {
        for (Tlv currTlv: inThisTlvArrayList) {
            if (currTlv.getType() == searchThisTlvType) {
                return currTlv;
            }
        }

        return null;
    }

    /**
     * For string-coded types the bytes are the hex pairs of formattedString, so DISPLAY_SCENE with
     * value 0A 0B gives 07 01 00 02 0A 0B. Byte-coded types get one type byte, one byte holding
     * the low eight bits of length, then the value.
     */
    public byte[] formattedByteArray() throws IOException {
        if ( type.getStringValue() != null ) {
            // String-typed TLV: convert the formatted hex string to bytes
            String formattedString = formattedString();
            byte[] retval = new byte[formattedString.length() / 2];
            for (int i = 0; i < retval.length; i++) {
                retval[i] = (byte) Integer.parseInt(formattedString.substring(i * 2, i * 2 + 2), 16);
            }
            return retval;
        } else {
            ByteArrayOutputStream outputByteStream = new ByteArrayOutputStream();
            outputByteStream.write(type.getValue());
            outputByteStream.write((byte) (length & 0xff));
            outputByteStream.write(value);
            return outputByteStream.toByteArray();
        }
    }

    /**
     * Joins the four-character string code, the length as four uppercase hex digits, and each
     * value byte as two hex digits.
     */
    public String formattedString() {
        StringBuilder valueString = new StringBuilder(value.length);
        for (final byte b : value) {
            valueString.append(String.format("%02X", b & 0xff));
        }

        return type.getStringValue() + String.format("%04X", length) + valueString.toString();
    }

    @Override
    public String toString() {
        return "{" + type.name() + " : " + value + ", " + length + "}";
    }
}
