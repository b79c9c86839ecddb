/*
 * Lists known setup error cases, each pairing a display message with a two-digit code string, such
 * as "04" for "Rejoining Network". getStatusCodeFromDescription maps a message back to its code.
 */
package me.jalnerel.jalnerel.homekitclient.networking.response_models;

public enum ConfigErrorWAC {
    TIMEDOUT ("Timed out", "01"),
    ERROR_SENDING_PUBLICKEY ("Error sending public key", "02"),
    ERROR_SENDING_PASSWORD ("Error Sending Password", "03"),
    REJOINING_NETWORK ("Rejoining Network", "04"),
    SSID_NOT_COMPATIBLE ("SSID not compatible", "05");


    public String errorMessage;
    public String statusCode;


    ConfigErrorWAC(String errorMessage, String statusCode) {
        this.errorMessage = errorMessage;
        this.statusCode = statusCode;
    }

   /**
    * Matches the message exactly, case included. An unknown or differently cased message, or null,
    * returns an empty string.
    */
   public static String getStatusCodeFromDescription(String errorMessage){
       for (ConfigErrorWAC wac : ConfigErrorWAC.values()) {
           if(wac.errorMessage.equals(errorMessage)){
               return wac.statusCode;
           }
       }
       return "";
   }

    public String getStatusCode(){
        return this.statusCode;
    }
}
