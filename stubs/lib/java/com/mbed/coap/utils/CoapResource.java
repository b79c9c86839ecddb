// Stand-in for mbed java-coap 4.x/5.x (com.mbed.coap), not served by any registry: a request handler for one URI path.
package com.mbed.coap.utils;

import com.mbed.coap.exception.CoapCodeException;
import com.mbed.coap.packet.Code;
import com.mbed.coap.server.CoapExchange;

public abstract class CoapResource {
    public abstract void get(CoapExchange exchange) throws CoapCodeException;

    public abstract void put(CoapExchange exchange) throws CoapCodeException;

    public void handle(CoapExchange exchange) throws CoapCodeException {
        switch (exchange.getRequest().getMethod()) {
            case GET: get(exchange); break;
            case PUT: put(exchange); break;
            default: throw new CoapCodeException(Code.C405_METHOD_NOT_ALLOWED);
        }
    }
}
