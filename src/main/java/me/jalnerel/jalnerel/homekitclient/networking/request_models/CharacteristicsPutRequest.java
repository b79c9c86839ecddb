/*
 * Turns a list of Characteristic models into entries for a characteristics PUT request, each one
 * either a value write or an event registration. The constructor walks the input once, skips null
 * items and adds one CharacteristicRequest per remaining item, in input order. Its two flags
 * choose between the two kinds. A value write carries the accessory and characteristic instance
 * ids plus one value field, picked by the characteristic's format. The finished list is read back
 * through getCharacteristicRequests.
 */
package me.jalnerel.jalnerel.homekitclient.networking.request_models;

import java.util.ArrayList;
import java.util.List;

import me.jalnerel.jalnerel.models.Characteristic;
import me.jalnerel.jalnerel.models.CharacteristicFormat;

public class CharacteristicsPutRequest {

    public static String TAG = "CharacteristicPutRequest";

    /**
     * Filled only by the constructor. The getter hands out this same list object, so changes
     * callers make to it show up here.
     */
    private ArrayList<CharacteristicRequest> characteristicRequests = new ArrayList<>();

    /**
     * Shortcut for a plain value write: no event registration, and the update flag is unused.
     */
    public CharacteristicsPutRequest(List<Characteristic> characteristics) {
        this(characteristics, false, false);
    }

    public CharacteristicsPutRequest(List<Characteristic> characteristics, boolean isEventRegisterRequest, boolean isRegisterForUpdates) {
        for(Characteristic characteristic: characteristics) {
            if (characteristic != null) {
                CharacteristicRequest request;
                // A registration entry carries only the two ids and the register flag. No value or
                // format is copied, so its format stays null.
                if (isEventRegisterRequest) {
                    request = new CharacteristicRequest(characteristic.getAccessoryInstanceId(), characteristic.getCharacteristicInstanceId(), isRegisterForUpdates);
                } else {
                    // Characteristic types "2F" and "13" are sent as integers
                    if (characteristic.getType().equals("2F") || characteristic.getType().equals("13")) {
                        request = new CharacteristicRequest(characteristic.getAccessoryInstanceId(), characteristic.getCharacteristicInstanceId(), "int");
                        request.setLongValue((int) characteristic.getFloatValue());
                    } else {
                        request = new CharacteristicRequest(characteristic.getAccessoryInstanceId(), characteristic.getCharacteristicInstanceId(), characteristic.getFormat());
                    }
                    // One setter runs per entry, chosen by comparing the format string against
                    // each known format in turn.
                    if (characteristic.getFormat().equals(CharacteristicFormat.BOOL.getName())) {
                        request.setBooleanValue(characteristic.getBooleanValue());
                    } else if (CharacteristicFormat.isLongFormat(characteristic.getFormat())) {
                        request.setLongValue(characteristic.getLongValue());
                    } else if (characteristic.getFormat().equals(CharacteristicFormat.STRING.getName())) {
                        request.setStringValue(characteristic.getStringValue());
                    } else if (characteristic.getFormat().equals(CharacteristicFormat.FLOAT.getName())) {
                        request.setFloatValue(characteristic.getFloatValue());
                    } else if (CharacteristicFormat.isByteArrayFormat(characteristic.getFormat())) {
                        request.setByteArrayValue(characteristic.getByteArrayValue());
                    } else {
                        // A format that matches none of the known ones is sent as a long, so every
                        // value write still carries a value.
                        request.setLongValue(characteristic.getLongValue());
                    }
                }
                characteristicRequests.add(request);
            }
        }
    }

    public ArrayList<CharacteristicRequest> getCharacteristicRequests() {
        return characteristicRequests;
    }

    public void setCharacteristicRequests(ArrayList<CharacteristicRequest> characteristicRequests) {
        this.characteristicRequests = characteristicRequests;
    }

    /**
     * This is a non-static inner class, so each instance belongs to an enclosing
     * CharacteristicsPutRequest; here the outer constructor creates them. The constructor that
     * runs decides isEventRegisterRequest. Value fields that don't match the format keep their
     * Java defaults (false, 0 or null).
     */
    public class CharacteristicRequest {

        private long accessoryInstanceId;

        private long characteristicInstanceId;

        private boolean booleanValue;

        private long longValue;

        private float floatValue;

        private String format;

        private String stringValue;

        private byte[] byteArrayValue;

        private boolean registerForUpdates;

        /**
         * Tells registration entries apart from value writes. Each constructor sets it to its own
         * fixed value.
         */
        private boolean isEventRegisterRequest;

        public CharacteristicRequest(long accessoryInstanceId, long characteristicInstanceId, String format) {
            this.accessoryInstanceId = accessoryInstanceId;
            this.characteristicInstanceId = characteristicInstanceId;
            this.format = format;
            isEventRegisterRequest = false;
        }

        public CharacteristicRequest(long accessoryInstanceId, long characteristicInstanceId, boolean registerForUpdates) {
            this.accessoryInstanceId = accessoryInstanceId;
            this.characteristicInstanceId = characteristicInstanceId;
            this.registerForUpdates = registerForUpdates;
            isEventRegisterRequest = true;
        }

        public boolean isBooleanValue() {
            return booleanValue;
        }

        public void setBooleanValue(boolean booleanValue) {
            this.booleanValue = booleanValue;
        }

        public long getLongValue() {
            return longValue;
        }

        public void setLongValue(long longValue) {
            this.longValue = longValue;
        }

        public float getFloatValue() {
            return floatValue;
        }

        public void setFloatValue(float floatValue) {
            this.floatValue = floatValue;
        }

        public String getStringValue() {
            return stringValue;
        }

        /**
         * A null string is stored as the four-character text "null", not as a null reference, so
         * getStringValue returns text once this setter has run.
         */
        public void setStringValue(String stringValue) {
            if(stringValue==null){
                this.stringValue = "null";
            }else{
                this.stringValue = stringValue;
            }
        }

        public byte[] getByteArrayValue() {
            return byteArrayValue;
        }

        public void setByteArrayValue(byte[] byteArrayValue) {
            this.byteArrayValue = byteArrayValue;
        }

        public String getFormat() {
            return format;
        }

        public void setFormat(String format) {
            this.format = format;
        }

        public long getAccessoryInstanceId() {
            return accessoryInstanceId;
        }

        public void setAccessoryInstanceId(long accessoryInstanceId) {
            this.accessoryInstanceId = accessoryInstanceId;
        }

        public long getCharacteristicInstanceId() {
            return characteristicInstanceId;
        }

        public void setCharacteristicInstanceId(long characteristicInstanceId) {
            this.characteristicInstanceId = characteristicInstanceId;
        }

        public boolean isRegisterForUpdates() {
            return registerForUpdates;
        }

        public void setRegisterForUpdates(boolean registerForUpdates) {
            this.registerForUpdates = registerForUpdates;
        }

        public boolean isEventRegisterRequest() {
            return isEventRegisterRequest;
        }

        public void setEventRegisterRequest(boolean eventRegisterRequest) {
            isEventRegisterRequest = eventRegisterRequest;
        }
    }
}
