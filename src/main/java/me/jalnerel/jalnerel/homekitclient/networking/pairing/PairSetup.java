/*
 * Runs a client-side pairing exchange with an accessory as three HTTP rounds, each a TLV body sent
 * by a PairingRequest to a "/pair-setup" URL. pairWithAccessory sends the start body, trying each
 * target URL up to maxAttempts times. From the reply it reads the server public key and salt, and
 * generatePublicKeyAndProof runs SRP. sendProofAndPublicKeyToAccessory then posts state 3,
 * verifies the returned proof and posts an encrypted device sub-TLV as state 5 through
 * sendEncryptedData. Its reply is decrypted, checked and stored, and the accessory pairing id goes
 * to successListener. Each round reads fields set by the one before (srp6Client, the SRP values,
 * index), so the steps only work in this order.
 */
package me.jalnerel.jalnerel.homekitclient.networking.pairing;

import android.content.Context;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import me.jalnerel.jalnerel.JalnerelApplication;
import me.jalnerel.jalnerel.JalnerelLog;
import me.jalnerel.jalnerel.R;
import me.jalnerel.jalnerel.homekitclient.crypto.Helpers;
import me.jalnerel.jalnerel.homekitclient.crypto.HomekitUtils;
import me.jalnerel.jalnerel.homekitclient.crypto.SRP6Client;
import me.jalnerel.jalnerel.homekitclient.tlv.Tlv;
import me.jalnerel.jalnerel.homekitclient.tlv.TlvErrorCodes;
import me.jalnerel.jalnerel.homekitclient.tlv.TlvType;

import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.digests.SHA512Digest;

/**
 * Holds the state of a pairing run across asynchronous Volley callbacks; later rounds reuse the
 * URL chosen by index and the SRP values computed in earlier rounds.
 */
public class PairSetup {
  public static String TAG = "PairSetup";

  private RequestQueue queue;
  private List<String> targetUrls;
  /**
   * attempt counts failed start requests against the current URL, and index selects that URL; with
   * two URLs and maxAttempts of 10, up to 20 start requests can be sent before errorListener is
   * called.
   */
  private int attempt = 0;
  private int index = 0;
  private static int maxAttempts = 10;
  /**
   * Reported to errorListener once every URL is exhausted; stays null only if no start request
   * ever failed, which happens with an empty target list.
   */
  private VolleyError lastError = null;
  private int tlvErrorCodeValue = 0;

  /**
   * Recreated by each generatePublicKeyAndProof call and then read by the proof check, sub-TLV
   * generation and final verification.
   */
  private SRP6Client srp6Client;

  /**
   * SRP group prime N.
   */
  private BigInteger N =
      fromHex("FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74"
          + "020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE13"
          + "56D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A8"
          + "99FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A"
          + "69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB9ED529077096966D670C35"
          + "4E4ABC9804F1746C08CA18217C32905E462E36CE3BE39E772C180E86039B2783A2EC07"
          + "A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA051015"
          + "728E5A8AAAC42DAD33170D04507A33A85521ABDF1CBA64ECFB850458DBEF0A8AEA7157"
          + "5D060C7DB3970F85A6E1E4C7ABF5AE8CDB0933D71E8C94E04A25619DCEE3D2261AD2EE"
          + "6BF12FFA06D98A0864D87602733EC86A64521F2B18177B200CBBE117577A615D6C7709"
          + "88C0BAD946E208E24FA074E5AB3143DB5BFCE0FD108E4B82D120A93AD2CAFFFFFFFFFF"
          + "FFFFFF");

  /**
   * Generator passed with N to SRP6Client.init.
   */
  private BigInteger g = fromHex("05");

  /**
   * The public key and client proof are set by generatePublicKeyAndProof and sent in round two;
   * the session key is set only after the server proof verifies, and it keys the decryption of the
   * final reply.
   */
  private BigInteger srpPublicKey;
  private BigInteger srpClientProof;
  private BigInteger srpSessionKey;

  /**
   * Filled only when verifyAccessoryPairingIdAndPublicKey succeeds; then persisted, and the id is
   * handed to successListener.
   */
  private byte[] accessoryLongTermPublicKey;
  private byte[] accessoryPairingId;

  private Context context;

  public PairSetup(List<String> targets, int port, Context context) {
    queue = Volley.newRequestQueue(context);

    targetUrls = new ArrayList<>(targets.size());
    this.context = context;
    for (String host : targets) {
      targetUrls.
          add("http://" + host + ":" + Integer.toString(port) + "/pair-setup");
    }
  }

  /**
   * Sends initial pair setup state (SRP Start Request).
   *
   * @param setupCode setup code input by user on the frontend.
   */
  public void pairWithAccessory(final String setupCode,
      final Response.Listener<byte[]> successListener,
      final Response.ErrorListener errorListener) {

    // Check if all urls have been tried & failed.
    if (index < targetUrls.size()) {

      // While the current URL has attempts left, a start request goes out; otherwise the else
      // branch moves to the next URL.
      if (attempt < maxAttempts) {
        JalnerelLog.d(TAG, "pairing request PAirWith Accessory," +
            " Target url: " + targetUrls.get(index));
        // No retry policy is set on this request, so Volley's default applies; retries across
        // attempts come from the error listener re-entering this method.
        PairingRequest initPairingRequest = new PairingRequest(targetUrls.get(index),
            StartPairSetupData,
            new Response.Listener<byte[]>() {
              @Override
              public void onResponse(byte[] response) {
                JalnerelLog.d(TAG, "SRP Start Request success");

                // Parse response
                ArrayList<Tlv> list = Tlv.byteArrayToTlvArray(response);

                // An ERROR TLV is checked before the key and salt are read; its code is kept so
                // the caller can query getTlvErrorCodeValue inside errorListener.
                if (Tlv.findTlvInArrayByType(TlvType.ERROR,
                    list) != null) {
                  byte[] errorValue =
                      Tlv.findTlvInArrayByType(TlvType.ERROR,
                          list).getValue();
                  JalnerelLog.d(TAG, "Error tlv: " + errorValue);
                  setTlvErrorCodeValue(TlvErrorCodes
                      .parseTlvErrorTypeByte(errorValue, 0));
                  errorListener.onErrorResponse(new VolleyError(context.getString(
                      R.string.pairingAuthenticationFailed)));
                  return;
                }
                // Parse ServerPublicKeyHex and salt
                BigInteger srpServerPublicKeyHex
                    = Tlv.findTlvInArrayByType(TlvType.PUBLIC_KEY,
                    list).getBigIntegerValue();
                // The server public key and salt feed generatePublicKeyAndProof, which fills
                // srpPublicKey and srpClientProof for the next round.
                byte[] salt = Tlv.findTlvInArrayByType(TlvType.SALT,
                    list).getValue();

                // Send SRP Verify Request
                if (generatePublicKeyAndProof(setupCode,
                    srpServerPublicKeyHex, salt)) {
                  JalnerelLog.d(TAG, "SRP Verify Request success");
                  sendProofAndPublicKeyToAccessory(
                      successListener, errorListener);
                }
              }
            }, new Response.ErrorListener() {
          //This is to make sure that all urls are tried before listener is
          // called.
          @Override
          public void onErrorResponse(VolleyError error) {
            Log.e(TAG, "SRP Start Request failed ", error);
            // Each failure bumps attempt and recurses with the same URL; the recursion ends when
            // attempt reaches maxAttempts or a response arrives.
            attempt++;
            lastError = error;
            pairWithAccessory(setupCode, successListener,
                errorListener);
          }
        });

        queue.add(initPairingRequest);
      } else {
        // All attempts have failed for this url. Continue
        attempt = 0;
        index++;
        pairWithAccessory(setupCode, successListener, errorListener);
      }
    } else {
      // Reached with lastError still null only when there are no target URLs.
      if (lastError == null) {
        lastError = new VolleyError("No urls specified");
      }
      errorListener.onErrorResponse(lastError);
    }
  }

  private void
  sendProofAndPublicKeyToAccessory(final Response.Listener<byte[]> successListener,
      final Response.ErrorListener errorListener) {
    // BigInteger.toByteArray gives two's-complement bytes, which can carry an extra leading sign
    // byte, so both values pass through Helpers.signedToUnsignedBytes before being sent.
    byte[] pubKeyBytes =
        Helpers.signedToUnsignedBytes(srpPublicKey.toByteArray());
    byte[] clientProofBytes =
        Helpers.signedToUnsignedBytes(srpClientProof.toByteArray());


    ArrayList<Tlv> tlvs = new ArrayList<>();
    tlvs.add(new Tlv(TlvType.STATE, new byte[]{0x03}));
    tlvs.add(new Tlv(TlvType.PUBLIC_KEY, pubKeyBytes));
    tlvs.add(new Tlv(TlvType.PROOF, clientProofBytes));

    JalnerelLog.d("Response", "pairing request " +
        "Send Proof and Public Key");
    Response.Listener responseListener;
    responseListener = new Response.Listener<byte[]>() {

      @Override
      public void onResponse(byte[] response) {
        JalnerelLog.d("Response",
            Helpers.bytesToHexString(response));
        try {

          ArrayList<Tlv> tlvs = Tlv.byteArrayToTlvArray(response);

          // The reply is read by position: the element at index 1 decides between an accessory
          // error and a server proof.
          if (tlvs.get(1).getType() == TlvType.ERROR) { //Error by
            // accessory
            setTlvErrorCodeValue(TlvErrorCodes
                .parseTlvErrorTypeByte
                (tlvs.get
                    (1).getValue(), 0));
            JalnerelLog.d(TAG,
                "authentication error");
            if (errorListener != null) {
              errorListener.onErrorResponse(
                  new VolleyError(context.getString(
                      R.string.pairingAuthenticationFailed)));
            }
          } else if (tlvs.get(1).getType() == TlvType.PROOF) {
            // verifyServerProof also computes srpSessionKey on success, which the final decryption
            // relies on.
            if (verifyServerProof(
                tlvs.get(1).getBigIntegerValue())) {
              JalnerelLog.d(TAG, "server proof verified");
              try {
                ArrayList<Tlv> subTlv = generateDeviceSubTlv();
                // The sub-TLV is encrypted by the same SRP client that verified the proof, so it
                // uses that exchange's keys.
                byte[] encryptedSubTlv =
                    srp6Client.encryptSubTlvAndAppendAuthTag(
                        subTlv);
                sendEncryptedData(encryptedSubTlv,
                    successListener, errorListener);
              } catch (IOException | IllegalArgumentException e) {
                lastError = new VolleyError(context.getString(
                    R.string.pairingAuthenticationFailed));
                Log.e(TAG, e.getMessage());
              }
            } else {
              Log.e(TAG, "server proof verification failed");
            }
          }
        } catch (IllegalArgumentException e) {
          // An IllegalArgumentException while parsing, such as an unknown TLV type, is reported as
          // a logging event carrying the raw reply in hex.
          HashMap<String, Object> map = new HashMap<>();
          map.put("errorMessage",
              Helpers.bytesToHexString(response));
          JalnerelApplication.mLoggingInstance.sendParseEvent
              (map, "TLV_ERROR", "bad enum type");
        }
      }
    };
    Response.ErrorListener responseErrorListener;
    // Any network failure in round two is reported as an authentication failure, and only when an
    // errorListener was supplied.
    responseErrorListener =  (new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        if (errorListener != null) {
          lastError = new VolleyError(context.getString(
              R.string.pairingAuthenticationFailed));
          errorListener.onErrorResponse(lastError);
        }
      }
    });

    PairingRequest request = new PairingRequest(targetUrls
        .get(index), Tlv
        .tlvArrayToByteArray
            (tlvs), responseListener,
        responseErrorListener);
    // No retries and a 10 second timeout, so a lost reply fails straight away instead of resending
    // a proof.
    request.setRetryPolicy(defaultRetryPolicy());
    queue.add(request);
  }

  private void
  sendEncryptedData(byte[] encryptedDataAndAuthTag,
      final Response.Listener<byte[]> successListener,
      final Response.ErrorListener errorListener) {

    ArrayList<Tlv> tlvs = new ArrayList<Tlv>();
    tlvs.add(new Tlv(TlvType.STATE, new byte[]{0x05}));
    tlvs.add(new Tlv(TlvType.ENCRYPTED_DATA,
        encryptedDataAndAuthTag));

    JalnerelLog.d("encrypted data", " pairing " +
        "request Send " +
        "encrypted data");
    JalnerelLog.d("encrypted data",
        Helpers.bytesToHexString(Tlv
            .tlvArrayToByteArray(tlvs)));

    Response.ErrorListener responseErrorListener;
    responseErrorListener = new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        lastError = new VolleyError(context.getString(
            R.string.pairingAuthenticationFailed));

        errorListener.onErrorResponse(lastError);
      }
    };

    Response.Listener responseListener;
    responseListener = new Response.Listener<byte[]>() {
      @Override
      public void onResponse(byte[] response) {
        JalnerelLog.d("Response",
            Helpers.bytesToHexString(response));
        ArrayList<Tlv> tlvs =
            Tlv.byteArrayToTlvArray(response);

        JalnerelLog.d("Response",
            Arrays.toString(tlvs.toArray()));


        // An accessory error is only logged here; because its type is not ENCRYPTED_DATA, the else
        // branch below reports the failure.
        if (tlvs.get(1).getType() == TlvType.ERROR) { //Error by
          // accessory
          JalnerelLog.d("Error",
              "authentication error");
        }
        // The && short-circuits, so decryption only runs for ENCRYPTED_DATA; a successful check
        // also sets accessoryLongTermPublicKey and accessoryPairingId, which the next line reads.
        if (tlvs.get(1).getType() ==
            TlvType.ENCRYPTED_DATA
            && verifyAccessoryPairingIdAndPublicKey(
                tlvs.get(1).getValue())) {
          try {
            storeLongTermAccessoryKeys(accessoryLongTermPublicKey, accessoryPairingId);
          } catch (Exception e) {
            // A failure to store the accessory key ends pairing with an error even though
            // verification passed.
            lastError = new VolleyError(context.getString(R.string
                .pairingAuthenticationFailed));
            errorListener.onErrorResponse(lastError);
            return;
          }
          // The caller receives the accessory pairing id, not the raw reply.
          successListener.onResponse
              (accessoryPairingId);
        } else {
          lastError = new VolleyError(context.getString(
              R.string.pairingAuthenticationFailed));
          errorListener.onErrorResponse(lastError);
        }
      }
    };
    PairingRequest request =
        new PairingRequest(targetUrls.get(index),
            Tlv.tlvArrayToByteArray(tlvs),
            responseListener, responseErrorListener);
    request.setRetryPolicy(defaultRetryPolicy());
    JalnerelLog.d("Error", "sending request " + request.toString() +
        " " + Arrays.toString(request.getBody()));

    queue.add(request);
  }

  /**
   * @param code     setup code.
   * @param salt     salt sent from accessory
   * @param srpBlobi ServerPublicKeyHex sent from accessory
   * @return whether the public key and client proof were generated
   */
  private boolean generatePublicKeyAndProof(String code,
      BigInteger srpBlobi,
      byte[] salt) {

    // SHA-512 is the hash the SRP client uses for its computations.
    SHA512Digest digest = new SHA512Digest();

    try {
      srp6Client = new SRP6Client();
      // A new SecureRandom per run gives fresh ephemeral SRP values on every attempt.
      srp6Client.init(N, g, digest, new SecureRandom());
      // "Pair-Setup" is the SRP identity and the user's setup code the password, both encoded as
      // US-ASCII.
      srpPublicKey = srp6Client.generateClientCredentials(salt,
          "Pair-Setup".getBytes(StandardCharsets.US_ASCII),
          code.getBytes(StandardCharsets.US_ASCII));

      // Stored device long-term keys are reused; on first pairing they are generated and persisted
      // before the proof is computed.
      boolean hasKeys = hasDeviceKeys();
      JalnerelLog.d(TAG, "has keys " + hasKeys);
      if (hasKeys) {
        byte[] longTermPrivateKey = getDeviceLongTermPrivateKey();
        byte[] longTermPublicKey = getDeviceLongTermPublicKey();
        srp6Client.setLongTermKeys(longTermPrivateKey, longTermPublicKey);
      } else {
        srp6Client.generateLongTermKeys();
        storeLongTermDeviceKeys(srp6Client.longTermPublicKey,
            srp6Client.longTermPrivateKey);
      }

      // Generate client proofs.
      srp6Client.calculateSecret(srpBlobi);
      // calculateSecret with the server public key must run first, because the client evidence is
      // derived from that shared secret.
      srpClientProof = srp6Client.calculateClientEvidenceMessage();

      return true;
    } catch (CryptoException e) {
      Log.e(TAG, e.getMessage(), e);
      return false;
    } catch (Exception e) {
      Log.e(TAG, e.getMessage(), e);
      return false;
    }
  }

  /**
   * Returns false on a CryptoException; srpSessionKey is only assigned when the proof matches.
   */
  private boolean verifyServerProof(BigInteger proof) {
    try {
      boolean verified = srp6Client.verifyServerEvidenceMessage(proof);
      if (verified) {
        srpSessionKey = srp6Client.calculateSessionKey();
      }
      return verified;
    } catch (CryptoException e) {
      Log.e(TAG, e.getMessage());
      return false;
    }
  }

  /**
   * The device values are generated in this order before the signature is read; any exception
   * returns null instead of a list.
   */
  private ArrayList<Tlv> generateDeviceSubTlv() {
    ArrayList<Tlv> subTlv;

    try {
      subTlv = new ArrayList<>();
      srp6Client.generateDeviceX();
      srp6Client.generateDeviceInfo(context);
      srp6Client.generateDeviceSignature();

      subTlv.add(new Tlv(TlvType.IDENTIFIER, srp6Client.devicePairingId));
      subTlv.add(new Tlv(TlvType.PUBLIC_KEY, srp6Client.longTermPublicKey));
      subTlv.add(new Tlv(TlvType.SIGNATURE, srp6Client.deviceSignature));
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }

    return subTlv;
  }

  private boolean
  verifyAccessoryPairingIdAndPublicKey(byte[] encryptedDataAndAuthTag) {
    try {
      // The reply is decrypted with the "PS-Msg06" label and the unsigned session key bytes;
      // sub-TLVs are then read by position as identifier, public key and signature.
      ArrayList<Tlv> subTlvs = Tlv.byteArrayToTlvArray(HomekitUtils
          .decryptEncryptedDataWithAuthTag(encryptedDataAndAuthTag,
              "PS-Msg06",
              Helpers.signedToUnsignedBytes(srpSessionKey.toByteArray())));
      if (srp6Client.verifyPublicKey
          (subTlvs.get(0).getValue(),
              subTlvs.get(1).getValue(),
              subTlvs.get(2).getValue())) {
        // The accessory fields are assigned only after verifyPublicKey accepts all three values.
        accessoryLongTermPublicKey = subTlvs.get(1).getValue();
        accessoryPairingId = subTlvs.get(0).getValue();
        return true;
      }
    } catch (Exception e) {
      Log.e(TAG, e.getMessage());
    }
    return false;
  }

  private static BigInteger fromHex(String hex) {
    // Parses with radix 16.
    return new BigInteger(hex, 16);
  }

  private static RetryPolicy defaultRetryPolicy() {
    return new RetryPolicy() {
      @Override
      public void retry(VolleyError error) throws VolleyError {
        if (error.getMessage() != null) {
          Log.e(TAG, error.getMessage());
        }
        throw error;
      }

      @Override
      public int getCurrentRetryCount() {
        return 0;
      }

      @Override
      public int getCurrentTimeout() {
        return 10000;
      }
    };
  }

  private boolean hasDeviceKeys() {
    return HomekitUtils.hasDeviceKeys(context);
  }

  /**
   * The parameter order is public then private, which matches the call in
   * generatePublicKeyAndProof.
   */
  private void storeLongTermDeviceKeys(byte[] pubKey, byte[] privKey)
      throws UnrecoverableEntryException {

    HomekitUtils.setDeviceLongTermPrivateKey
        ( privKey, context);
    HomekitUtils.setDeviceLongTermPublicKey(pubKey, context);
  }

  private byte[] getDeviceLongTermPrivateKey()
      throws UnrecoverableEntryException {
    return HomekitUtils
        .getDeviceLongTermPrivateKey(context);
  }

  private byte[] getDeviceLongTermPublicKey()
      throws UnrecoverableEntryException {
    return HomekitUtils
        .getDeviceLongTermPublicKey(context);
  }

  private void storeLongTermAccessoryKeys(byte[]pubKey, byte[] pairId) throws UnrecoverableEntryException {
    // The pairing id is passed before the key, the reverse of this method's parameter order.
    HomekitUtils.setAccessoryLongTermPublicKey(pairId, pubKey, context);
  }

  private void setTlvErrorCodeValue(int errorCode) {
    this.tlvErrorCodeValue = errorCode;
  }

  /**
   * 0 unless the accessory returned an ERROR TLV in reply to the start request or the proof.
   */
  public int getTlvErrorCodeValue() {
    return tlvErrorCodeValue;
  }

  /**
   * Static, so it is decoded from hex once at class initialization and is ready before any
   * instance sends its start request, even though it is declared last.
   */
  private static byte[] StartPairSetupData = Helpers.
      hexStringToByteArray("060101000101");

}
