/*
 * Carries CoAP packets over one UDP socket, encrypting each outgoing packet and decrypting each
 * incoming datagram whenever the shared EncryptedSession reports it is established, and passing
 * bytes through unchanged before that. start opens the socket and launches a reader thread that
 * receives, trims, decrypts, parses and hands each packet to the CoapReceiver. sendPacket0 and
 * getLocalSocketAddress need start to have run first, and stop closes the socket, which ends the
 * reader thread.
 */
package me.jalnerel.jalnerel.homekitclient.networking.coap;

import com.mbed.coap.exception.CoapException;
import com.mbed.coap.packet.CoapPacket;
import com.mbed.coap.transport.BlockingCoapTransport;
import com.mbed.coap.transport.CoapReceiver;
import com.mbed.coap.transport.TransportContext;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.concurrent.Executor;

import me.jalnerel.jalnerel.JalnerelLog;
import me.jalnerel.jalnerel.homekitclient.networking.EncryptedSession;

public class EncryptedCoapTransport extends BlockingCoapTransport {


    private static String Tag = "EncryptedCoapTransport";

    private Thread readerThread;
    private DatagramSocket socket;
    private final Executor receivedMessageWorker;
    /**
     * Checked per packet in both directions, so once the session becomes established the next send
     * and the next receive switch to ciphertext with no restart.
     */
    private EncryptedSession encryptedSession;
    private boolean isServer;

    public EncryptedCoapTransport(EncryptedSession encryptedSession, boolean isServer) {
        // Because tasks run inline, packets are parsed and handled one at a time in arrival order,
        // and the next receive waits until the receiver's handle returns.
        this.receivedMessageWorker = r -> r.run();
        this.encryptedSession = encryptedSession;
        this.isServer = isServer;
    }

    @Override
    public void start(CoapReceiver coapReceiver) throws IOException {

        // No port is given, so the socket binds any free local port, and getLocalSocketAddress
        // reports whichever one was picked.
        socket = new DatagramSocket();
        socket.setReceiveBufferSize(2048);
        socket.setSendBufferSize(2048);

        readerThread = new Thread(() -> readingLoop(coapReceiver));
        readerThread.start();
    }

    @Override
    public void stop() {
        if (this.socket != null) {
            // Interrupting alone does not wake a thread blocked in DatagramSocket.receive. Closing
            // the socket makes receive throw, and the outer catch then ends the loop.
            readerThread.interrupt();
            socket.close();
        }
    }

    @Override
    public void sendPacket0(CoapPacket coapPacket, InetSocketAddress adr, TransportContext transContext) throws IOException {
        if (socket == null) {
            // Sending before start has no socket to use.
            throw new IllegalStateException();
        }

        byte[] bytes = coapPacket.toByteArray();
        if (encryptedSession.isEstablished()) {
            bytes = encryptedSession.encrypt(bytes);
        }
        DatagramPacket packet = new DatagramPacket(bytes, bytes.length, adr);
        socket.send(packet);
    }

    @Override
    public InetSocketAddress getLocalSocketAddress() {
        return (InetSocketAddress) socket.getLocalSocketAddress();
    }

    private void readingLoop(CoapReceiver coapReceiver) {
        // One 2048-byte buffer is reused for every receive, and receive cuts a longer datagram to
        // 2048 bytes. The copy below trims each datagram to its real length, so a 120-byte
        // datagram yields a 120-byte array.
        byte[] receiveBuffer = new byte[2048];

        while (true) {
            try {
                // A fresh packet on each pass resets the length to the full buffer, because
                // receive shrinks a packet's length to the size of the last datagram.
                DatagramPacket packet = new DatagramPacket(receiveBuffer, 2048);
                socket.receive(packet);
                InetSocketAddress socketAddress = (InetSocketAddress) packet.getSocketAddress();
                byte[] packetBytes = new byte[packet.getLength()];
                System.arraycopy(receiveBuffer, 0, packetBytes, 0,  packet.getLength());

                if (encryptedSession.isEstablished()) {
                    try {
                        packetBytes = encryptedSession.decrypt(packetBytes);
                    } catch (Exception e) {
                        // A datagram that fails to decrypt is logged and dropped without ending
                        // the loop.
                        JalnerelLog.e(Tag, "readingLoop: " + e.getMessage());
                        continue;
                    }
                }
                // A final copy is needed so the lambda can capture the possibly decrypted bytes.
                byte[] finalBytes = packetBytes;
                // the worker runs the task inline on the reading thread
                receivedMessageWorker.execute(() -> {
                    try {
                        CoapPacket coapPacket = CoapPacket.read(socketAddress, finalBytes, finalBytes.length);
                        coapReceiver.handle(coapPacket, TransportContext.NULL);
                    } catch (CoapException e) {
                        // Bytes that do not parse as CoAP are logged, and the loop keeps reading.
                        JalnerelLog.e(Tag, "readingLoop: " + e.getMessage());
                    }
                });

            } catch (Exception e) {
                // Any other failure ends the reader thread, including the exception from a socket
                // closed by stop. After that no packet is received until start runs again.
                JalnerelLog.e(Tag, "readingLoop: " + e.getMessage());
                break;
            }
        }

    }
}
