/*
 * Serves two CoAP resources on port 5683 that act as a device: a setup resource that exchanges
 * public keys and checks a pairing code, and a control resource that answers each request with the
 * next queued Command. Both resources share one EncryptedSession, so the setup exchange must
 * happen first, and pairing and control payloads are then encrypted with the ciphers it created.
 * Commands are queued with addReadCommand for GET and addWriteCommand for PUT, and each request
 * consumes at most one.
 */
package me.jalnerel.jalnerel.homekitclient.networking.coap;

import com.mbed.coap.exception.CoapCodeException;
import com.mbed.coap.packet.Code;
import com.mbed.coap.server.CoapExchange;
import com.mbed.coap.server.CoapServer;
import com.mbed.coap.utils.CoapResource;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.PriorityQueue;
import java.util.Queue;

import me.jalnerel.jalnerel.JalnerelLog;
import me.jalnerel.jalnerel.homekitclient.networking.EncryptedSession;
import me.jalnerel.jalnerel.homekitclient.networking.light_talk.Command;
import me.jalnerel.jalnerel.homekitclient.networking.thread.ThreadConnection;
import me.jalnerel.jalnerel.homekitclient.networking.thread.TlvHelpers;

public class MockCoapServer {

    private static String Tag = "MockCoapServer";
    private CoapServer coapServer;
    /**
     * Returned in the setup response after a matching pairing code; the getter hands out this same
     * array.
     */
    private byte[] authenticationToken = new byte[16];
    private String pairingCode = "11122333";

    /**
     * Without a comparator, a PriorityQueue polls Commands by their natural ordering, not by
     * insertion order.
     */
    private Queue<Command> readCommandQueue = new PriorityQueue<>();
    private Queue<Command> writeCommandQueue = new PriorityQueue<>();

    /**
     * Kept across stopServer and startServer, unlike the queues, so a restarted server keeps the
     * session's last state.
     */
    private EncryptedSession encryptedSession = new EncryptedSession();

    public byte[] getAuthenticationToken() {
        return authenticationToken;
    }

    public String getPairingCode() {
        return pairingCode;
    }

    public void startServer() throws IOException {
        // Calling again while running does nothing. The queues are cleared only on a real start,
        // so commands added before that are dropped.
        if (coapServer == null) {
            readCommandQueue.clear();
            writeCommandQueue.clear();

            coapServer = CoapServer.builder().transport(5683).build();

            coapServer.addRequestHandler(ThreadConnection.EncryptionSetupUrl, new EncryptionSetupCoapResource());
            coapServer.addRequestHandler(ThreadConnection.ControlUrl, new ControlCoapResource());

            coapServer.start();
        }
    }

    public void stopServer() {
        if (coapServer != null) {
            coapServer.stop();
            // Clearing the field lets a later startServer build a new server.
            coapServer = null;
        }
    }

    public void addReadCommand(Command command) {
        readCommandQueue.add(command);
    }

    public void addWriteCommand(Command command) {
        writeCommandQueue.add(command);
    }

    public InetSocketAddress getInetSocketAddress() {
        // Valid only while started, since coapServer is null otherwise.
        return coapServer.getLocalSocketAddress();
    }

    class EncryptionSetupCoapResource extends CoapResource  {


        @Override
        public void get(CoapExchange coapExchange) throws CoapCodeException {
            JalnerelLog.d(Tag, "EncryptionSetupCoapResource get");
        }

        @Override
        public void put(CoapExchange coapExchange) throws CoapCodeException {
            JalnerelLog.d(Tag, "EncryptionSetupCoapResource put");
            try {
                byte[] payload = coapExchange.getRequest().getPayload();
                // The same resource serves requests from before and after the session is
                // established, so the payload is decrypted only in the second case.
                // A new plaintext key exchange (type 257 with a 32-byte key) from a client that
                // reconnected is not decrypted.
                if (encryptedSession.isEstablished()
                        && !(payload.length == 36 && TlvHelpers.ExtractTypeFromPayload(payload) == 257)) {
                    payload = encryptedSession.decrypt(payload);
                }

                // The type is read again from the payload after any decryption above.
                short tlvType = TlvHelpers.ExtractTypeFromPayload(payload);
                if (tlvType == 257) {
                    byte[] value = TlvHelpers.ExtractValueFromPayload((short) 257, payload);
                    // The server's key pair is generated before the client's key goes to
                    // initializeCiphers. The reply carrying the server key is not encrypted, so
                    // the client can read it before it has ciphers of its own.
                    byte[] publicKeyBytes = encryptedSession.generatePublicAndPrivateKey();
                    encryptedSession.initializeCiphers(value);

                    coapExchange.getResponse().setPayload(TlvHelpers.BuildTlvPayload((short) 257, publicKeyBytes));

                    coapExchange.setResponseCode(Code.C205_CONTENT);
                    coapExchange.sendResponse();
                    return;

                }

                if (tlvType == 259) {
                    byte[] value = TlvHelpers.ExtractValueFromPayload((short) 259, payload);
                    // The bytes are decoded with the platform default charset before comparison
                    // with pairingCode.
                    String code = new String(value);
                    if (code.equals(pairingCode)) {
                        // Both outcomes are encrypted replies: a match returns a 0x0104 TLV
                        // holding the authentication token, and a mismatch returns a 0x01F1 TLV
                        // holding one byte.
                        coapExchange.getResponse().setPayload(encryptedSession.encrypt(TlvHelpers.BuildTlvPayload((short) 0x0104, authenticationToken)));
                    } else {
                        byte[] error = new byte[] {0x04};
                        coapExchange.getResponse().setPayload(encryptedSession.encrypt(TlvHelpers.BuildTlvPayload((short) 0x01F1, error)));
                    }
                }

                // A payload of any other type still gets 2.05 Content, with no payload set.
                coapExchange.setResponseCode(Code.C205_CONTENT);
                coapExchange.sendResponse();

            } catch (Exception e) {
                // On failure, for example a payload that does not decrypt, the error is logged and
                // no response is sent from here.
                e.printStackTrace();
                JalnerelLog.e(Tag, e.getMessage());
            }
        }

    }

    class ControlCoapResource extends CoapResource {

        @Override
        public void put(CoapExchange coapExchange) throws CoapCodeException {
            // poll returns null on an empty queue, and the reply is then 2.05 Content with no
            // payload.
            Command command = writeCommandQueue.poll();
            encryptedSession.decrypt(coapExchange.getRequest().getPayload());

            if (command != null) {
                try {
                    byte[] response = command.toByteArray(true);
                    coapExchange.getResponse().setPayload(encryptedSession.encrypt(response));

                } catch (IOException e) {
                    e.printStackTrace();
                    JalnerelLog.d(Tag, "ControlCoapResource error building command bytes " + e.getMessage());
                }
            }
            coapExchange.setResponseCode(Code.C205_CONTENT);
            coapExchange.sendResponse();

        }

        @Override
        public void get(CoapExchange coapExchange) throws CoapCodeException {
            // Same flow as put, drawing from the read queue instead.
            Command command = readCommandQueue.poll();
            encryptedSession.decrypt(coapExchange.getRequest().getPayload());

            if (command != null) {
                try {
                    byte[] response = command.toByteArray(true);
                    coapExchange.getResponse().setPayload(encryptedSession.encrypt(response));

                } catch (IOException e) {
                    e.printStackTrace();
                    JalnerelLog.d(Tag, "ControlCoapResource error building command bytes " + e.getMessage());
                }
            }
            coapExchange.setResponseCode(Code.C205_CONTENT);
            coapExchange.sendResponse();
        }
    }
}
