/*
 * Runs the two-round pair-verify exchange with an accessory over HTTP. sendRandomKeyPair creates a
 * fresh Curve25519 session key pair and posts it as state 1. Its reply callback derives a shared
 * secret and an HKDF-SHA512 session key, decrypts the accessory's sub-TLV and checks the
 * accessory's signature against the stored long-term key. If that passes, it signs and encrypts
 * the device's proof and posts it as state 3 through sendEncryptedData, which hands the shared
 * secret to the caller's listener. Every key field is instance state read across these callbacks,
 * so the steps must run in this order on one instance.
 */
package me.jalnerel.jalnerel.homekitclient.networking.pairing;

import android.content.Context;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import djb.Curve25519;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.util.ArrayList;

import me.jalnerel.jalnerel.JalnerelLog;
import me.jalnerel.jalnerel.homekitclient.crypto.ByteUtils;
import me.jalnerel.jalnerel.homekitclient.crypto.ChachaEncoder;
import me.jalnerel.jalnerel.homekitclient.crypto.EdsaSigner;
import me.jalnerel.jalnerel.homekitclient.crypto.Helpers;
import me.jalnerel.jalnerel.homekitclient.crypto.HomekitUtils;
import me.jalnerel.jalnerel.homekitclient.networking.ProxyErrorListener;
import me.jalnerel.jalnerel.homekitclient.tlv.Tlv;
import me.jalnerel.jalnerel.homekitclient.tlv.TlvType;

import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.generators.HKDFBytesGenerator;
import org.bouncycastle.crypto.params.HKDFParameters;

public class PairVerifier {
    public static String TAG = "PairVerifier";
    /**
     * Session keys and derived values from the current exchange; each call to sendRandomKeyPair
     * overwrites them.
     */
    private byte[] deviceSessionPrivateKey;
    private byte[] deviceSessionPublicKey;
    private byte[] accessorySessionPublicKey;
    private byte[] sharedSecret;
    private byte[] sessionKey;
    private byte[] accessoryPairingId;
    private byte[] accessorySignature;
    private byte[] deviceInfo;
    private byte[] deviceSignature;
    private Context context;
    private RequestQueue queue;
    private String targetUrl;


    /**
     * Each verifier owns its own Volley queue, and both requests post to the same /pair-verify URL
     * built here.
     */
    public PairVerifier(String remoteAddr, int remotePort, Context context) {
        queue = Volley.newRequestQueue(context);
        targetUrl = "http://" + remoteAddr + ":" + remotePort + "/pair-verify";
        this.context = context;
    }



    /**
     * Starts a new exchange by posting state 1 with the new session public key; the caller's
     * listeners are reached only from the callbacks below, after the second round or on the first
     * failure.
     */
    public void sendRandomKeyPair(final Response.Listener<byte[]> responseListener, final ProxyErrorListener errorListener) {
        generatePrivateAndPublicKey();
        ArrayList tlvArray = new ArrayList<>();
        tlvArray.add(new Tlv(TlvType.STATE, new byte[]{0x01}));
        tlvArray.add(new Tlv(TlvType.PUBLIC_KEY, deviceSessionPublicKey));
        JalnerelLog.d(TAG, "pairing request sendRandom Key Pair");
        PairingRequest request = new PairingRequest(targetUrl, Tlv.tlvArrayToByteArray(tlvArray),
                responseBody -> {
                    JalnerelLog.d(TAG, "Verify Start Request success");
                    ArrayList<Tlv> receivedTlvArray = Tlv.byteArrayToTlvArray(responseBody);
                    for (int i = 0; i < receivedTlvArray.size(); i++) {
                        JalnerelLog.d(TAG, "tlv " + receivedTlvArray.get(i));
                    }
                    // Only the TLV at index 1 is tested for the error type, so the reply must hold
                    // at least two TLVs.
                    if (receivedTlvArray.get(1).getType() == TlvType.ERROR) {
                        JalnerelLog.e(TAG, "tlv error");
                        errorListener.errorResponse(new VolleyError("Accessory returned an error TLV"));
                    } else {
                        // Must be stored before generateSharedSecret, which reads this field. The
                        // secret must exist before generateSessionKey, and the key before
                        // decryption.
                        accessorySessionPublicKey = Tlv.findTlvInArrayByType(TlvType.PUBLIC_KEY, receivedTlvArray).getValue();

                        generateSharedSecret();
                        generateSessionKey();
                        byte[] encrypterData = Tlv.findTlvInArrayByType(TlvType.ENCRYPTED_DATA, receivedTlvArray).getValue();

                        // A false result covers decryption failure, a missing key and a bad
                        // signature alike, and all of them lead to the same error callback.
                        Boolean verificationSuccessful = verifyAccessoryPairingIdAndPublicKey(encrypterData);
                        if (verificationSuccessful) {
                            try {
                                // Building M3 reads the device's long-term key; any failure here
                                // is logged and passed to the error listener.
                                sendEncryptedData(generateEncryptedSubTlv(), responseListener, errorListener);
                            } catch (Exception e) {
                                JalnerelLog.e(TAG, e.getMessage());
                                errorListener.errorResponse(new VolleyError(e));
                            }
                        } else {
                            Log.e(TAG, "verification of signature failed");
                            errorListener.errorResponse(new VolleyError("Could not verify key"));

                        }

                    }
                }, error -> {
                    Log.e(TAG, "Error sending public key");
                    errorListener.errorResponse(error);
                });
        // Volley sends the request asynchronously, and this method returns before any callback
        // runs.
        queue.add(request);
    }



    /**
     * Posts state 3 with the encrypted, signed device proof.
     */
    public void sendEncryptedData(
            byte[] encryptedData,
            final Response.Listener<byte[]> responseListener,
            final ProxyErrorListener errorListener
    ) {
        ArrayList tlvArray = new ArrayList<>();
        tlvArray.add(new Tlv(TlvType.STATE, new byte[]{0x03}));
        tlvArray.add(new Tlv(TlvType.ENCRYPTED_DATA, encryptedData));
        JalnerelLog.d(TAG, " pairing request : send Encrypted Data");
        PairingRequest request = new PairingRequest(targetUrl, Tlv.tlvArrayToByteArray(tlvArray),
                responseBody -> {
                    JalnerelLog.d(TAG, "Verify Finish Request success");
                    JalnerelLog.d(TAG, Helpers.bytesToHexString(responseBody));
                    // The listener receives the shared secret, not the reply; the reply body is
                    // only logged and checked for an error TLV.
                    ArrayList<Tlv> receivedTlvArray = Tlv.byteArrayToTlvArray(responseBody);
                    for (Tlv tlv : receivedTlvArray) {
                        if (tlv.getType() == TlvType.ERROR) {
                            Log.e(TAG, "Accessory returned an error TLV in verify finish");
                            errorListener.errorResponse(new VolleyError("Accessory returned an error TLV"));
                            return;
                        }
                    }
                    // On success the caller gets the 32-byte X25519 shared secret from round one,
                    // not the reply bytes.
                    responseListener.onResponse(sharedSecret);
                },
                error -> {
                    Log.e(TAG, "Error response when sending encrypted data: " + error.getMessage());
                    errorListener.errorResponse(error);
                }
        );
        queue.add(request);
    }


    /**
     * The private key is 32 random bytes. keygen writes the matching public key into
     * deviceSessionPublicKey, and the null argument asks for no signing key.
     */
    private void generatePrivateAndPublicKey() {
        deviceSessionPrivateKey = new byte[32];
        deviceSessionPublicKey = new byte[32];
        HomekitUtils.getSecureRandom().nextBytes(deviceSessionPrivateKey);

        Curve25519.keygen(deviceSessionPublicKey, null, deviceSessionPrivateKey);
    }

    /**
     * X25519 agreement between the device's session private key and the accessory's session public
     * key; both parties reach the same 32 bytes.
     */
    private void generateSharedSecret() {
        this.sharedSecret = new byte[32];
        Curve25519.curve(this.sharedSecret, deviceSessionPrivateKey, accessorySessionPublicKey);
    }

    /**
     * HKDF over SHA-512 with fixed salt and info strings stretches the shared secret into a
     * 32-byte key. That key decrypts message 2 and encrypts message 3.
     */
    private void generateSessionKey() {
        this.sessionKey = new byte[32];
        HKDFBytesGenerator hkdf = new HKDFBytesGenerator(new SHA512Digest());
        HKDFParameters params = new HKDFParameters(sharedSecret, "Pair-Verify-Encrypt-Salt".getBytes(StandardCharsets.UTF_8), "Pair-Verify-Encrypt-Info".getBytes(StandardCharsets.UTF_8));
        hkdf.init(params);
        hkdf.generateBytes(this.sessionKey, 0, sessionKey.length);
    }

    /**
     * Decrypts the accessory's payload with the session key and the label PV-Msg02. The plain
     * sub-TLV must hold the pairing identifier at index 0 and the signature at index 1.
     */
    private boolean verifyAccessoryPairingIdAndPublicKey(byte[] encryptedData) {
        try {
            byte[] subTlvData = HomekitUtils.decryptEncryptedDataWithAuthTag(encryptedData, "PV-Msg02", sessionKey);

            ArrayList<Tlv> subTlvArray = Tlv.byteArrayToTlvArray(subTlvData);

            this.accessoryPairingId = subTlvArray.get(0).getValue();
            this.accessorySignature = subTlvArray.get(1).getValue();


            JalnerelLog.d("accPid", Helpers.bytesToHexString(this.accessoryPairingId));
            JalnerelLog.d("accpk", Helpers.bytesToHexString(HomekitUtils.getAccessoryLongTermPublicKey(this.accessoryPairingId, context)));
            JalnerelLog.d("devicepk", Helpers.bytesToHexString(HomekitUtils.getDeviceLongTermPublicKey(context)));

            // Checks the accessory's signature over its identifier and both session public keys,
            // using the long-term key stored for that identifier.
            return HomekitUtils.verifyPublicKey(
                    this.accessoryPairingId,
                    HomekitUtils.getAccessoryLongTermPublicKey(this.accessoryPairingId, context),
                    this.accessorySignature,
                    this.accessorySessionPublicKey,
                    this.deviceSessionPublicKey
            );
        } catch (UnrecoverableEntryException e) {
            // When the stored key entry cannot be recovered, it is deleted so a later lookup does
            // not hit it again, and verification fails.
            Log.e("Could not get key: ", e.getMessage());
            HomekitUtils.removeAccessoryLongTermPublicKey(this.accessoryPairingId, context);
            return false;
        } catch (Exception e) {
            // Any other failure, such as an unknown identifier or a short sub-TLV, also counts as
            // failed verification.
            Log.e("Exception", e.getMessage());
            return false;
        }
    }

    /**
     * Signs the device session key, the device id and the accessory session key, joined in that
     * order, with the device's long-term key. It packs the id and signature as TLVs and encrypts
     * them with the session key under the label PV-Msg03.
     */
    private byte[] generateEncryptedSubTlv() throws SignatureException, InvalidKeyException, NoSuchAlgorithmException, IOException, UnrecoverableEntryException {
        this.deviceInfo = ByteUtils.joinBytes(
                this.deviceSessionPublicKey,
                HomekitUtils.getDeviceId(context).getBytes(StandardCharsets.UTF_8),
                this.accessorySessionPublicKey
        );

        //device Signature
        EdsaSigner edsaSigner = new EdsaSigner(HomekitUtils.getDeviceLongTermPrivateKey(context));
        deviceSignature = edsaSigner.sign(deviceInfo);

        ArrayList tlvArray = new ArrayList<>();
        tlvArray.add(new Tlv(TlvType.IDENTIFIER, HomekitUtils.getDeviceId(context).getBytes(StandardCharsets.UTF_8)));
        tlvArray.add(new Tlv(TlvType.SIGNATURE, deviceSignature));

        ChachaEncoder chachaEncoder = new ChachaEncoder(sessionKey, "PV-Msg03".getBytes(StandardCharsets.UTF_8));
        return chachaEncoder.encodeCiphertext(Tlv.tlvArrayToByteArray(tlvArray));
    }


}
