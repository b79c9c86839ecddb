// Stand-in for mbed java-coap 4.x/5.x (com.mbed.coap), not served by any registry: CoAP response codes (RFC 7252 §12.1.2).
package com.mbed.coap.packet;

/**
 * This stub lists no block-wise codes such as 2.31 Continue, which the library's enum has. valueOf
 * therefore gives null for them, and CoapPacket.read rejects such a response.
 */
public enum Code {
    C201_CREATED(2, 1), C202_DELETED(2, 2), C203_VALID(2, 3), C204_CHANGED(2, 4), C205_CONTENT(2, 5),
    C400_BAD_REQUEST(4, 0), C401_UNAUTHORIZED(4, 1), C402_BAD_OPTION(4, 2), C403_FORBIDDEN(4, 3), C404_NOT_FOUND(4, 4),
    C405_METHOD_NOT_ALLOWED(4, 5), C406_NOT_ACCEPTABLE(4, 6), C412_PRECONDITION_FAILED(4, 12), C413_REQUEST_ENTITY_TOO_LARGE(4, 13),
    C415_UNSUPPORTED_MEDIA_TYPE(4, 15), C500_INTERNAL_SERVER_ERROR(5, 0), C501_NOT_IMPLEMENTED(5, 1), C502_BAD_GATEWAY(5, 2),
    C503_SERVICE_UNAVAILABLE(5, 3), C504_GATEWAY_TIMEOUT(5, 4), C505_PROXYING_NOT_SUPPORTED(5, 5);

    private final int coapCode;

    Code(int codeClass, int detail) { this.coapCode = codeClass << 5 | detail; }

    public int getCoapCode() { return coapCode; }

    public static Code valueOf(int coapCode) {
        for (Code c : values()) if (c.coapCode == coapCode) return c;
        return null;
    }
}
