// Stand-in for mbed java-coap 4.x/5.x (com.mbed.coap), not served by any registry: plain CoAP over a UDP socket.
package com.mbed.coap.transport.udp;

import com.mbed.coap.exception.CoapException;
import com.mbed.coap.packet.CoapPacket;
import com.mbed.coap.transport.BlockingCoapTransport;
import com.mbed.coap.transport.CoapReceiver;
import com.mbed.coap.transport.TransportContext;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

public class DatagramSocketTransport extends BlockingCoapTransport {
    private final int port;
    private DatagramSocket socket;

    public DatagramSocketTransport(int port) {
        this.port = port;
    }

    @Override
    public void start(CoapReceiver coapReceiver) throws IOException {
        socket = new DatagramSocket(port);
        Thread reader = new Thread(() -> readingLoop(socket, coapReceiver), "coap-udp-" + socket.getLocalPort());
        reader.setDaemon(true);
        reader.start();
    }

    @Override
    public void stop() {
        if (socket != null) socket.close();
    }

    @Override
    public InetSocketAddress getLocalSocketAddress() {
        return (InetSocketAddress) socket.getLocalSocketAddress();
    }

    @Override
    protected void sendPacket0(CoapPacket coapPacket, InetSocketAddress adr, TransportContext tranContext) throws IOException {
        byte[] bytes = coapPacket.toByteArray();
        socket.send(new DatagramPacket(bytes, bytes.length, adr));
    }

    private static void readingLoop(DatagramSocket socket, CoapReceiver coapReceiver) {
        byte[] buffer = new byte[2048];
        while (!socket.isClosed()) {
            DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(datagram);
                coapReceiver.handle(CoapPacket.read((InetSocketAddress) datagram.getSocketAddress(), buffer, datagram.getLength()),
                        TransportContext.NULL);
            } catch (CoapException e) {
                // malformed datagram: dropped
            } catch (IOException e) {
                return;
            }
        }
    }
}
