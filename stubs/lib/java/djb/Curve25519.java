// Stand-in for djb.Curve25519 (the Java port of D. J. Bernstein's curve25519, not served by any
// registry): keygen and curve, computed with Bouncy Castle's RFC 7748 X25519.
package djb;

import org.bouncycastle.math.ec.rfc7748.X25519;

public class Curve25519 {

    /**
     * Key-pair generation: clamps the private key k in place and writes its public key to P. The
     * signing key s is not produced (callers pass null).
     */
    public static void keygen(byte[] P, byte[] s, byte[] k) {
        clamp(k);
        X25519.scalarMultBase(k, 0, P, 0);
    }

    /**
     * Z = k * P; with P null, Z = k * base point (the public key of k).
     */
    public static void curve(byte[] Z, byte[] k, byte[] P) {
        if (P == null) {
            X25519.scalarMultBase(k, 0, Z, 0);
        } else {
            X25519.scalarMult(k, 0, P, 0, Z, 0);
        }
    }

    private static void clamp(byte[] k) {
        k[31] &= 0x7F;
        k[31] |= 0x40;
        k[0] &= (byte) 0xF8;
    }
}
