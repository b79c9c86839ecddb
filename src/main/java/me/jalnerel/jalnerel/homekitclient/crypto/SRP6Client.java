package me.jalnerel.jalnerel.homekitclient.crypto;

import android.content.Context;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import me.jalnerel.jalnerel.homekitclient.tlv.Tlv;

import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.generators.HKDFBytesGenerator;
import org.bouncycastle.crypto.params.HKDFParameters;
import org.bouncycastle.util.BigIntegers;

/**
 * Pair-setup client: Bouncy Castle's SRP-6a (x, u, k and S as in RFC 5054) with the pairing
 * protocol's evidence messages and keys:
 * K = H(PAD(S)), M1 = H(H(N) xor H(g) | H(I) | s | PAD(A) | PAD(B) | K), M2 = H(PAD(A) | M1 | K).
 * The session key handed out is the M5/M6 encryption key HKDF-SHA512(K, "Pair-Setup-Encrypt-*").
 */
public class SRP6Client extends org.bouncycastle.crypto.agreement.srp.SRP6Client {

    public byte[] longTermPublicKey;
    public byte[] longTermPrivateKey;
    public byte[] devicePairingId;
    public byte[] deviceSignature;

    private byte[] salt;
    private byte[] identity;
    private byte[] sharedSecret;
    private byte[] deviceX;
    private byte[] deviceInfo;

    @Override
    public BigInteger generateClientCredentials(byte[] salt, byte[] identity, byte[] password) {
        this.salt = salt;
        this.identity = identity;
        return super.generateClientCredentials(salt, identity, password);
    }

    @Override
    public BigInteger calculateClientEvidenceMessage() throws CryptoException {
        if (A == null || B == null || S == null) {
            throw new CryptoException("Impossible to compute M1: some data are missing from the previous operations (A,B,S)");
        }
        sharedSecret = hash(padded(S));
        byte[] hashN = hash(BigIntegers.asUnsignedByteArray(N));
        byte[] hashG = hash(BigIntegers.asUnsignedByteArray(g));
        for (int i = 0; i < hashN.length; i++) {
            hashN[i] ^= hashG[i];
        }
        M1 = new BigInteger(1, hash(hashN, hash(identity), salt, padded(A), padded(B), sharedSecret));
        return M1;
    }

    @Override
    public boolean verifyServerEvidenceMessage(BigInteger serverM2) throws CryptoException {
        if (M1 == null || sharedSecret == null) {
            throw new CryptoException("Impossible to compute and verify M2: some data are missing from the previous operations (A,M1,S)");
        }
        BigInteger computedM2 = new BigInteger(1, hash(padded(A), BigIntegers.asUnsignedByteArray(digest.getDigestSize(), M1), sharedSecret));
        if (computedM2.equals(serverM2)) {
            M2 = serverM2;
            return true;
        }
        return false;
    }

    @Override
    public BigInteger calculateSessionKey() throws CryptoException {
        if (M2 == null) {
            throw new CryptoException("Impossible to compute Key: some data are missing from the previous operations (S,M1,M2)");
        }
        Key = new BigInteger(1, hkdf("Pair-Setup-Encrypt-Salt", "Pair-Setup-Encrypt-Info"));
        return Key;
    }

    public void setLongTermKeys(byte[] privateKey, byte[] publicKey) {
        longTermPrivateKey = privateKey;
        longTermPublicKey = publicKey;
    }

    public void generateLongTermKeys() {
        longTermPrivateKey = new byte[32];
        HomekitUtils.getSecureRandom().nextBytes(longTermPrivateKey);
        longTermPublicKey = EdsaSigner.publicKeyFor(longTermPrivateKey);
    }

    public void generateDeviceX() {
        deviceX = hkdf("Pair-Setup-Controller-Sign-Salt", "Pair-Setup-Controller-Sign-Info");
    }

    public void generateDeviceInfo(Context context) {
        devicePairingId = HomekitUtils.getDeviceId(context).getBytes(StandardCharsets.UTF_8);
        deviceInfo = ByteUtils.joinBytes(deviceX, devicePairingId, longTermPublicKey);
    }

    public void generateDeviceSignature() {
        deviceSignature = new EdsaSigner(longTermPrivateKey).sign(deviceInfo);
    }

    /**
     * M5 payload: the sub-TLVs sealed with the session key and nonce "PS-Msg05", tag appended.
     */
    public byte[] encryptSubTlvAndAppendAuthTag(ArrayList<Tlv> subTlv) throws IOException {
        byte[] sessionKey = hkdf("Pair-Setup-Encrypt-Salt", "Pair-Setup-Encrypt-Info");
        return new ChachaEncoder(sessionKey, "PS-Msg05".getBytes(StandardCharsets.US_ASCII))
                .encodeCiphertext(Tlv.tlvArrayToByteArray(subTlv));
    }

    /**
     * M6 check: the accessory signed HKDF(K, "Pair-Setup-Accessory-Sign-*") | id | LTPK.
     */
    public boolean verifyPublicKey(byte[] accessoryPairingId, byte[] accessoryLongTermPublicKey, byte[] signature) {
        byte[] accessoryX = hkdf("Pair-Setup-Accessory-Sign-Salt", "Pair-Setup-Accessory-Sign-Info");
        byte[] accessoryInfo = ByteUtils.joinBytes(accessoryX, accessoryPairingId, accessoryLongTermPublicKey);
        return EdsaSigner.verify(accessoryLongTermPublicKey, accessoryInfo, signature);
    }

    private byte[] padded(BigInteger value) {
        return BigIntegers.asUnsignedByteArray((N.bitLength() + 7) / 8, value);
    }

    private byte[] hash(byte[]... parts) {
        digest.reset();
        for (byte[] part : parts) {
            digest.update(part, 0, part.length);
        }
        byte[] out = new byte[digest.getDigestSize()];
        digest.doFinal(out, 0);
        return out;
    }

    private byte[] hkdf(String salt, String info) {
        HKDFBytesGenerator generator = new HKDFBytesGenerator(new SHA512Digest());
        generator.init(new HKDFParameters(sharedSecret, salt.getBytes(StandardCharsets.UTF_8), info.getBytes(StandardCharsets.UTF_8)));
        byte[] out = new byte[32];
        generator.generateBytes(out, 0, out.length);
        return out;
    }
}
