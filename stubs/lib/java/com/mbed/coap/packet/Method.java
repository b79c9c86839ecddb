// Stand-in for mbed java-coap 4.x/5.x (com.mbed.coap), not served by any registry: CoAP request methods (codes 0.01-0.04).
package com.mbed.coap.packet;

public enum Method {
    GET, POST, PUT, DELETE;

    public int getCode() { return ordinal() + 1; }

    public static Method valueOf(int code) { return code >= 1 && code <= 4 ? values()[code - 1] : null; }
}
