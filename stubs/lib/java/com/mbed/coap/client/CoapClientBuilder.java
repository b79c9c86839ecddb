// Stand-in for mbed java-coap 4.x/5.x (com.mbed.coap), not served by any registry: builds a CoapClient on its own UDP endpoint.
package com.mbed.coap.client;

import com.mbed.coap.server.CoapServer;
import com.mbed.coap.transmission.CoapTimeout;
import com.mbed.coap.transport.udp.DatagramSocketTransport;

import java.io.IOException;
import java.net.InetSocketAddress;

public class CoapClientBuilder {
    private final InetSocketAddress destination;
    private CoapTimeout timeout = new CoapTimeout();

    private CoapClientBuilder(InetSocketAddress destination) {
        this.destination = destination;
    }

    public static CoapClientBuilder newBuilder(InetSocketAddress destination) {
        return new CoapClientBuilder(destination);
    }

    public CoapClientBuilder timeout(CoapTimeout timeout) {
        this.timeout = timeout;
        return this;
    }

    public CoapClient build() throws IOException {
        return new CoapClient(destination, new CoapServer(new DatagramSocketTransport(0)).start(), timeout);
    }
}
