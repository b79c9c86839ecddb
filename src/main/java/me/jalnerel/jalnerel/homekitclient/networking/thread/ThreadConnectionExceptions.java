/*
 * Exceptions for Thread connection failures; all extend ThreadConnectionException, so callers can
 * catch that one type.
 */
package me.jalnerel.jalnerel.homekitclient.networking.thread;

public class ThreadConnectionExceptions {
    static public class ThreadConnectionException extends Exception {
        public ThreadConnectionException(String e) {
            super(e);
        }
    }

    /**
     * Thrown when a control request is made while not Connected.
     */
    static public class DisconnectedWriteException extends ThreadConnectionException {
        public DisconnectedWriteException() {
            super("Can not write when disconnected.");
        }
    }

    /**
     * Used for CoAP failures; no cause is attached.
     */
    static public class UnknownException extends ThreadConnectionException {
        public UnknownException() {
            super("Unknown error");
        }

        public UnknownException(String e) {
            super(e);
        }
    }
}
