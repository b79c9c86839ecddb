package me.jalnerel.jalnerel.homekitclient.crypto;

import org.bouncycastle.math.ec.rfc8032.Ed25519;

/**
 * Ed25519 signatures; the private key is the 32-byte secret seed.
 */
public class EdsaSigner {

    private final byte[] privateKey;

    public EdsaSigner(byte[] privateKey) {
        this.privateKey = privateKey;
    }

    public byte[] sign(byte[] material) {
        byte[] signature = new byte[Ed25519.SIGNATURE_SIZE];
        Ed25519.sign(privateKey, 0, material, 0, material.length, signature, 0);
        return signature;
    }

    public static byte[] publicKeyFor(byte[] privateKey) {
        byte[] publicKey = new byte[Ed25519.PUBLIC_KEY_SIZE];
        Ed25519.generatePublicKey(privateKey, 0, publicKey, 0);
        return publicKey;
    }

    public static boolean verify(byte[] publicKey, byte[] material, byte[] signature) {
        if (publicKey == null || publicKey.length != Ed25519.PUBLIC_KEY_SIZE
                || signature == null || signature.length != Ed25519.SIGNATURE_SIZE) {
            return false;
        }
        return Ed25519.verify(signature, 0, publicKey, 0, material, 0, material.length);
    }
}
