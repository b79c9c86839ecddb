// Stand-in for mbed java-coap 4.x/5.x (com.mbed.coap), not served by any registry: CoAP failure.
package com.mbed.coap.exception;

public class CoapException extends Exception {
    public CoapException(String message) { super(message); }
    public CoapException(String message, Throwable cause) { super(message, cause); }
}
