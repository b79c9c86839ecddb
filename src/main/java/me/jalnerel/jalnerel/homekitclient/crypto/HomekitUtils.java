package me.jalnerel.jalnerel.homekitclient.crypto;

import android.content.Context;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.util.Locale;
import java.util.UUID;

import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers;

import org.bouncycastle.util.BigIntegers;

/**
 * Identity and long-term keys of this controller and of paired accessories. The device pairing id
 * is a UUID made on first use; keys are kept as hex text in SharedPreferenceHelpers, device keys
 * under the device pairing id and accessory keys under the accessory pairing id.
 */
public final class HomekitUtils {

    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    private HomekitUtils() {
    }

    public static SecureRandom getSecureRandom() {
        return SECURE_RANDOM;
    }

    public static synchronized String getDeviceId(Context context) {
        String deviceId = SharedPreferenceHelpers.getDevicePairingIdKey(context);
        if (deviceId.isEmpty()) {
            deviceId = UUID.randomUUID().toString().toUpperCase(Locale.US);
            SharedPreferenceHelpers.putDevicePairingIdKey(context, deviceId);
        }
        return deviceId;
    }

    private static byte[] deviceIdBytes(Context context) {
        return getDeviceId(context).getBytes(StandardCharsets.UTF_8);
    }

    public static boolean hasDeviceKeys(Context context) {
        return !SharedPreferenceHelpers.getDevicePrivateKey(context, deviceIdBytes(context)).isEmpty()
                && !SharedPreferenceHelpers.getDevicePublicKey(context, deviceIdBytes(context)).isEmpty();
    }

    public static byte[] getDeviceLongTermPrivateKey(Context context) throws UnrecoverableEntryException {
        return readKey(SharedPreferenceHelpers.getDevicePrivateKey(context, deviceIdBytes(context)), "device private key");
    }

    public static void setDeviceLongTermPrivateKey(byte[] privateKey, Context context) throws UnrecoverableEntryException {
        SharedPreferenceHelpers.putDevicePrivateKey(context, deviceIdBytes(context), Helpers.bytesToHexString(privateKey));
    }

    public static byte[] getDeviceLongTermPublicKey(Context context) throws UnrecoverableEntryException {
        return readKey(SharedPreferenceHelpers.getDevicePublicKey(context, deviceIdBytes(context)), "device public key");
    }

    public static void setDeviceLongTermPublicKey(byte[] publicKey, Context context) throws UnrecoverableEntryException {
        SharedPreferenceHelpers.putDevicePublicKey(context, deviceIdBytes(context), Helpers.bytesToHexString(publicKey));
    }

    public static byte[] getAccessoryLongTermPublicKey(byte[] accessoryPairingId, Context context) throws UnrecoverableEntryException {
        return readKey(SharedPreferenceHelpers.getAccessoryPublicKey(context, accessoryPairingId), "accessory public key");
    }

    public static void setAccessoryLongTermPublicKey(byte[] accessoryPairingId, byte[] publicKey, Context context) throws UnrecoverableEntryException {
        SharedPreferenceHelpers.putAccessoryPublicKey(context, accessoryPairingId, Helpers.bytesToHexString(publicKey));
    }

    public static void removeAccessoryLongTermPublicKey(byte[] accessoryPairingId, Context context) {
        SharedPreferenceHelpers.removeAccessoryPublicKey(context, accessoryPairingId);
    }

    private static byte[] readKey(String hex, String name) throws UnrecoverableEntryException {
        if (hex == null || hex.isEmpty()) {
            throw new UnrecoverableEntryException("No stored " + name);
        }
        return Helpers.hexStringToByteArray(hex);
    }

    /**
     * Opens ChaCha20-Poly1305 data whose 16-byte tag is appended, with the nonce named by
     * nonceLabel (e.g. "PV-Msg02"). A key given as unsigned BigInteger bytes is left-padded to 32.
     */
    public static byte[] decryptEncryptedDataWithAuthTag(byte[] data, String nonceLabel, byte[] key) throws IOException {
        byte[] fullKey = key.length < 32 ? BigIntegers.asUnsignedByteArray(32, new BigInteger(1, key)) : key;
        return new ChachaEncoder(fullKey, nonceLabel.getBytes(StandardCharsets.US_ASCII)).decodeCiphertext(data);
    }

    /**
     * Pair-verify M2 check: the accessory signed its session key, its pairing id and our session
     * key with its long-term key.
     */
    public static boolean verifyPublicKey(byte[] accessoryPairingId, byte[] accessoryLongTermPublicKey,
                                          byte[] signature, byte[] accessorySessionPublicKey,
                                          byte[] deviceSessionPublicKey) {
        byte[] accessoryInfo = ByteUtils.joinBytes(accessorySessionPublicKey, accessoryPairingId, deviceSessionPublicKey);
        return EdsaSigner.verify(accessoryLongTermPublicKey, accessoryInfo, signature);
    }
}
