// Stand-in for mbed java-coap 4.x/5.x (com.mbed.coap), not served by any registry: one received request and its response.
package com.mbed.coap.server;

import com.mbed.coap.packet.CoapPacket;
import com.mbed.coap.packet.Code;

public class CoapExchange {
    private final CoapPacket request;
    private final CoapPacket response;
    private final CoapServer server;

    CoapExchange(CoapPacket request, CoapPacket response, CoapServer server) {
        this.request = request;
        this.response = response;
        this.server = server;
    }

    public CoapPacket getRequest() { return request; }

    public CoapPacket getResponse() { return response; }

    public void setResponseCode(Code code) { response.setCode(code); }

    public void sendResponse() { server.sendResponse(request, response); }
}
