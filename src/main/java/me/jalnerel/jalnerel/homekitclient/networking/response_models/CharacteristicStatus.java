/*
 * Maps numeric characteristic status codes to named statuses with readable descriptions. 0 means
 * success, and the others are negative codes from -70401 to -70410. fromStatusCode does the
 * reverse lookup, and getStatusCode reads the code back from a constant.
 */
package me.jalnerel.jalnerel.homekitclient.networking.response_models;

public enum CharacteristicStatus {

    SUCCESS("Success", 0),
    DENIED("Request denied due to insufficient privileges.", -70401),
    COMMUNICATION_FAILURE("Unable to communicate with requested service, e.g. the power to the accessory was turned off." , -70402),
    BUSY("Resource is busy, try again." , -70403),
    READ_ONLY("Cannot write to read only characteristic." , -70404),
    WRITE_ONLY("Cannot read from a write only characteristic." , -70405),
    NOTIFACTION_NOT_SUPPORTED("Notification is not supported for characteristic." , -70406),
    OUT_OF_RESOURCES("Out of resources to process request." , -70407),
    TIMED_OUT("Operation timed out." , -70408),
    DOES_NOT_EXIST("Resource does not exist." , -70409),
    INVALID_VALUE("Accessory received an invalid value in a write request." , -70410);

    private String description;
    private int statusCode;

    CharacteristicStatus(String description, int statusCode) {
        this.description = description;
        this.statusCode = statusCode;
    }

    /**
     * A static method that takes the constant as an argument, so passing null throws
     * NullPointerException.
     */
    public static int getStatusCode(CharacteristicStatus enumValue) {
        return enumValue.statusCode;
    }

    /**
     * Scans all constants in order; e.g. -70404 yields READ_ONLY. Any code not listed, such as 1,
     * throws IllegalArgumentException, so callers handling arbitrary responses must catch it.
     */
    public static CharacteristicStatus fromStatusCode(int statusCode) throws IllegalArgumentException {
        for (CharacteristicStatus enumValue : CharacteristicStatus.values())
            if (enumValue.statusCode == statusCode)
                return enumValue;
        throw new IllegalArgumentException("Unknown enum value :"+ Integer.toString(statusCode));
    }
}
