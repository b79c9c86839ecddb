/*
 * Decodes a fixed-length 38-character setup code. Characters 7 to 15 are read as base 36, and the
 * low 27 bits of that value become an eight-digit pairing code. The remaining characters, also
 * read as base 36, give 14 bytes. The first eight are reversed and Base64-encoded as the
 * identifier, and the next four are a product number that selects the accessory type. Matching
 * against a scan compares the identifier strings directly.
 */
package me.jalnerel.jalnerel.homekitclient.networking.pairing_payload;

import android.util.Base64;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Locale;

import me.jalnerel.jalnerel.JalnerelLog;
import me.jalnerel.jalnerel.homekitclient.crypto.Helpers;
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryScanResult;
import me.jalnerel.jalnerel.models.Accessory.TYPE;

public class Version2Payload extends PairingPayload {

    private static final String Tag = "Version2Payload";

    private String pairingCode;
    private String identifier;
    private TYPE accessoryType;

    /**
     * 7 prefix + 9 header + 22 payload characters = 38.
     */
    private final static int UriLength = 38;

    private final static int UriPrefixLength = 7;
    /**
     * Keeps 27 bits, up to 134217727. "%08d" only pads, so values of 100000000 and above print
     * nine digits.
     */
    private final static int PairingCodeBitMask = 0x7FFFFFF;

    private final static int UriHeaderLength = 9;
    private final static int UriPayloadByteLength = 14;
    private final static int IdentifierByteOffset = 0;
    private final static int IdentifierByteLength = 8;
    private final static int ProductNumberByteOffset = 8;
    private final static int ProductNumberByteLength = 4;
    private static String A19ProductNumberHex = "83c3404c";
    private static String LightStripProductNumberHex = "91d7e77c";

    public static Version2Payload BuildFromUri(String uri) {
        if (uri == null || uri.length() != Version2Payload.UriLength) {
            return null;
        }

        // The literals 7 and 16 equal UriPrefixLength and UriPrefixLength + UriHeaderLength.
        BigInteger headerValue = new BigInteger(uri.substring(7, 16), 36);
        byte[] headerBytes = headerValue.toByteArray();

        // intValue keeps the low 32 bits before the mask is applied.
        int pairingCodeBitMask = new BigInteger(headerBytes).intValue() & Version2Payload.PairingCodeBitMask;
        String pairingCode = String.format(Locale.US, "%08d", pairingCodeBitMask);

        BigInteger payloadValue = new BigInteger(uri.substring(UriPrefixLength + UriHeaderLength), 36);
        byte[] payloadBytes = payloadValue.toByteArray();
        // toByteArray adds a leading zero byte when the top bit is set. It is removed here, and
        // the array is then left-padded to 14 bytes so the offsets below line up.
        if (payloadBytes[0] == 0) {
            payloadBytes = Arrays.copyOfRange(payloadBytes, 1, payloadBytes.length);
        }
        payloadBytes = AddLeadingZeros(payloadBytes, UriPayloadByteLength);

        byte[] identifierBytes = Arrays.copyOfRange(
                payloadBytes,
                IdentifierByteOffset,
                IdentifierByteOffset + IdentifierByteLength
        );
        identifierBytes = ReverseBytes(identifierBytes);
        // matchesAccessoryScanResult compares this exact string, so the Base64 flags used here
        // affect matching.
        String identifier = Base64.encodeToString(identifierBytes, Base64.DEFAULT);

        byte[] productNumberBytes = Arrays.copyOfRange(
                payloadBytes,
                ProductNumberByteOffset,
                ProductNumberByteOffset + ProductNumberByteLength
        );
        JalnerelLog.d(Tag,"Building Version2Payload pairing code: " +
                pairingCode + " identifier: " +
                Helpers.bytesToHexString(identifierBytes) + " productNumber: " +
                Helpers.bytesToHexString(productNumberBytes));
        return new Version2Payload(
                identifier,
                pairingCode,
                GetAccessoryTypeFromProductNumberBytes(productNumberBytes)
        );
    }

    Version2Payload(String identifier, String pairingCode, TYPE accessoryType) {
        this.identifier = identifier;
        this.pairingCode = pairingCode;
        this.accessoryType = accessoryType;
    }

    public TYPE accessoryType() {
        return this.accessoryType;
    }

    public String pairingCode() {
        return this.pairingCode;
    }

    public String setupId() {
        return this.identifier;
    }

    /**
     * Overrides the hash check with exact string equality; a null on either side never matches.
     */
    public boolean matchesAccessoryScanResult(AccessoryScanResult accessoryScanResult) {

        if( accessoryScanResult.identifier() != null && identifier != null && identifier.equals(accessoryScanResult.identifier()) ){
            return true;
        }else{
            return false;
        }
    }

    /**
     * This format carries no unique id.
     */
    public String uniqueId(){
        return "";
    }

    private static TYPE GetAccessoryTypeFromProductNumberBytes(byte[] bytes) {
        // Lower-casing makes the comparison with the lower-case constants independent of the hex
        // helper's case.
        String productNumberHex = Helpers.bytesToHexString(bytes).toLowerCase();
        if (productNumberHex.equals(A19ProductNumberHex)) {
            return TYPE.A19;
        } else if(productNumberHex.equals(LightStripProductNumberHex)) {
            return TYPE.LIGHT_STRIPS;
        } else {
            return TYPE.INCOMPATIBLE_DEVICE;
        }

    }

    /**
     * Left-pads with zeros, for example 12 bytes become 14 with two zeros in front. Arrays that
     * are already long enough are returned unchanged.
     */
    private static byte[] AddLeadingZeros(byte[] bytes, int length) {
        if (bytes.length < length) {
            byte[] newArr = new byte[length];
            byte[] zeroes = new byte[length - bytes.length];
            Arrays.fill(zeroes, (byte) 0);
            System.arraycopy(zeroes, 0, newArr, 0, length - bytes.length);
            System.arraycopy(bytes, 0, newArr, length - bytes.length, bytes.length);
            bytes = newArr;
        }
        return bytes;
    }

    /**
     * Reverses in place and returns the same array: {1,2,3} becomes {3,2,1}.
     */
    private static byte[] ReverseBytes(byte[] bytes) {
        int i = bytes.length - 1;
        int j = 0;

        while (i > j)
        {
            byte tmp = bytes[i];
            bytes[i] = bytes[j];
            bytes[j] = tmp;
            i--;
            j++;
        }
        return bytes;
    }
}
