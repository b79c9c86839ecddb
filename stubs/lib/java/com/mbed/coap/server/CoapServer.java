// Stand-in for mbed java-coap 4.x/5.x (com.mbed.coap), not served by any registry: CoAP endpoint on a transport.
// Serves registered resources (piggybacked or non-confirmable responses, duplicate requests answered from a cache)
// and sends confirmable requests for CoapClient (retransmission, piggybacked and separate responses).
package com.mbed.coap.server;

import com.mbed.coap.exception.CoapCodeException;
import com.mbed.coap.exception.CoapException;
import com.mbed.coap.packet.CoapPacket;
import com.mbed.coap.packet.Code;
import com.mbed.coap.packet.MessageType;
import com.mbed.coap.transmission.CoapTimeout;
import com.mbed.coap.transport.BlockingCoapTransport;
import com.mbed.coap.transport.CoapReceiver;
import com.mbed.coap.transport.TransportContext;
import com.mbed.coap.transport.udp.DatagramSocketTransport;
import com.mbed.coap.utils.CoapResource;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

public class CoapServer implements CoapReceiver {
    private static final SecureRandom RANDOM = new SecureRandom();

    private final BlockingCoapTransport transport;
    private final Map<String, CoapResource> handlers = new ConcurrentHashMap<>();
    private final Map<Integer, Pending> pendingById = new ConcurrentHashMap<>();
    private final Map<String, Pending> pendingByToken = new ConcurrentHashMap<>();
    private final Map<String, CoapPacket> recentResponses = Collections.synchronizedMap(new LinkedHashMap<String, CoapPacket>() {
        @Override protected boolean removeEldestEntry(Map.Entry<String, CoapPacket> eldest) { return size() > 200; }
    });
    private final AtomicInteger nextMessageId = new AtomicInteger(RANDOM.nextInt(0x10000));

    public CoapServer(BlockingCoapTransport transport) {
        this.transport = transport;
    }

    public static Builder builder() {
        return new Builder();
    }

    public void addRequestHandler(String uri, CoapResource resource) {
        handlers.put(uri.startsWith("/") ? uri : "/" + uri, resource);
    }

    public CoapServer start() throws IOException {
        transport.start(this);
        return this;
    }

    public void stop() {
        transport.stop();
        for (Pending p : pendingById.values()) p.response.completeExceptionally(new CoapException("Server stopped"));
    }

    public InetSocketAddress getLocalSocketAddress() {
        return transport.getLocalSocketAddress();
    }

    /** Sends a confirmable request and blocks until its response arrives or the transmission times out. */
    public CoapPacket makeRequest(CoapPacket request, CoapTimeout timeout) throws CoapException {
        request.setMessageId(nextMessageId.getAndIncrement());
        if (request.getToken().length == 0) {
            byte[] token = new byte[4];
            RANDOM.nextBytes(token);
            request.setToken(token);
        }
        Pending pending = new Pending();
        String tokenKey = Arrays.toString(request.getToken());
        pendingById.put(request.getMessageId(), pending);
        pendingByToken.put(tokenKey, pending);
        try {
            for (int attempt = 0; ; attempt++) {
                transport.sendPacket(request, request.getRemoteAddress(), TransportContext.NULL);
                CoapPacket response = await(pending, timeout.getTimeout(attempt));
                if (response == null && pending.acked) response = await(pending, timeout.getMaxTransmitWait());
                if (response != null) return response;
                if (pending.acked || attempt >= timeout.getMaxRetransmit() || request.getMessageType() != MessageType.Confirmable) {
                    throw new CoapException("Timeout: " + request);
                }
            }
        } catch (IOException e) {
            throw new CoapException(e.getMessage(), e);
        } finally {
            pendingById.remove(request.getMessageId());
            pendingByToken.remove(tokenKey);
        }
    }

    private static CoapPacket await(Pending pending, long ms) throws CoapException {
        try {
            return pending.response.get(ms, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            return null;
        } catch (ExecutionException e) {
            throw e.getCause() instanceof CoapException ? (CoapException) e.getCause() : new CoapException(e.getMessage(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new CoapException("Interrupted", e);
        }
    }

    @Override
    public void handle(CoapPacket packet, TransportContext transportContext) {
        if (packet.getMethod() != null) {
            handleRequest(packet);
            return;
        }
        MessageType type = packet.getMessageType();
        if (type == MessageType.Acknowledgement || type == MessageType.Reset) {
            Pending pending = pendingById.get(packet.getMessageId());
            if (pending == null) return;
            if (type == MessageType.Reset) pending.response.completeExceptionally(new CoapException("Request reset by " + packet.getRemoteAddress()));
            else if (packet.getCode() != null) pending.response.complete(packet);
            else pending.acked = true;
        } else if (packet.getCode() != null) {
            if (type == MessageType.Confirmable) {
                CoapPacket ack = new CoapPacket(packet.getRemoteAddress());
                ack.setMessageType(MessageType.Acknowledgement);
                ack.setMessageId(packet.getMessageId());
                send(ack);
            }
            Pending pending = pendingByToken.get(Arrays.toString(packet.getToken()));
            if (pending != null) pending.response.complete(packet);
        }
    }

    /**
     * Each request gets one response from its resource and nothing more. There is no block-wise
     * transfer and no observation relation, both of which the library's server provides, and an
     * Observe option in the request is only passed on to the resource.
     */
    private void handleRequest(CoapPacket request) {
        String key = request.getRemoteAddress() + "#" + request.getMessageId();
        if (recentResponses.containsKey(key)) {
            CoapPacket previous = recentResponses.get(key);
            if (previous != null) send(previous);
            return;
        }
        recentResponses.put(key, null);
        CoapPacket response = new CoapPacket(request.getRemoteAddress());
        response.setCode(Code.C205_CONTENT);
        response.setToken(request.getToken());
        if (request.getMessageType() == MessageType.Confirmable) {
            response.setMessageType(MessageType.Acknowledgement);
            response.setMessageId(request.getMessageId());
        } else {
            response.setMessageType(MessageType.NonConfirmable);
            response.setMessageId(nextMessageId.getAndIncrement());
        }
        CoapExchange exchange = new CoapExchange(request, response, this);
        try {
            CoapResource resource = handlers.get(request.headers().getUriPath() == null ? "/" : request.headers().getUriPath());
            if (resource == null) throw new CoapCodeException(Code.C404_NOT_FOUND);
            resource.handle(exchange);
        } catch (CoapCodeException e) {
            response.setPayload(null);
            exchange.setResponseCode(e.getCode());
            exchange.sendResponse();
        } catch (RuntimeException e) {
            response.setPayload(null);
            exchange.setResponseCode(Code.C500_INTERNAL_SERVER_ERROR);
            exchange.sendResponse();
        }
    }

    void sendResponse(CoapPacket request, CoapPacket response) {
        recentResponses.put(request.getRemoteAddress() + "#" + request.getMessageId(), response);
        send(response);
    }

    private void send(CoapPacket packet) {
        try {
            transport.sendPacket(packet, packet.getRemoteAddress(), TransportContext.NULL);
        } catch (IOException e) {
            // UDP: a failed send is the same as a lost datagram, the peer retransmits
        }
    }

    private static class Pending {
        final CompletableFuture<CoapPacket> response = new CompletableFuture<>();
        volatile boolean acked;
    }

    public static class Builder {
        private BlockingCoapTransport transport;

        public Builder transport(int port) {
            this.transport = new DatagramSocketTransport(port);
            return this;
        }

        public CoapServer build() {
            return new CoapServer(transport);
        }
    }
}
