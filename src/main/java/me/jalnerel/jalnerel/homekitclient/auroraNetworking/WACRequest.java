/*
 * Configures an unconfigured accessory over its own Wi-Fi network, then sends the device back to a
 * target network. startConfig makes a Curve25519 key pair and calls bindAuroraNetwork, which
 * connects to the accessory network, binds the process to it and starts service discovery.
 * foundService checks the target SSID and password against the accessory's reported srcvers, then
 * calls sendPublicKey. Once the accessory answers with its key, the code derives an AES-CTR key
 * and IV from the shared secret, posts the encrypted credentials and calls joinTargetNetwork.
 * Steps are coordinated through flags (sendOnce, sentPassword, hasErrored, canStartAWAC,
 * networkConnectStarted), two network callbacks and Handler timeouts, all of which stopConfig
 * tears down.
 */
package me.jalnerel.jalnerel.homekitclient.auroraNetworking;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import djb.Curve25519;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import me.jalnerel.jalnerel.Constants;
import me.jalnerel.jalnerel.Helpers;
import me.jalnerel.jalnerel.JalnerelApplication;
import me.jalnerel.jalnerel.JalnerelLog;
import me.jalnerel.jalnerel.activities.ServiceBoundActivity;
import me.jalnerel.jalnerel.homekitclient.crypto.HomekitUtils;
import me.jalnerel.jalnerel.homekitclient.networking.ip.IPScanResult;
import me.jalnerel.jalnerel.homekitclient.networking.response_models.ConfigErrorWAC;
import me.jalnerel.jalnerel.homekitclient.tlv.TlvType;

public class WACRequest implements UnconfiguredAuroraService.ServiceDiscoveryListener{
    public static boolean WAC_IN_USE = false;
    static String TAG = "WACRequest";
    /**
     * Static, so it is shared by every instance. It counts onAvailable events of the API 29+ join
     * callback and is reset in startConfig, in foundService before the key exchange, and when the
     * limit is hit.
     */
    private static int joinNetworkAttemptCounts = 0;
    /** set when joining keeps switching between networks (the join attempts ran out) */
    public boolean IsJoinNetworkLoopStabilised = false;
    /**
     * When joinNetworkAttemptCounts reaches this value, onJoinNetworkAttemptExceeded fires and the
     * counter goes back to zero.
     */
    private static final int JOIN_NETWORK_MAX_ATTEMPTS = 3;

    /**
     * Lets foundService start the key exchange at most once per instance, even when discovery
     * reports the same accessory again. Nothing here sets it back to true.
     */
    private boolean sendOnce = true;
    /**
     * Set only after the accessory accepts the encrypted credentials. joinTargetNetwork reads it
     * to choose between didCompleteConfig and a REJOINING_NETWORK error. bindAuroraNetwork reads
     * it to stop re-requesting networks.
     */
    private boolean sentPassword = false;

    /**
     * True between onAvailable and onLost of the callback from bindAuroraNetwork. foundService
     * sends nothing while it is false.
     */
    private boolean canStartAWAC = false;

    private int accessoryPort;
    private byte[] privateKey;
    private byte[] publicKey;
    /**
     * Holds 32 bytes copied from offsets 3 to 34 of the accessory's reply to the public key post.
     */
    private byte[] serverPublicKey;
    private byte[] sessionKey;
    /**
     * Curve25519 result of privateKey and serverPublicKey. It is the only secret input to the AES
     * key and IV derivation.
     */
    private byte[] sharedSecret;
    private boolean homeSyncStatus;
    private byte[] equalToReplacement;
    private String auroraDeviceId;
    private String auroraSrcvers;

    private RequestQueue queue;
    private ServiceBoundActivity context;
    private String auroraSsid;
    WifiManager wifiManager;
    private String targetSsid;
    private String targetPassword;
    private WACCallback callback;

    private UnconfiguredAuroraService unconfiguredAuroraService;
    /**
     * Candidate addresses for the accessory, tried in order using hostTries as the index.
     */
    private List<String> accessoryHosts;

    /**
     * Stays null if encryption fails before assignment, and sendEncryptedPassword then posts
     * nothing.
     */
    private byte[] encryptedMsg;

    private Handler handler;
    /**
     * Posted once, Constants.AWAC_TIMEOUT after the first Wi-Fi network becomes available. It is
     * removed only by removeCallbacksAndMessages in joinTargetNetwork and stopConfig.
     */
    private Runnable waitForInitialAuroraRunnable;

    /**
     * Never reset here. The password post therefore starts at the host that answered the public
     * key post, and skipped hosts stay skipped.
     */
    private int hostTries;
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Holds the API 29+ request made by joinNetwork, kept so it can be replaced or unregistered.
     * networkCallback holds the request from bindAuroraNetwork.
     */
    private ConnectivityManager.NetworkCallback joinNetworkCallback;
    private ConnectivityManager manager;
    /**
     * While true, joinNetwork on API 29+ issues no new request. The timeout runnable,
     * joinTargetNetwork and stopConfig clear it before joining again.
     */
    private boolean networkConnectStarted = false;
    /**
     * Makes sure waitForInitialAuroraRunnable is scheduled only once per instance, however often
     * onAvailable fires.
     */
    private boolean timeOutStarted = false;

    /**
     * One counter is shared by every request's retry policy. postMessage resets it to zero before
     * each new request.
     */
    private int awacRetryCount = 0;
    /**
     * Once true, bindAuroraNetwork's callback stops re-requesting a network when the device is on
     * some other SSID. startConfig clears it.
     */
    private boolean hasErrored;

    /**
     * Rejects a null SSID, password, accessory SSID or discovery service, but allows a null
     * callback, which is why callbacks are null-checked. new Handler() ties timeouts to the
     * constructing thread's Looper, so this must run on a thread that has one, such as the UI
     * thread.
     */
    public WACRequest(final String targetSsid, final String targetPassword, String auroraSsid,
                      ServiceBoundActivity context, UnconfiguredAuroraService unconfiguredAuroraService,
                      final WACRequest.WACCallback callback) {

        if (targetSsid == null)
            throw new IllegalArgumentException("TargetSsid cannot be null");
        if (targetPassword == null)
            throw new IllegalArgumentException("TargetPassword cannot be null");
        if (auroraSsid == null)
            throw new IllegalArgumentException("AuroraSsid cannot be null");
        if (unconfiguredAuroraService == null)
            throw new IllegalArgumentException("UnconfiguredAuroraService cannot be null");

        this.queue = Volley.newRequestQueue(context);
        context.runOnUiThread(() -> queue.start());

        this.context = context;
        this.targetSsid = targetSsid;
        this.targetPassword = targetPassword;
        this.auroraSsid = auroraSsid;

        this.callback = callback;

        wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        this.unconfiguredAuroraService = unconfiguredAuroraService;
        this.unconfiguredAuroraService.setListener(this);

        handler = new Handler();
        // Runs when the accessory was not configured in time. It clears networkConnectStarted so
        // joinNetwork can issue a fresh API 29+ request, and joins the target network with its
        // passphrase. It then schedules a TIMEDOUT error 120000 ms (two minutes) later and sets
        // hasErrored so no further accessory network requests follow.
        waitForInitialAuroraRunnable = new Runnable() {
            @Override
            public void run() {
                JalnerelLog.d(TAG, "wait for initial Aurora Runnable");
                networkConnectStarted = false;
                joinNetwork(targetSsid, false);
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.configError(ConfigErrorWAC.TIMEDOUT, WACRequest.this);
                        }
                    }
                };
                handler.postDelayed(runnable, 120000);
                hasErrored = true;
            }
        };
    }

    /**
     * Order matters: the key pair must exist before discovery can lead foundService into
     * sendPublicKey. bindAuroraNetwork is what eventually starts discovery.
     */
    public void startConfig() {
        hasErrored = false;
        JalnerelApplication.mLoggingInstance.sendParseEvent(new HashMap<>(), "DEVICE_PAIRING_WAC", "started");
        generateKeyPair();

        joinNetworkAttemptCounts = 0;
        queue.start();
        bindAuroraNetwork();
    }

    /**
     * Unregisters both network callbacks. It catches the IllegalArgumentException that
     * ConnectivityManager throws for a callback that is already unregistered, such as one the bind
     * callback removed itself. Binding to null returns the process to the default network.
     * Removing all handler messages cancels both pending timeouts. Setting hasErrored stops a late
     * onAvailable from requesting the network again.
     */
    public void stopConfig() {
        queue.stop();
        if (joinNetworkCallback != null) {
            try {
                ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(joinNetworkCallback);
            } catch(IllegalArgumentException ex) {
                Log.e(TAG, ex.getMessage());
            }
            joinNetworkCallback = null;
            networkConnectStarted = false;
        }
        if (networkCallback != null) {
            try {
                manager.unregisterNetworkCallback(networkCallback);
            } catch(IllegalArgumentException ex) {
                Log.e(TAG, ex.getMessage());
            }
            networkCallback = null;
        }
        if (Build.VERSION.SDK_INT >= 23){
            ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            JalnerelLog.d(TAG, "bound to network null");
            connectivityManager.bindProcessToNetwork(null);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ConnectivityManager.setProcessDefaultNetwork(null);
        }
        handler.removeCallbacksAndMessages(null);
        this.hasErrored = true;
    }

    /**
     * Reports progress and failures to the caller. configError can fire more than once in a run,
     * for example after a failed password post followed by joinTargetNetwork.
     */
    public static interface WACCallback {
        public void didGetKeys();
        public void didSendPassword();
        public void didCompleteConfig(String macAddress);
        public void errorLength(String ssid, int passwordCharacterLength, int passwordByteLength);
        public void errorLengthAbove2_2(String ssid, int passwordCharacterLength, int passwordByteLength);
        public void errorAmpersand();
        public void errorForbiddenCharacters();
        public void configError(ConfigErrorWAC error, WACRequest request);
        public void onJoinNetworkAttemptExceeded();
    }

    private void setAccessoryHostsAndPort(List<String> accessoryHosts, int accessoryPort) {
        this.accessoryHosts = accessoryHosts;
        this.accessoryPort = accessoryPort;
    }

    /**
     * Curve25519 private keys and public keys are both 32 bytes long.
     */
    private void generateKeyPair() {
        privateKey = new byte[32];
        publicKey = new byte[32];
        generateKeysWithoutEqualToSign();

        JalnerelLog.d(TAG, "public:  " + bytesToHex(publicKey));
    }

    private void sendPublicKey() {

        JalnerelLog.d(TAG, "Sending public key");

        // The body is 35 bytes: the three ASCII bytes "PK=" followed by the 32-byte public key.
        byte[] package_bytes = new byte[3 + publicKey.length];

        package_bytes[0] = 0x50; // P
        package_bytes[1] = 0x4b; // K
        package_bytes[2] = 0x3d; // =

        for (int i = 0; i < publicKey.length; i++) {
            package_bytes[i + 3] = publicKey[i];
        }

        postMessage(package_bytes, new PostResponse() {
            @Override
            public void success(int responseCode, byte[] response) {
                // Assumes the reply has a 3-byte prefix followed by the accessory's 32-byte key,
                // so it needs at least 35 bytes.
                serverPublicKey = new byte[32];
                String serverKey = "";
                for (int i = 0; i < 32; i++) {
                    serverPublicKey[i] = response[i + 3];
                    serverKey = serverKey + String.format("%02x", serverPublicKey[i]);
                }
                JalnerelLog.d(TAG, "recived hex str: " + serverKey + " len: " + serverPublicKey.length);
                // The order is required: the secret feeds the encryption, and the encrypted
                // message must exist before sendEncryptedPassword runs.
                generateSharedSecret();
                generateEncyptedPassword();
                if (callback != null) {
                    callback.didGetKeys();
                }
                sendEncryptedPassword();
            }
            @Override
            public void failure(int responseCode) {
                // On failure, ERROR_SENDING_PUBLICKEY is reported and hasErrored is set before
                // returning to the target network.
                JalnerelLog.d(TAG, "Error: "+ responseCode);
                JalnerelLog.d(TAG, "Error sending public key!!");
                if (callback != null) {
                    callback.configError(ConfigErrorWAC.ERROR_SENDING_PUBLICKEY, WACRequest.this);
                    hasErrored = true;
                    joinTargetNetwork();
                }
            }
        });
    }

    private void generateSharedSecret() {
        sharedSecret = new byte[32];
        // Same primitive as key generation: with the accessory's public key as third argument it
        // yields the 32-byte shared secret, and with null it yields this side's public key.
        Curve25519.curve(sharedSecret, privateKey, serverPublicKey);
    }

    /**
     * Derives key and IV from the shared secret. The key is the first 16 bytes of SHA-1 over
     * "AES-ANDROID-KEY\0" (16 bytes) plus the 32-byte secret, 48 bytes in all. The IV is the first
     * 16 bytes of SHA-1 over "AES-ANDROID-IV\0" (15 bytes) plus the secret, 47 bytes. A hashing
     * failure returns early and leaves encryptedMsg unchanged.
     */
    private void generateEncyptedPassword() {
        byte[] aes_key;
        byte[] aes_iv;

        String strAESKeyMask = "AES-ANDROID-KEY\0";
        String strAESIVMask = "AES-ANDROID-IV\0";

        byte[] aes_key_mask = strAESKeyMask.getBytes();
        byte[] aes_iv_seed = strAESIVMask.getBytes();


        byte[] key2Hash = new byte[aes_key_mask.length+sharedSecret.length];

        System.arraycopy(aes_key_mask, 0, key2Hash, 0, aes_key_mask.length);
        System.arraycopy(sharedSecret, 0, key2Hash, aes_key_mask.length, sharedSecret.length);

        try {
            aes_key = SHA_1(key2Hash);
        } catch (Exception e){
            JalnerelLog.d(TAG, "Error: ", e);
            return;
        }

        byte[] iv2Hash = new byte[aes_iv_seed.length+sharedSecret.length];

        System.arraycopy(aes_iv_seed, 0, iv2Hash, 0, aes_iv_seed.length);
        System.arraycopy(sharedSecret, 0, iv2Hash, aes_iv_seed.length, sharedSecret.length);

        System.out.println("\nIV hash:");
        try {
            aes_iv = SHA_1(iv2Hash);
            JalnerelLog.d(TAG, "AES IV " + bytesToHex(aes_iv));
        }catch (Exception e){
            JalnerelLog.d(TAG, "Error: ", e);
            return;
        }


        SecretKey secretKey = new SecretKeySpec(aes_key, "AES");
        IvParameterSpec ivParameterSpec = new IvParameterSpec(aes_iv);

        Cipher cipher = null;
        try {
            // CTR mode with no padding gives ciphertext exactly as long as the plaintext.
            cipher = Cipher.getInstance("AES/CTR/NoPadding");

            // strip the surrounding quotes from the SSID
            String ssid = targetSsid;

            // A quoted SSID such as "\"Home\"" becomes Home. An unquoted SSID is used as is.
            if (targetSsid.startsWith("\"") && targetSsid.endsWith("\"")) {
                ssid = targetSsid.substring(1, targetSsid.length() - 1);
            }

            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParameterSpec);
            // From srcvers 2.3.1 the plaintext is the TLV from generateTLVMessage. Older versions
            // get "SSID=<ssid>&PASS=<pass>&", which is 12 bytes plus both strings. For example,
            // Home and abc give 19 bytes. This format is why foundService rejects '&' for older
            // versions.
            if (Helpers.INSTANCE.versionGreaterThanOrEqualTo(auroraSrcvers, "2.3.1")) {
                encryptedMsg = cipher.update(generateTLVMessage(ssid, targetPassword));
            }else{
                String content = "SSID=" + ssid + "&PASS=" + targetPassword + "&";
                byte[] msg = content.getBytes();
                encryptedMsg = cipher.update(msg);
            }
            cipher.doFinal();


            // Decrypts the ciphertext with the same key and IV only to log the recovered length.
            // Nothing from this round trip is sent.
            Cipher cipherDecrypt = Cipher.getInstance("AES/CTR/NoPadding");
            cipherDecrypt.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);
            byte[] result = cipherDecrypt.doFinal(encryptedMsg);
            String hexString = "";
            for (int i = 0; i < result.length; i++) {
                hexString += (char)result[i];
            }

            JalnerelLog.d(TAG, "Decrypted text length: " + hexString.length());

        } catch (NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException
                | IllegalBlockSizeException | BadPaddingException | NoSuchAlgorithmException e) {
            // If an exception occurs before encryptedMsg is assigned, it keeps its old value,
            // which on a first run is null.
            JalnerelLog.d(TAG, "Error: ", e);
        }
    }

    /**
     * On success, sentPassword is set before joinTargetNetwork, so that call reports
     * didCompleteConfig. On failure, ERROR_SENDING_PASSWORD is reported, and joinTargetNetwork
     * then also reports REJOINING_NETWORK because sentPassword is still false.
     */
    private void sendEncryptedPassword() {
        if (encryptedMsg != null) {
            JalnerelLog.d(TAG, "Sending ssid to hub");

            postMessage(encryptedMsg, new PostResponse() {
                @Override
                public void success(int responseCode, byte[] response) {
                    JalnerelLog.d(TAG, "Did send password");
                    sentPassword = true;
                    if (callback != null) {
                        callback.didSendPassword();
                    }
                    joinTargetNetwork();
                }
                @Override
                public void failure(int responseCode) {
                    JalnerelLog.d(TAG, "Error: "+ responseCode);
                    JalnerelLog.d(TAG, "Error sending ssid info!!");
                    if (callback != null) {
                        callback.configError(ConfigErrorWAC.ERROR_SENDING_PASSWORD, WACRequest.this);
                        hasErrored = true;
                        joinTargetNetwork();
                    }
                }
            });
        } else {
            Log.e(TAG, "No password set!");
        }
    }

    /**
     * Clears networkConnectStarted so joinNetwork can issue a new request, and stops discovery
     * only after a successful send. Removing all handler messages cancels both the initial
     * accessory timeout and any pending TIMEDOUT error. The completion report passes
     * auroraDeviceId, which stays null if discovery never reported a device id.
     */
    public void joinTargetNetwork() {
        JalnerelLog.d(TAG, "Return to target network!");

        networkConnectStarted = false;
        if(sentPassword) {
            this.context.getService().clearAccessoryScanResults();
            unconfiguredAuroraService.stopListeningForServices();
        }

        joinNetwork(targetSsid, false);

        JalnerelLog.d(TAG, "connecting to wifi: " + targetSsid);

        handler.removeCallbacksAndMessages(null);
        if (callback != null && sentPassword) {
            callback.didCompleteConfig(auroraDeviceId);
        } else {
            if (callback != null) {
                callback.configError(ConfigErrorWAC.REJOINING_NETWORK, WACRequest.this);
            }
        }
    }

    final protected static char[] hexArray = "0123456789abcdef".toCharArray();
    /**
     * Masks each byte to 0..255 and writes the high nibble, then the low one. For example, byte
     * -85 becomes 171, giving 'a' (10) and 'b' (11), so "ab".
     */
    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Casts each byte straight to char, so negative bytes become chars from 0xFF80 up. ASCII bytes
     * such as '=' (0x3D) map exactly, which is all the '=' check in key generation needs.
     */
    private static String bytesToStr(byte[] bytes){
        String strVersion;

        strVersion ="";
        for(int i=0;i<bytes.length;++i){
            strVersion+=(char)bytes[i];
        }
        return strVersion;
    }

    /**
     * SHA-1 gives 20 bytes. Only the first 16 are kept, which is the length of an AES-128 key and
     * of one AES block for the IV.
     */
    private static byte[] SHA_1(byte[] aes_key_mask) throws NoSuchAlgorithmException {
        MessageDigest crypt = MessageDigest.getInstance("SHA1");
        crypt.update(aes_key_mask);
        byte[] aes_key_masked = crypt.digest();

        byte[] aes_key_tmp = new byte[16];
        for(int i=0;i<aes_key_tmp.length;i++){
            aes_key_tmp[i] = aes_key_masked[i];
        }

        return aes_key_tmp;
    }

    private void postMessage(final byte[] data, final PostResponse callback) {
        if (accessoryHosts != null && hostTries < accessoryHosts.size()) {
            JalnerelLog.d(TAG, "Will post message: " + bytesToStr(data));
            String hostUrl = "http://" + accessoryHosts.get(hostTries) + ":" + accessoryPort + "/";
            JalnerelLog.d(TAG, "HostURL: " + hostUrl);

            final Request request;

            Response.Listener<byte[]> responseListener = new Response.Listener<byte[]>() {
                @Override
                public void onResponse(byte[] response) {
                    JalnerelLog.d(TAG, "Response, " + response);
                    if (callback != null) {
                        // Every response Volley delivers is reported as 200. The real status code
                        // is not passed on.
                        callback.success(200, response);
                    }
                }
            };
            if (hostTries < accessoryHosts.size() - 1) {
                request = new ByteRequest(hostUrl, data, Request.Method.POST, responseListener, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "Error message:" + error.getMessage(), error);
                        hostTries++;
                        postMessage(data, callback);
                    }
                });
            } else {
                request = new ByteRequest(hostUrl, data, Request.Method.POST, responseListener, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "Error message:" + error.getMessage(), error);
                        if (callback != null) {
                            callback.failure(0);
                        }
                    }
                });
            }
            awacRetryCount = 0;
            // Each attempt waits 2000 ms. retry rethrows once the shared counter passes
            // DefaultRetryPolicy.DEFAULT_MAX_RETRIES, which ends the request and invokes the error
            // listener above.
            request.setRetryPolicy(new RetryPolicy() {
                @Override
                public int getCurrentTimeout() {
                    return 2000;
                }

                @Override
                public int getCurrentRetryCount() {
                    return awacRetryCount;
                }

                @Override
                public void retry(VolleyError error) throws VolleyError {
                    awacRetryCount ++;
                    if (awacRetryCount > DefaultRetryPolicy.DEFAULT_MAX_RETRIES) {
                        throw error;
                    }
                }
            });
            context.runOnUiThread(() -> queue.add(request));
        } else {
            Log.e(TAG, "post message exceeded hostTries");
        }
    }
    /**
     * success receives the raw response body. failure receives 0 from postMessage.
     */
    private interface PostResponse {
        void success(int responseCode, byte[] response);
        void failure(int responseCode);
    }


    /**
     * Expects a quoted SSID, because substring(1, length - 1) strips the first and last
     * characters, turning "\"Home\"" into Home. When onlyNeedsConnectToSSID is true, an open
     * network is requested, as used for the accessory. Otherwise targetPassword is set as a WPA2
     * passphrase. The WifiConfiguration built here is used only before API 29, when a network is
     * added through WifiOperation.
     */
    private void joinNetwork(String targetSSID, boolean onlyNeedsConnectToSSID) {
        JalnerelLog.d(TAG, "Join Network " + targetSSID + " " + onlyNeedsConnectToSSID);

        WifiConfiguration configuration = new WifiConfiguration();
        configuration.SSID = targetSSID;
        configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        configuration.status = WifiConfiguration.Status.DISABLED;
        configuration.priority = 4000;

        if (Build.VERSION.SDK_INT >= 29) {
            NetworkRequest request;
            if (onlyNeedsConnectToSSID) {
                WifiNetworkSpecifier specifier = new WifiNetworkSpecifier
                        .Builder()
                        .setSsid(targetSSID.substring(1, targetSSID.length() - 1))
                        .build();
                request = new NetworkRequest
                        .Builder()
                        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                        .setNetworkSpecifier(specifier)
                        .build();
            } else {
                WifiNetworkSpecifier specifier = new WifiNetworkSpecifier
                        .Builder()
                        .setSsid(targetSSID.substring(1, targetSSID.length() - 1))
                        .setWpa2Passphrase(targetPassword)
                        .build();
                request = new NetworkRequest
                        .Builder()
                        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                        .setNetworkSpecifier(specifier)
                        .build();
            }

            ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

            // Binds the process to each network this request delivers and counts the deliveries.
            // On the third, with a callback present, it resets the counter, sets
            // IsJoinNetworkLoopStabilised, logs an event and reports onJoinNetworkAttemptExceeded.
            ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);
                    manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    if (manager != null) {
                        JalnerelLog.d(TAG, "bind process to " + Helpers.INSTANCE.getNetworkSsid(context));
                        manager.bindProcessToNetwork(network);
                    }
                    joinNetworkAttemptCounts++;
                    JalnerelLog.d(TAG, "join network attempt counts " + joinNetworkAttemptCounts);
                    if (joinNetworkAttemptCounts >= JOIN_NETWORK_MAX_ATTEMPTS && callback != null) {
                        joinNetworkAttemptCounts = 0;
                        IsJoinNetworkLoopStabilised = true;
                        JalnerelApplication.mLoggingInstance.sendFirebaseEvent("AddAccessory", "android10_network_loop");
                        callback.onJoinNetworkAttemptExceeded();
                    }
                }
            };
            // Only one join request is issued until networkConnectStarted is cleared. Any earlier
            // join callback is unregistered first, so at most one join request stays registered at
            // a time.
            if (connectivityManager != null && !networkConnectStarted) {
                JalnerelLog.d(TAG, "connectivityManager: connect to " + targetSSID.substring(1, targetSSID.length() - 1));
                networkConnectStarted = true;
                if (joinNetworkCallback != null) {
                    try {
                        connectivityManager.unregisterNetworkCallback(joinNetworkCallback);
                    } catch(IllegalArgumentException ex) {
                        Log.e(TAG, ex.getMessage());
                    }
                }
                joinNetworkCallback = networkCallback;
                connectivityManager.requestNetwork(request, networkCallback);
            }
        } else {
            // Before API 29, the saved network whose SSID matches exactly in quoted form is
            // enabled, and the method returns at the first match. An open-network join also raises
            // that entry's priority to 4000. If nothing matches, only an open-network join adds a
            // new configuration; a target-network join does nothing.
            List<WifiConfiguration> configurationList = wifiManager.getConfiguredNetworks();
            if (configurationList != null) {
                for (WifiConfiguration c : configurationList) {
                    if (c.SSID != null && c.SSID.equals(targetSSID)) {
                        JalnerelLog.d(TAG, "matched ssid");
                        if (onlyNeedsConnectToSSID) {
                            c.priority = 4000;
                            int updatedNetworkId = wifiManager.updateNetwork(c);
                            if (updatedNetworkId != -1) {
                                wifiManager.enableNetwork(updatedNetworkId, true);  // enable that network
                                JalnerelLog.d(TAG, "Connected to wifi: !" + targetSSID);
                            } else {
                                wifiManager.enableNetwork(c.networkId, true);
                                JalnerelLog.d(TAG, "Could not update network");
                            }
                        } else {
                            wifiManager.enableNetwork(c.networkId, true);
                        }
                        return;
                    } else {
                        Log.v(TAG, "not matched ssid");
                    }
                }
            }
            //If list is null or SSID was not found, add it
            if (onlyNeedsConnectToSSID) {
                WifiOperation task = new WifiOperation(this, configuration);
                task.execute();
            }
        }
    }

    /**
     * Requests any Wi-Fi network, replacing an earlier request from this method, and then asks
     * joinNetwork to connect to the accessory SSID. On API 29+, a repeat call reaches joinNetwork
     * with networkConnectStarted still true, so no second join request is made. Before API 21,
     * only the joinNetwork step runs.
     */
    private void bindAuroraNetwork() {
        if (Build.VERSION.SDK_INT >= 21) {
            NetworkRequest.Builder builder = new NetworkRequest.Builder();

            if (manager == null) {
                JalnerelLog.d(TAG, "manager null");
                manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            }

            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            NetworkRequest request = builder.build();
            if (networkCallback != null) {
                try {
                    JalnerelLog.d(TAG, "unregister network");
                    manager.unregisterNetworkCallback(networkCallback);
                } catch(IllegalArgumentException ex) {
                    Log.e(TAG, ex.getMessage());
                }
                networkCallback = null;
            }

            networkCallback = new ConnectivityManager.NetworkCallback() {
                 @Override
                 public void onAvailable(Network network) {
                     // Any available Wi-Fi network sets this flag. foundService additionally
                     // checks that the current SSID is the accessory's.
                     canStartAWAC = true;
                     WifiInfo wifiInfo = wifiManager .getConnectionInfo();
                     if (wifiInfo != null) {
                         JalnerelLog.d(TAG, "Connected to network " + wifiInfo.getSSID());
                     } else {
                         JalnerelLog.d(TAG, "Connected to network null");
                     }
                     // getSSID reports the name in quotes, so auroraSsid is wrapped in quotes
                     // before comparing.
                     if (wifiInfo != null && wifiInfo.getSSID().equals("\"" + auroraSsid + "\"")) {
                         if (Build.VERSION.SDK_INT >= 23) {
                             JalnerelLog.d(TAG, "bound to network " + network.toString());
                             manager.bindProcessToNetwork(network);
                         } else {
                             ConnectivityManager.setProcessDefaultNetwork(network);
                         }
                         try {
                             JalnerelLog.d(TAG, "Bound to aurora");
                             unconfiguredAuroraService.listenForUnconfiguredServices();
                         } catch (Exception e) {
                             e.printStackTrace();
                         }
                     } else {
                         // On another network, this callback unregisters itself but still binds
                         // the process there and stops discovery. Until the password is sent or an
                         // error is recorded, it registers a fresh request by calling
                         // bindAuroraNetwork again, repeating until the accessory network shows
                         // up.
                         try {
                             manager.unregisterNetworkCallback(this);
                         } catch(IllegalArgumentException ex) {
                             Log.e(TAG, ex.getMessage());
                         }
                         if (Build.VERSION.SDK_INT >= 23) {
                             ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                             JalnerelLog.d(TAG, "bound to network " + network.toString());
                             connectivityManager.bindProcessToNetwork(network);
                         } else {
                             ConnectivityManager.setProcessDefaultNetwork(network);
                         }
                         unconfiguredAuroraService.stopListeningForServices();
                         if (wifiInfo != null && !sentPassword && !hasErrored) {
                             JalnerelLog.d(TAG, "resursive call to bind AuroraNetwork");
                             bindAuroraNetwork();
                         }
                     }
                     // The fallback timeout is scheduled on the first network availability, not
                     // when startConfig runs.
                     if(!timeOutStarted) {
                         timeOutStarted = true;
                         handler.postDelayed(waitForInitialAuroraRunnable, Constants.AWAC_TIMEOUT);
                     }
                 }
                 @Override
                 public void onLost(Network network) {
                     // Losing the network blocks sending, stops discovery and unbinds the process
                     // so traffic uses the default network again.
                     JalnerelLog.d(TAG, "Disconnected from network");
                     canStartAWAC = false;
                     unconfiguredAuroraService.stopListeningForServices();
                     if (Build.VERSION.SDK_INT >= 23) {
                         ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                         JalnerelLog.d(TAG, "bound to network null");
                         connectivityManager.bindProcessToNetwork(null);
                     } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                         ConnectivityManager.setProcessDefaultNetwork(null);
                     }
                     super.onLost(network);
                 }
             };
             manager.requestNetwork(request, networkCallback);
        }
        joinNetwork("\"" + auroraSsid + "\"", true);
    }

    //Service discovery

    @Override
    public void removedService(IPScanResult serviceInfo) {

    }

    /**
     * Keeps the device id and srcvers from this report when present. Validation uses this report's
     * srcvers, so a report without one falls to the strictest branch. Sending starts only if the
     * credentials pass, the service has an IPv4 address, a network is available, the device is on
     * the accessory SSID and no send has started yet.
     */
    @Override
    public void foundService(IPScanResult serviceInfo) {

        JalnerelLog.d(TAG, "Found service: " + serviceInfo);

        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        JalnerelLog.d(TAG, "Network: " + wifiInfo.getSSID() + ", " + auroraSsid + ", " + targetSsid);

        String deviceId = serviceInfo.getDeviceid();
        String srcvers = serviceInfo.getSrcvers();

        if (deviceId != null) {
            JalnerelLog.d(TAG, "DeviceID: " +  deviceId);
            auroraDeviceId = deviceId;
        }

        if (srcvers != null) {
            JalnerelLog.d(TAG, "srcvers: " + srcvers);
            auroraSrcvers = srcvers;
        }

        // strip the surrounding quotes from the SSID
        String ssid = targetSsid;

        if (targetSsid.startsWith("\"") && targetSsid.endsWith("\"")) {
            ssid = targetSsid.substring(1, targetSsid.length() - 1);
        }

        boolean msgCouldBee;

        // Limits by version. From 2.3.1: SSID at most 32 bytes and password at most 64. For "2.2":
        // the same limits and no '&'. For "2.1": no '&' and at most 38 bytes combined. For any
        // other or null version: none of & $ " \ ` and at most 38 bytes combined. For example,
        // SSID Home (4 bytes) with a 34-byte password passes, and a 35-byte one fails.
        if (srcvers!=null && Helpers.INSTANCE.versionGreaterThanOrEqualTo(srcvers, "2.3.1")){
            if (ssid.getBytes().length > 32 || targetPassword.getBytes().length > 64) {
                msgCouldBee = false;
                // Passes the password's character count and byte count separately, since non-ASCII
                // characters take more than one byte each.
                callback.errorLengthAbove2_2(ssid, targetPassword.length(), targetPassword.getBytes().length);
            } else {
                msgCouldBee = true;
            }
        } else if (srcvers != null && srcvers.equals("2.2")){
            if(ssid.contains("&") || targetPassword.contains("&")){
                msgCouldBee = false;
                callback.errorAmpersand();
            }else if (ssid.getBytes().length > 32 || targetPassword.getBytes().length > 64) {
                msgCouldBee = false;
                callback.errorLengthAbove2_2(ssid, targetPassword.length(), targetPassword.getBytes().length);
            }else {
                msgCouldBee = true;
            }
        } else if (srcvers != null && srcvers.equals("2.1")){
            if(ssid.contains("&") || targetPassword.contains("&")){
                msgCouldBee = false;
                callback.errorAmpersand();
            }else if (targetPassword.getBytes().length + ssid.getBytes().length > 38){
                msgCouldBee = false;
                callback.errorLength(ssid, targetPassword.length(), targetPassword.getBytes().length);
            } else {
                msgCouldBee = true;
            }
        } else {
            if (ssid.contains("&") || ssid.contains("$") || ssid.contains("\"") || ssid.contains("\\") || ssid.contains("`")) {
                msgCouldBee = false;
                callback.errorForbiddenCharacters();
            } else if (targetPassword.contains("&") || targetPassword.contains("$") || targetPassword.contains("\"") || targetPassword.contains("\\") || targetPassword.contains("`")){
                msgCouldBee = false;
                callback.errorForbiddenCharacters();
            }
            else if (targetPassword.getBytes().length + ssid.getBytes().length > 38){
                msgCouldBee = false;
                callback.errorLength(ssid, targetPassword.length(), targetPassword.getBytes().length);
            } else {
                msgCouldBee = true;
            }
        }

        boolean requiredInetAddressParsed = serviceInfo.getInet4Address() != null;
        JalnerelLog.d(TAG, "Can join network: " + msgCouldBee);
        if (msgCouldBee) {
            JalnerelLog.d(TAG, "requiredInetAddressParsed: " + requiredInetAddressParsed);
            if (requiredInetAddressParsed) {
                JalnerelLog.d(TAG, "canStartAWAC: " + canStartAWAC);
                JalnerelLog.d(TAG, "wifiInfo.getSSID(): " + wifiInfo.getSSID());
                JalnerelLog.d(TAG, "auroraSsid: " + auroraSsid);
                JalnerelLog.d(TAG, "wifiInfo.getSSID() == auroraSsid: " + wifiInfo.getSSID().equals("\"" + auroraSsid + "\""));
                if (canStartAWAC && wifiInfo.getSSID().equals("\"" + auroraSsid + "\"")) {
                    JalnerelLog.d(TAG, "sendOnce: " + sendOnce);
                    if (sendOnce) {
                        JalnerelLog.d(TAG, "prepare host and port");
                        sendOnce = false;

                        // The host list and unconfigured port come from this report. The counter
                        // is reset so the coming target-network join starts counting from zero.
                        final List<String> hosts = Helpers.INSTANCE.getHostStrings(serviceInfo);

                        setAccessoryHostsAndPort(hosts, serviceInfo.getUnconfiguredPort());
                        joinNetworkAttemptCounts = 0;
                        sendPublicKey();
                    }
                }
            }
        } else {
            // Incompatible credentials unbind the process and stop discovery. The caller then gets
            // SSID_NOT_COMPATIBLE in addition to the specific error above.
            if (Build.VERSION.SDK_INT >= 23){
                ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                JalnerelLog.d(TAG, "bound to network null");
                connectivityManager.bindProcessToNetwork(null);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ConnectivityManager.setProcessDefaultNetwork(null);
            }
            unconfiguredAuroraService.stopListeningForServices();
            callback.configError(ConfigErrorWAC.SSID_NOT_COMPATIBLE, WACRequest.this);
        }
    }

    /**
     * Draws new private keys until neither key's bytes contain 0x3D ('='). With 64 roughly random
     * bytes, about one draw in five is rejected, so the loop usually ends after one or two draws.
     */
    private void generateKeysWithoutEqualToSign() {
        HomekitUtils.getSecureRandom().nextBytes(privateKey);
        Curve25519.curve(publicKey, privateKey, null);
        while (bytesToStr(publicKey).contains("=") || bytesToStr(privateKey).contains("=")) {
            JalnerelLog.d(TAG, "Removing = sign from public or private keys");
            HomekitUtils.getSecureRandom().nextBytes(privateKey);
            Curve25519.curve(publicKey, privateKey, null);
        }
    }

    /**
     * Builds two records, each a type byte (the TlvType ordinal), a length byte, a 0x00 byte, then
     * the data: IDENTIFIER for the SSID and SALT for the password. Home and abc give 3+4+3+3 = 13
     * bytes. write(int) keeps only the low 8 bits of a length, and foundService's 32- and 64-byte
     * limits for this format keep both lengths within that range.
     */
    private byte[] generateTLVMessage(String ssid, String pass) {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            baos.write(TlvType.IDENTIFIER.ordinal());
            baos.write(ssid.getBytes().length);
            baos.write(0x00);
            baos.write(ssid.getBytes());
            baos.write(TlvType.SALT.ordinal());
            baos.write(pass.getBytes().length);
            baos.write(0x00);
            baos.write(pass.getBytes());
        } catch (IOException e) {
            Log.e(TAG, "byte array error: ", e);
        }
        JalnerelLog.d(TAG, " =============== BYTE ARRAY : "+baos.toByteArray().toString());
        return baos.toByteArray();
    }
}
