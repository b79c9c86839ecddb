// Stand-in for mbed java-coap 4.x/5.x (com.mbed.coap), not served by any registry: retransmission timing of confirmable
// requests (RFC 7252 §4.8 defaults: ACK_TIMEOUT 2 s doubled on each of MAX_RETRANSMIT 4 retries).
package com.mbed.coap.transmission;

public class CoapTimeout {
    private final long ackTimeoutMs = 2000;
    private final int maxRetransmit = 4;

    /** How long to wait after the attempt-th transmission (0 = first) before retransmitting. */
    public long getTimeout(int attempt) {
        return ackTimeoutMs << attempt;
    }

    public int getMaxRetransmit() {
        return maxRetransmit;
    }

    /** How long an acknowledged request may wait for its separate response (MAX_TRANSMIT_WAIT). */
    public long getMaxTransmitWait() {
        return ackTimeoutMs * ((2L << maxRetransmit) - 1) * 3 / 2;
    }
}
