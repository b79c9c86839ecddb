// Stand-in for mbed java-coap 4.x/5.x (com.mbed.coap), not served by any registry: a handler failure answered with a response code.
package com.mbed.coap.exception;

import com.mbed.coap.packet.Code;

public class CoapCodeException extends CoapException {
    private final Code code;

    public CoapCodeException(Code code) { this(code, null); }
    public CoapCodeException(Code code, Throwable cause) { super(code.toString(), cause); this.code = code; }

    public Code getCode() { return code; }
}
