/*
 * Each call builds a fresh ChaCha20 engine from the stored key and nonce. initMac then derives the
 * Poly1305 key from key-stream block 0, and calculateTag authenticates the additional data and
 * ciphertext. Encoding encrypts first and then appends the tag; decoding checks the tag before it
 * decrypts. No state is kept between calls besides the key and nonce.
 */
package me.jalnerel.jalnerel.homekitclient.crypto;

import java.io.IOException;

import org.bouncycastle.crypto.engines.ChaCha7539Engine;
import org.bouncycastle.crypto.macs.Poly1305;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.tls.AlertDescription;
import org.bouncycastle.crypto.tls.TlsFatalAlert;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.Pack;

/**
 * ChaCha20-Poly1305 AEAD (RFC 7539) as the pairing protocol uses it: a 32-byte key and an 8-byte
 * nonce (an ASCII name such as "PS-Msg05", or a 64-bit little-endian counter) that is padded with
 * four leading zero bytes to the 12-byte nonce. The 16-byte tag follows the ciphertext.
 */
public class ChachaEncoder {

    private static final int TAG_LENGTH = 16;

    private final byte[] key;
    private final byte[] nonce;

    public ChachaEncoder(byte[] key, byte[] nonce) {
        this.key = key;
        // Shorter nonces are right-aligned in 12 zero bytes, so an 8-byte nonce fills bytes 4 to
        // 11. A nonce of 12 bytes or more is used as given.
        if (nonce.length < 12) {
            this.nonce = new byte[12];
            System.arraycopy(nonce, 0, this.nonce, 12 - nonce.length, nonce.length);
        } else {
            this.nonce = nonce;
        }
    }

    public byte[] encodeCiphertext(byte[] plaintext) {
        return encodeCiphertext(plaintext, null);
    }

    public byte[] encodeCiphertext(byte[] plaintext, byte[] additionalData) {
        ChaCha7539Engine cipher = new ChaCha7539Engine();
        cipher.init(true, new ParametersWithIV(new KeyParameter(key), nonce));
        // initMac must run before any data is processed, so that encryption starts at key-stream
        // block 1.
        Poly1305 mac = initMac(cipher);

        byte[] out = new byte[plaintext.length + TAG_LENGTH];
        cipher.processBytes(plaintext, 0, plaintext.length, out, 0);
        // The tag is computed over the ciphertext just written to out, reading only its first
        // plaintext.length bytes.
        byte[] tag = calculateTag(mac, additionalData, out, plaintext.length);
        System.arraycopy(tag, 0, out, plaintext.length, TAG_LENGTH);
        return out;
    }

    public byte[] decodeCiphertext(byte[] ciphertextWithTag) throws IOException {
        return decodeCiphertext(ciphertextWithTag, null);
    }

    /**
     * Throws TlsFatalAlert(bad_record_mac) when the tag does not match.
     */
    public byte[] decodeCiphertext(byte[] ciphertextWithTag, byte[] additionalData) throws IOException {
        // For 20 input bytes, 4 are ciphertext; inputs shorter than 16 bytes fail with
        // decode_error.
        int length = ciphertextWithTag.length - TAG_LENGTH;
        if (length < 0) {
            throw new TlsFatalAlert(AlertDescription.decode_error);
        }
        ChaCha7539Engine cipher = new ChaCha7539Engine();
        cipher.init(false, new ParametersWithIV(new KeyParameter(key), nonce));
        Poly1305 mac = initMac(cipher);

        // The tag is checked before any decryption, so a mismatched message yields no plaintext.
        byte[] expectedTag = calculateTag(mac, additionalData, ciphertextWithTag, length);
        byte[] receivedTag = Arrays.copyOfRange(ciphertextWithTag, length, ciphertextWithTag.length);
        // The comparison takes the same time wherever the tags differ.
        if (!Arrays.constantTimeAreEqual(expectedTag, receivedTag)) {
            throw new TlsFatalAlert(AlertDescription.bad_record_mac);
        }
        byte[] out = new byte[length];
        cipher.processBytes(ciphertextWithTag, 0, length, out, 0);
        return out;
    }

    /**
     * The one-time Poly1305 key is the first 32 bytes of key-stream block 0; the data is then
     * processed from block 1 on.
     */
    private static Poly1305 initMac(ChaCha7539Engine cipher) {
        byte[] firstBlock = new byte[64];
        // Encrypting 64 zero bytes in place gives the raw key stream of block 0.
        cipher.processBytes(firstBlock, 0, firstBlock.length, firstBlock, 0);
        Poly1305 mac = new Poly1305();
        // Bytes 0 to 31 become the Poly1305 key; bytes 32 to 63 are discarded.
        mac.init(new KeyParameter(firstBlock, 0, 32));
        return mac;
    }

    private static byte[] calculateTag(Poly1305 mac, byte[] additionalData, byte[] ciphertext, int length) {
        // A null array and an empty one both count as zero bytes of additional data.
        int aadLength = additionalData == null ? 0 : additionalData.length;
        if (aadLength > 0) {
            mac.update(additionalData, 0, aadLength);
        }
        pad16(mac, aadLength);
        mac.update(ciphertext, 0, length);
        pad16(mac, length);
        // The two lengths are written as 64-bit little-endian words; 5 bytes of additional data
        // and 20 of ciphertext give 05 followed by seven zeros, then 14 followed by seven zeros.
        byte[] lengths = new byte[16];
        Pack.longToLittleEndian(aadLength & 0xFFFFFFFFL, lengths, 0);
        Pack.longToLittleEndian(length & 0xFFFFFFFFL, lengths, 8);
        mac.update(lengths, 0, 16);
        byte[] tag = new byte[TAG_LENGTH];
        mac.doFinal(tag, 0);
        return tag;
    }

    private static void pad16(Poly1305 mac, int length) {
        // For length 20, rest is 4, so 12 zero bytes follow; a multiple of 16, including 0, adds
        // nothing.
        int rest = length % 16;
        if (rest != 0) {
            mac.update(new byte[16 - rest], 0, 16 - rest);
        }
    }
}
