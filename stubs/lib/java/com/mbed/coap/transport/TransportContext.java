// Stand-in for mbed java-coap 4.x/5.x (com.mbed.coap), not served by any registry: per-packet transport data (none here).
package com.mbed.coap.transport;

public final class TransportContext {
    public static final TransportContext NULL = new TransportContext();

    private TransportContext() { }
}
