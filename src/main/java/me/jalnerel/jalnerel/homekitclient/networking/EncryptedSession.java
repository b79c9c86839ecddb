/*
 * Sets up an encrypted byte stream with an accessory. generatePublicAndPrivateKey makes a random
 * Curve25519 key pair and returns its public half. initializeCiphers then combines the accessory's
 * public key with the private key into a shared secret and derives an AES-128 key and IV from it.
 * After that, encrypt and decrypt run AES in CTR mode, and reset drops all key material. The calls
 * must come in this order, because each step reads fields that the previous step set.
 */
package me.jalnerel.jalnerel.homekitclient.networking;

import djb.Curve25519;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptedSession {
    private static final String TAG = "EncryptedSession";

    private boolean established = false;

    private byte[] publicKey = null;
    private byte[] privateKey = null;
    private byte[] sharedSecretKey = null;

    private Cipher encryptCipher = null;
    private Cipher decryptCipher = null;

    public EncryptedSession() { }

    /**
     * Both cipher fields are null until initializeCiphers runs; with CTR and no padding, each call
     * returns as many bytes as it was given.
     */
    public byte[] encrypt(byte[] stuffNeedingEncryption) {
        byte[] stringBytes = stuffNeedingEncryption;
        // Both ciphers share key and IV, so the counters are kept in step
        decryptCipher.update(stringBytes);
        byte[] encryptedData = encryptCipher.update(stringBytes);

        return encryptedData;
    }

    public byte[] decrypt(byte[] stuffNeedingDecryption) {
        // Advancing encryptCipher by the same length means the next encrypt call continues from
        // the keystream position this decryption reached.
        encryptCipher.update(stuffNeedingDecryption);
        byte[] decryptedData = decryptCipher.update(stuffNeedingDecryption);

        return decryptedData;
    }

    /**
     * Once reset, encrypt and decrypt cannot be used until generatePublicAndPrivateKey and
     * initializeCiphers run again.
     */
    public void reset() {
        encryptCipher = null;
        decryptCipher = null;
        publicKey = null;
        privateKey = null;
        sharedSecretKey = null;
        established = false;
    }

    public byte[] generatePublicAndPrivateKey() {
        publicKey = new byte[32];
        privateKey = new byte[32];

        SecureRandom secureRandom = new SecureRandom();
        // Only the private key is random; Curve25519.curve derives the matching 32-byte public key
        // from it.
        secureRandom.nextBytes(privateKey);

        Curve25519.curve(publicKey, privateKey, null);
        return publicKey;
    }

    public void initializeCiphers(byte[] accessoryPublicKey)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, InvalidKeyException {
        // This needs privateKey from generatePublicAndPrivateKey. The shared secret is hashed with
        // two different labels to get a distinct key and IV: for the key, 18 label bytes plus 32
        // secret bytes make 50 bytes, and their 20-byte SHA-1 is cut to 16 bytes for AES-128.
        generateSharedSecretKey(accessoryPublicKey);
        final byte[] encryptKeyName = "AES-NL-OPENAPI-KEY".getBytes();
        final byte[] encryptIvName = "AES-NL-OPENAPI-IV".getBytes();

        // Generate Key and IV
        byte[] dataForKey = new byte[encryptKeyName.length + sharedSecretKey.length];
        byte[] dataForIv = new byte[encryptIvName.length + sharedSecretKey.length];

        System.arraycopy(encryptKeyName, 0, dataForKey, 0, encryptKeyName.length);
        System.arraycopy(sharedSecretKey, 0, dataForKey, encryptKeyName.length, sharedSecretKey.length);

        System.arraycopy(encryptIvName, 0, dataForIv, 0, encryptIvName.length);
        System.arraycopy(sharedSecretKey, 0, dataForIv, encryptIvName.length, sharedSecretKey.length);

        byte[] encryptKey = generateSHA1Hash(dataForKey, 16);
        byte[] encryptIv = generateSHA1Hash(dataForIv, 16);

        // Generate Cipher
        encryptCipher = Cipher.getInstance("AES/CTR/NoPadding");
        encryptCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(encryptKey, "AES"), new IvParameterSpec(encryptIv));
        decryptCipher = Cipher.getInstance("AES/CTR/NoPadding");
        decryptCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(encryptKey, "AES"), new IvParameterSpec(encryptIv));
        // This is set only after both ciphers are initialised, so an exception thrown above leaves
        // isEstablished false.
        established = true;
    }

    public boolean isEstablished() { return established; }



    // Private

    private void generateSharedSecretKey(final byte[] accessoryPublicKey) {
        sharedSecretKey = new byte[32];
        // This is the Diffie-Hellman step: our private key and the accessory's public key give the
        // 32-byte shared secret.
        Curve25519.curve(sharedSecretKey, privateKey, accessoryPublicKey);
    }

    private byte[] generateSHA1Hash(byte[] sha1ToHash, int amountToTruncate) throws NoSuchAlgorithmException{
        MessageDigest md2 = MessageDigest.getInstance("SHA1");
        md2.update(sha1ToHash);
        byte[] sha1Hash = md2.digest();

        // Truncate
        byte[] truncatedHash = new byte[amountToTruncate];
        // Math.min keeps the copy inside the 20-byte SHA-1 digest; asking for 16 keeps the first
        // 16 bytes, and asking for more than 20 leaves the extra bytes zero.
        System.arraycopy(sha1Hash, 0, truncatedHash, 0, Math.min(amountToTruncate, sha1Hash.length));

        return truncatedHash;
    }
}
