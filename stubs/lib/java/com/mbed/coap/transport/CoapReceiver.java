// Stand-in for mbed java-coap 4.x/5.x (com.mbed.coap), not served by any registry: what a transport hands received packets to.
package com.mbed.coap.transport;

import com.mbed.coap.packet.CoapPacket;

public interface CoapReceiver {
    void handle(CoapPacket packet, TransportContext transportContext);
}
