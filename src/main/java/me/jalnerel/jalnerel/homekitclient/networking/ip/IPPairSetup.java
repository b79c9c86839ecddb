/*
 * Runs pair setup with an accessory through PairSetup and turns its Volley callbacks into
 * AccessoryPairSetupCallback events. On success the returned bytes are decoded as UTF-8 and
 * reported as the long-term id. On failure the error message is taken from the first available
 * source: a TLV error byte in the HTTP response body, a TLV error code recorded by PairSetup, the
 * Volley message, or UNKNOWN_ERR. The message is then wrapped together with the network response
 * in an IPPairSetupException.
 */
package me.jalnerel.jalnerel.homekitclient.networking.ip;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.nio.charset.StandardCharsets;
import java.util.List;

import me.jalnerel.jalnerel.homekitclient.networking.AccessoryPairSetup;
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryPairSetupCallback;
import me.jalnerel.jalnerel.homekitclient.networking.pairing.PairSetup;
import me.jalnerel.jalnerel.homekitclient.tlv.TlvErrorCodes;

public class IPPairSetup extends AccessoryPairSetup {

    private PairSetup pairSetup;

    public IPPairSetup(List<String> hostUrls, int port, Context context) {
        pairSetup = new PairSetup(hostUrls, port, context);
    }

    @Override
    public void pairWithAccessory(String pairingCode, final AccessoryPairSetupCallback accessoryPairSetupCallback) {
        pairSetup.pairWithAccessory(pairingCode, new Response.Listener<byte[]>() {
            @Override
            public void onResponse(byte[] response) {
                String longTermId = new String(response, StandardCharsets.UTF_8);
                accessoryPairSetupCallback.onPaired(longTermId);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String errorMessage = null;
                //take the tlv error code from the network response if there is one
                if (error.networkResponse != null) {
                    // Byte.toString gives a signed decimal, so an error byte of 2 becomes the
                    // message "2".
                    byte tlvErrorCode = TlvErrorCodes.parseTlvErrorTypeByte(error.networkResponse.data, 5);
                    errorMessage = Byte.toString(tlvErrorCode);
                } else if (pairSetup.getTlvErrorCodeValue() != 0) { //if we have a tlv error code return that as an exception
                    errorMessage = Integer.toString(pairSetup.getTlvErrorCodeValue());
                } else if (error.getMessage() != null) {
                    errorMessage = error.getMessage();
                } else {
                    errorMessage = TlvErrorCodes.UNKNOWN_ERR.toString();
                }
                accessoryPairSetupCallback.onPairFailure(new IPPairSetupException(errorMessage, error.networkResponse));
            }
        });
    }
}
