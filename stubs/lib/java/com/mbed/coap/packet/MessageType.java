// Stand-in for mbed java-coap 4.x/5.x (com.mbed.coap), not served by any registry: CoAP message types (RFC 7252 §3).
package com.mbed.coap.packet;

public enum MessageType {
    Confirmable, NonConfirmable, Acknowledgement, Reset
}
