// Stand-in for mbed java-coap 4.x/5.x (com.mbed.coap), not served by any registry: sends requests to one destination.
package com.mbed.coap.client;

import com.mbed.coap.exception.CoapException;
import com.mbed.coap.packet.CoapPacket;
import com.mbed.coap.packet.MessageType;
import com.mbed.coap.packet.Method;
import com.mbed.coap.server.CoapServer;
import com.mbed.coap.transmission.CoapTimeout;

import java.io.Closeable;
import java.net.InetSocketAddress;

public class CoapClient implements Closeable {
    private final InetSocketAddress destination;
    private final CoapServer endpoint;
    private final CoapTimeout timeout;

    CoapClient(InetSocketAddress destination, CoapServer endpoint, CoapTimeout timeout) {
        this.destination = destination;
        this.endpoint = endpoint;
        this.timeout = timeout;
    }

    public Request resource(String uriPath) {
        return new Request(uriPath);
    }

    @Override
    public void close() {
        endpoint.stop();
    }

    public class Request {
        private final String uriPath;
        private byte[] payload;
        private Short contentFormat;

        private Request(String uriPath) {
            this.uriPath = uriPath;
        }

        public Request payload(byte[] payload, short contentFormat) {
            this.payload = payload;
            this.contentFormat = contentFormat;
            return this;
        }

        public SyncRequest sync() {
            return new SyncRequest(this);
        }

        private CoapPacket send(Method method) throws CoapException {
            CoapPacket packet = new CoapPacket(method, MessageType.Confirmable, uriPath, destination);
            packet.setPayload(payload);
            packet.headers().setContentFormat(contentFormat);
            return endpoint.makeRequest(packet, timeout);
        }
    }

    /** Blocking form of a request: each call returns the response packet. */
    public static class SyncRequest {
        private final Request request;

        private SyncRequest(Request request) {
            this.request = request;
        }

        /**
         * This stub's synchronous request offers only GET and PUT, while the library's also sends
         * POST and DELETE, so any other method cannot be issued through this client.
         */
        public CoapPacket get() throws CoapException { return request.send(Method.GET); }

        public CoapPacket put() throws CoapException { return request.send(Method.PUT); }
    }
}
