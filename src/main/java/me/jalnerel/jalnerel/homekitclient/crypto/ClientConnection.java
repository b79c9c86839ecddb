package me.jalnerel.jalnerel.homekitclient.crypto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.bouncycastle.util.Pack;

/**
 * The encrypted session after pair-verify. Each frame is a 2-byte little-endian length (also the
 * additional authenticated data), at most 1024 bytes of ChaCha20-Poly1305 ciphertext and the
 * 16-byte tag. The nonce is a per-direction 64-bit little-endian frame counter starting at 0.
 */
public class ClientConnection {

    private static final int MAX_FRAME = 1024;

    private final byte[] writeKey;
    private final byte[] readKey;
    private long writeCounter = 0;
    private long readCounter = 0;

    public ClientConnection(byte[] writeKey, byte[] readKey) {
        this.writeKey = writeKey;
        this.readKey = readKey;
    }

    public synchronized byte[] encryptRequest(byte[] plaintext) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int offset = 0;
        do {
            int length = Math.min(MAX_FRAME, plaintext.length - offset);
            byte[] lengthBytes = new byte[]{(byte) length, (byte) (length >> 8)};
            byte[] frame = Arrays.copyOfRange(plaintext, offset, offset + length);
            byte[] encrypted = new ChachaEncoder(writeKey, Pack.longToLittleEndian(writeCounter++))
                    .encodeCiphertext(frame, lengthBytes);
            out.write(lengthBytes, 0, 2);
            out.write(encrypted, 0, encrypted.length);
            offset += length;
        } while (offset < plaintext.length);
        return out.toByteArray();
    }

    /**
     * Decrypts one whole frame; throws TlsFatalAlert when its tag does not match.
     */
    public synchronized byte[] decryptResponse(byte[] frame) throws IOException {
        byte[] lengthBytes = Arrays.copyOfRange(frame, 0, LengthPrefixedByteArrayProcessor.LENGTH_PREFIX);
        int total = LengthPrefixedByteArrayProcessor.getTargetLengthOfEncryptedPacket(frame);
        byte[] encrypted = Arrays.copyOfRange(frame, LengthPrefixedByteArrayProcessor.LENGTH_PREFIX, total);
        return new ChachaEncoder(readKey, Pack.longToLittleEndian(readCounter++))
                .decodeCiphertext(encrypted, lengthBytes);
    }
}
