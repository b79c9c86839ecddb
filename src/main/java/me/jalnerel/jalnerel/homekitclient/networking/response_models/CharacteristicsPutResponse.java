/*
 * Gson model for the body a characteristics PUT returns: a top-level "characteristics" array whose
 * entries hold aid, iid, status and an optional value. Each CharacteristicResponse names one
 * characteristic by accessory and instance id and reports its numeric status. That status can be
 * mapped with CharacteristicStatus.fromStatusCode.
 */
package me.jalnerel.jalnerel.homekitclient.networking.response_models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class CharacteristicsPutResponse {

    public static String TAG = "CharacteristicPutResponse";

    /**
     * Null, not empty, when the body has no "characteristics" key, because Gson leaves absent
     * fields untouched.
     */
    @SerializedName("characteristics")
    private ArrayList<CharacteristicResponse> characteristicResponses;

    public ArrayList<CharacteristicResponse> getCharacteristicResponses() {
        return characteristicResponses;
    }

    public void setCharacteristicResponses(ArrayList<CharacteristicResponse> characteristicResponses) {
        this.characteristicResponses = characteristicResponses;
    }

    public class CharacteristicResponse {

        @SerializedName("aid")
        private long accessoryInstanceId;

        @SerializedName("iid")
        private long characteristicInstanceId;

        /**
         * Mapped by field name; 0 means success, and a missing status also reads as 0.
         */
        private int status;

        /**
         * Kept as raw text whatever the characteristic's format, since Gson reads JSON numbers and
         * booleans into a String field as text. Callers parse it themselves.
         */
        private String value;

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

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
}
