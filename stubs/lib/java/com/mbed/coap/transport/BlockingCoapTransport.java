// Stand-in for mbed java-coap 4.x/5.x (com.mbed.coap), not served by any registry: a transport whose send blocks until written.
package com.mbed.coap.transport;

import com.mbed.coap.packet.CoapPacket;

import java.io.IOException;
import java.net.InetSocketAddress;

public abstract class BlockingCoapTransport {
    public abstract void start(CoapReceiver coapReceiver) throws IOException;

    public abstract void stop();

    public abstract InetSocketAddress getLocalSocketAddress();

    protected abstract void sendPacket0(CoapPacket coapPacket, InetSocketAddress adr, TransportContext tranContext) throws IOException;

    public final void sendPacket(CoapPacket coapPacket, InetSocketAddress adr, TransportContext tranContext) throws IOException {
        sendPacket0(coapPacket, adr, tranContext);
    }
}
