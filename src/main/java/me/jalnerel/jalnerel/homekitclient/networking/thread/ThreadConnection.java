/*
 * Keeps an encrypted CoAP session with one accessory found by a Thread scan. connect queues
 * synchronousConnect on a single-thread executor, which builds a CoapClient for the scanned host
 * and port. It then exchanges public keys on the setup resource to initialize the session's
 * ciphers, and proves the pairing with a token or a pairing code before marking the connection
 * Connected. After that, reads and writes go through sendControlPayload, which encrypts each
 * payload, sends it to the control resource as a GET or PUT under a lock, and decrypts the reply.
 * Connection callbacks are posted to the main thread.
 */
package me.jalnerel.jalnerel.homekitclient.networking.thread;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.mbed.coap.client.CoapClient;
import com.mbed.coap.client.CoapClientBuilder;
import com.mbed.coap.exception.CoapException;
import com.mbed.coap.packet.CoapPacket;
import com.mbed.coap.transmission.CoapTimeout;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.ListIterator;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

import me.jalnerel.jalnerel.JalnerelApplication;
import me.jalnerel.jalnerel.JalnerelLog;
import me.jalnerel.jalnerel.homekitclient.crypto.Helpers;
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryConnection;
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryConnectionCallback;
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryConnectionState;
import me.jalnerel.jalnerel.homekitclient.networking.EncryptedSession;
import me.jalnerel.jalnerel.homekitclient.networking.light_talk.LightTalkConnection;
import me.jalnerel.jalnerel.homekitclient.tlv.TlvErrorCodes;

public class ThreadConnection extends LightTalkConnection {
    public static String TAG = ThreadConnection.class.getSimpleName();
    private ThreadScanResult threadScanResult;
    private CoapClient coapClient;
    /**
     * Serializes connect attempts made on this connection.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Held for each whole encrypt, send and decrypt exchange, so control requests from different
     * threads cannot interleave on the shared session.
     */
    private final ReentrantLock readWriteLock = new ReentrantLock();
    /**
     * Bound to the main looper, so connection callbacks always run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private EncryptedSession encryptedSession;
    /**
     * A reply equal to exactly these bytes is taken as the accessory's failed-encryption answer
     * and is not decrypted.
     */
    private static final byte[] failedEncryptionBytes = {0x00, 0x01, 0x00, 0x00, 0x00, 0x03, 0x00, 0x01, 0x01};

    /**
     * CoAP resource paths. Control traffic goes to ControlUrl; key exchange, authentication and
     * pairing removal go to EncryptionSetupUrl.
     */
    public static String ControlUrl = "/nlltpdu";
    public static String EncryptionSetupUrl = "/nlsecure";

    /**
     * Starts Disconnected, which synchronousConnect requires before it will connect.
     */
    public ThreadConnection(ThreadScanResult device) {
        super(device);
        this.threadScanResult = device;
        encryptedSession = new EncryptedSession();
        this.connectionState = AccessoryConnectionState.Disconnected;
    }

    @Override
    public void connect() {
        JalnerelLog.d(TAG, "connect");
        executor.execute(this::synchronousConnect);
    }

    @Override
    public void disconnect(String accessoryPairingId, String reason) {
        JalnerelLog.d(TAG, "disconnect");
        // The state changes before the client closes, so isConnected is already false for any
        // control request that arrives during the close.
        setConnectionState(AccessoryConnectionState.Disconnected,null);
        try {
            coapClient.close();
        } catch (IllegalStateException | NullPointerException e) {
            JalnerelLog.e(TAG,e.getMessage());
        }
        coapClient = null;
    }

    @Override
    public boolean isConnected() {
        return this.connectionState == AccessoryConnectionState.Connected;
    }

    @Override
    public boolean isConnecting() {
        return this.connectionState == AccessoryConnectionState.Connecting;
    }

    @Override
    public boolean isDisconnected() {
        return this.connectionState == AccessoryConnectionState.Disconnected;
    }

    @Override
    public String accessoryPairingId() {
        return threadScanResult.accessoryPairingId();
    }

    @Override
    public AccessoryConnection.ConnectionType getConnectionType() {
        return AccessoryConnection.ConnectionType.ThreadConnection;
    }

    public CoapClient getCoapClient(){
        return coapClient;
    }

    /**
     * Posting to the main thread means the callbacks run after this method returns. An exception
     * from one callback ends the loop, so the later callbacks are not told.
     */
    @Override
    protected synchronized void onConnected(final AccessoryConnection connection) {
        handler.post(() -> {
            try {
                ListIterator<AccessoryConnectionCallback> iterator = accessoryConnectionCallbacks.listIterator();
                while (iterator.hasNext()) {
                    AccessoryConnectionCallback connectionCallback = iterator.next();
                    connectionCallback.onConnected(connection);
                }
            } catch (Exception err) {
                JalnerelLog.e(TAG, "Error calling onConnected callback with error: " + err.getMessage());
                err.printStackTrace();
            }
        });
    }

    /**
     * Unlike onConnected, each callback is wrapped in its own try, so one failing callback does
     * not stop the rest.
     */
    @Override
    protected synchronized void onDisconnected(final Exception error) {
        handler.post(() -> {
            ListIterator<AccessoryConnectionCallback> iterator = accessoryConnectionCallbacks.listIterator();
            while (iterator.hasNext()) {
                try {
                    AccessoryConnectionCallback connectionCallback = iterator.next();
                    connectionCallback.onDisconnected(error);
                } catch (Exception err) {
                    JalnerelLog.e(TAG, "Error calling onConnected callback with error: " + err.getMessage());
                    err.printStackTrace();
                }
            }
        });
    }

    /*********************************** Synchronous Methods ************************************/

    public void synchronousConnect() {
        // Only a Disconnected connection connects; a call while Connecting or Connected does
        // nothing.
        if (this.connectionState ==  AccessoryConnectionState.Disconnected) {
            // Clears any client left from an earlier attempt before the new one is built.
            disconnect(this.accessoryPairingId(), null);
            this.setConnectionState(AccessoryConnectionState.Connecting, null);

            try {
                Log.d(TAG, "synchronousConnect starting: " + threadScanResult);
                coapClient = CoapClientBuilder.newBuilder(new InetSocketAddress(threadScanResult.getHost(), threadScanResult.getPort()))
                        .timeout(new CoapTimeout())
                        .build();

                Log.d(TAG, "synchronousConnect sending public key: " + threadScanResult);
                // Order matters: the key exchange initializes the session's ciphers, and
                // sendAuthenticationTlv needs them to encrypt its payload.
                sendPublicKey();

                Log.d(TAG, "synchronousConnect sending authentication TLV: " + threadScanResult);
                sendAuthenticationTlv();

                Log.d(TAG, "synchronousConnect setting connection state: " + threadScanResult);
                this.setConnectionState(AccessoryConnectionState.Connected, null);
                Log.d(TAG, "synchronousConnect finished: " + threadScanResult);

                JalnerelApplication.mLoggingInstance.sendFirebaseEvent("THREAD_CONNECTION_FOUND", "connected");

            } catch (Exception e) {
                // Any failure in building the client, the key exchange or authentication lands
                // here. The state goes back to Disconnected with the error and the client is
                // closed, so a later connect can start over.
                e.printStackTrace();
                Log.e(TAG, "synchronousConnect failed: " + e.getMessage());
                this.setConnectionState(AccessoryConnectionState.Disconnected, e);

                JalnerelApplication.mLoggingInstance.sendFirebaseEvent("THREAD_CONNECTION_FOUND", "not_connected");

                this.disconnect(this.accessoryPairingId(), e.getMessage());
            }
        }
    }

    /**
     * Sends the newly generated public key as TLV type 257 by PUT, then reads the value of the
     * same type from the reply to set up the ciphers.
     */
    private void sendPublicKey() throws Exception {
        // TLV to send public key and get public key from accessory
        byte[] publicKey = encryptedSession.generatePublicAndPrivateKey();
        byte[] sendPublicKeyBytes = TlvHelpers.BuildTlvPayload((short) 257, publicKey);

        CoapPacket response = coapClient.resource(EncryptionSetupUrl).payload(sendPublicKeyBytes, (short) 0).sync().put();
        encryptedSession.initializeCiphers(TlvHelpers.ExtractValueFromPayload((short) 257, response.getPayload()));
    }

    private void sendAuthenticationTlv() throws Exception {
        byte[] encryptionPayload;
        // When no pairing code is set, the stored authentication token is sent as type 260;
        // otherwise the pairing code's bytes are sent as type 259.
        if (pairingCode == null)
            encryptionPayload = TlvHelpers.BuildTlvPayload((short) 260, authenticationToken);
        else
            encryptionPayload = TlvHelpers.BuildTlvPayload((short) 259, pairingCode.getBytes());

        byte[] encryptedBytes = encryptedSession.encrypt(encryptionPayload);
        CoapPacket response = coapClient.resource(EncryptionSetupUrl).payload(encryptedBytes, (short) 0).sync().put();
        byte[] responsePayload = encryptedSession.decrypt(response.getPayload());
        short responseTlv = TlvHelpers.ExtractTypeFromPayload(responsePayload);

        // Success is a 497 reply holding exactly one zero byte: {0x00} passes, while {0x01} or a
        // longer value fails. A 260 reply also succeeds, and its value becomes the token used on
        // the next connect without a pairing code. Any other type fails.
        boolean error = true;
        if (responseTlv == 497){
            byte[] successPayload = TlvHelpers.ExtractValueFromPayload(responseTlv, responsePayload);
            if (successPayload.length == 1 && successPayload[0] == 0)
                error = false;
        }else if (responseTlv == 260){
            error = false;
            authenticationToken = TlvHelpers.ExtractValueFromPayload(responseTlv, responsePayload);
        }

        // A refusal carries the authentication error's code, as an IP pair setup's failure does.
        if (error)
            throw new Exception(Byte.toString(TlvErrorCodes.AUTHENTICATION.getValue()));
    }

    public byte[] writeToControl(byte[] bytesToWrite) throws ThreadConnectionExceptions.ThreadConnectionException {
        return sendControlPayload(bytesToWrite, true);
    }

    /**
     * Throws DisconnectedWriteException unless the state is Connected. shouldPut selects PUT for
     * writes and GET for reads; both send the same encrypted body.
     */
    private byte[] sendControlPayload(byte[] bytesToWrite, boolean shouldPut) throws ThreadConnectionExceptions.ThreadConnectionException {
        if (isConnected()) {
            byte[] returnedBytes = new byte[0];

            readWriteLock.lock();
            try {
                JalnerelLog.d(TAG,"Writing command bytes: " + Helpers.bytesToHexString(bytesToWrite));
                byte[] encryptedBytes = encryptedSession.encrypt(bytesToWrite);
                if (shouldPut) {
                    CoapPacket response = coapClient.resource(ControlUrl).payload(encryptedBytes, (short) 0).sync().put();
                    returnedBytes = response.getPayload();
                    JalnerelLog.d(TAG,"Write returned bytes: " + Helpers.bytesToHexString(returnedBytes));
                } else {
                    CoapPacket response = coapClient.resource(ControlUrl).payload(encryptedBytes, (short) 0).sync().get();
                    returnedBytes = response.getPayload();
                    JalnerelLog.d(TAG,"Read bytes: " + Helpers.bytesToHexString(returnedBytes));

                }
                // The failed-encryption reply becomes an empty array, which the request side
                // treats as no result; any other reply is decrypted.
                if (isFailedEncryption(returnedBytes))
                    returnedBytes = new byte[0];
                else
                    returnedBytes = encryptedSession.decrypt(returnedBytes);
            } catch (CoapException e) {
                // CoAP errors are reported as UnknownException, and the finally block releases the
                // lock in every case.
                e.printStackTrace();
                throw new ThreadConnectionExceptions.UnknownException();
            } finally {
                readWriteLock.unlock();
            }
            return returnedBytes;
        }
        throw new ThreadConnectionExceptions.DisconnectedWriteException();
    }

    public byte[] readFromControl(byte[] bytesToRead) throws ThreadConnectionExceptions.ThreadConnectionException {
        return sendControlPayload(bytesToRead, false);
    }

    /**
     * Encrypts a TLV of type 262 with an empty value and PUTs it to the setup resource; the reply
     * is not read. It does not go through sendControlPayload, so it takes no lock and makes no
     * state check.
     */
    public void deletePairing() throws ThreadConnectionExceptions.ThreadConnectionException {
        try {
            byte[] removePairingPayload = TlvHelpers.BuildTlvPayload((short) 262, new byte[]{});
            byte[] encryptedBytes = encryptedSession.encrypt(removePairingPayload);

            coapClient.resource(EncryptionSetupUrl).payload(encryptedBytes, (short) 0).sync().put();
        } catch (CoapException e) {
            throw new ThreadConnectionExceptions.UnknownException();
        }
    }

    private boolean isFailedEncryption(byte[] returnedBytes){
        return Arrays.equals(returnedBytes, failedEncryptionBytes);
    }

    @Override
    public boolean shouldProvisionToThreadNetwork() {
        return true;
    }
}
