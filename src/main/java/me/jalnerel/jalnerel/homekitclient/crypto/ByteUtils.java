/*
 * Concatenates byte arrays into a new array, in argument order; with no pieces the result is
 * empty.
 */
package me.jalnerel.jalnerel.homekitclient.crypto;

import java.io.ByteArrayOutputStream;

public final class ByteUtils {

    private ByteUtils() {
    }

    /**
     * Concatenates the pieces in the order given.
     */
    public static byte[] joinBytes(byte[]... pieces) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] piece : pieces) {
            // A null piece throws NullPointerException.
            out.write(piece, 0, piece.length);
        }
        return out.toByteArray();
    }
}
