/*
 * Base for setup payloads that can be matched against a network scan result. The default match
 * hashes the setup id joined with the scanned accessory's pairing id using SHA-512. It then
 * compares the first four bytes of that hash with the Base64-decoded identifier from the scan.
 * Subclasses provide the setup fields and may replace the match or the validity check.
 */
package me.jalnerel.jalnerel.homekitclient.networking.pairing_payload;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import me.jalnerel.jalnerel.JalnerelLog;
import me.jalnerel.jalnerel.homekitclient.crypto.Helpers;
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryScanResult;
import me.jalnerel.jalnerel.models.Accessory;

public abstract class PairingPayload {

    private static final String Tag = "PairingPayload";

    public boolean matchesAccessoryScanResult(AccessoryScanResult accessoryScanResult) {

        // An eight-character Base64 identifier decodes to four to six bytes, which is enough for
        // the four-byte comparison below.
        if( accessoryScanResult.identifier() == null || accessoryScanResult.identifier().length() != 8 ){
            return false;
        }

        String hashinput = setupId() + accessoryScanResult.accessoryPairingId();
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-512");
            // getBytes() uses the platform's default charset.
            digest.update(hashinput.getBytes());
            byte hashedId[] = digest.digest();

            byte encodedId[] = Base64.decode(accessoryScanResult.identifier(), Base64.DEFAULT);

            boolean success = true;
            // i runs from 0 to 3, so exactly four leading bytes must match.
            for( int i = 0; i <= 3; ++i){
                if( hashedId[i] != encodedId[i]){
                    success = false;
                    break;
                }
            }
            JalnerelLog.d(Tag,"Bytes match: " + success + " digest: " + Helpers.bytesToHexString(hashedId) + " decoded: " + Helpers.bytesToHexString(encodedId));
            return success;
        }catch (NoSuchAlgorithmException e){
           JalnerelLog.e(Tag,"Could not find message digest algorithm: " + e.getMessage());
           return false;
        }
    }


    /**
     * Default accepts every payload; subclasses with required fields override it.
     */
    public boolean isValid(){ return true; }

    public abstract String setupId();
    public abstract String uniqueId();
    public abstract String pairingCode();
    public abstract Accessory.TYPE accessoryType();
}
