/*
 * Defines the exceptions BluetoothConnection reports: a common checked base type that carries a
 * message, plus subclasses with fixed messages for mapped GATT statuses, for operations attempted
 * while disconnected, and for unknown errors.
 */
package me.jalnerel.jalnerel.homekitclient.networking.bluetooth;

public class BluetoothConnectionExceptions {

    /**
     * Base type; connect also throws it directly when its retries run out.
     */
    public static class BluetoothConnectionException extends Exception {
        public BluetoothConnectionException(String message) {
            super(message);
        }
    }

    public static class InvalidPasswordException extends BluetoothConnectionException {
        public InvalidPasswordException() {
            super("Invalid pairing code");
        }
    }

    public static class InvalidAuthenticationException extends BluetoothConnectionException {
        public InvalidAuthenticationException() {
            super("Invalid authentication token");
        }
    }

    public static class CouldNotDecryptException extends BluetoothConnectionException {
        public CouldNotDecryptException() {
            super("Could not establish a secure connectio");
        }
    }

    public static class NoMorePairingsAllowedException extends BluetoothConnectionException {
        public NoMorePairingsAllowedException() {
            super("No more pairings allowed.");
        }
    }

    /**
     * Returned by each BluetoothConnection operation called while not Connected, reads and
     * notification listening included.
     */
    public static class DisconnectedWriteException extends BluetoothConnectionException {
        public DisconnectedWriteException() {
            super("Can not write when disconnected.");
        }
    }

    /**
     * The default for any failure getExceptionForThrowable cannot match to a known status.
     */
    public static class UnknownException extends BluetoothConnectionException {
        public UnknownException() {
            super("Unknown error");
        }
    }
}
