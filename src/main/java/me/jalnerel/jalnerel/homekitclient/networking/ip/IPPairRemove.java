/*
 * Removes this device's pairing from an accessory by posting a remove-pairing TLV request to the
 * /pairings endpoint, trying the known hosts in order. removePairing sends to the URL at index
 * attempt. A network error increments attempt and calls removePairing again, until a host replies
 * or the list runs out. A reply containing an ERROR TLV is reported as a failure. Any other reply
 * deletes the stored accessory long-term public key and reports success. The Volley queue is
 * stopped when a reply arrives or the hosts run out, and is restarted if a later call sends again.
 */
package me.jalnerel.jalnerel.homekitclient.networking.ip;

import android.content.Context;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.List;

import me.jalnerel.jalnerel.JalnerelLog;
import me.jalnerel.jalnerel.homekitclient.crypto.Helpers;
import me.jalnerel.jalnerel.homekitclient.crypto.HomekitUtils;
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryPairRemove;
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryPairRemoveCallback;
import me.jalnerel.jalnerel.homekitclient.networking.pairing.PairingRequest;
import me.jalnerel.jalnerel.homekitclient.tlv.Tlv;
import me.jalnerel.jalnerel.homekitclient.tlv.TlvMethodType;
import me.jalnerel.jalnerel.homekitclient.tlv.TlvType;

public class IPPairRemove extends AccessoryPairRemove {

    public static String TAG = "PairRemove";
    private static byte [] StartPairSetupData = Helpers.hexStringToByteArray("060101000101");
    private RequestQueue queue;
    /**
     * Records that stopQueue ran, so the next send starts the queue again before adding its
     * request.
     */
    private boolean queueStopped = false;
    private Context context;
    private byte[] accessoryPairingId;
    private int attempt = 0; // attempt counter for picking host url
    private VolleyError lastError = null; //keep track of last error reported by request, returned once all urls have failed
    /**
     * Built once in the constructor, one URL per host, in the order the hosts were given.
     */
    private List<String> targetUrls;

    public IPPairRemove(List<String> hostUrls, byte[] accessoryPairingId, int port, Context context) {

        this.queue = Volley.newRequestQueue(context);
        this.context = context;
        this.accessoryPairingId = accessoryPairingId;
        this.targetUrls = new ArrayList<>(hostUrls.size());
        //map incoming hosts to target urls
        for (String hostUrl : hostUrls) {
            String targetPath = "http://" + hostUrl + ":" + Integer.toString(port) + "/pairings";
            targetUrls.add(targetPath);
        }
    }

    @Override
    public void removePairingWithAccessory(final AccessoryPairRemoveCallback accessoryPairSetupCallback) {
        removePairing(new Response.Listener<Void>() {
            @Override
            public void onResponse(Void response) {
                accessoryPairSetupCallback.onPairRemoved();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                accessoryPairSetupCallback.onPairRemoveFailure(error);
            }
        });
    }


    private void removePairing(final Response.Listener<Void> listener, final Response.ErrorListener errorListener) {
        // Each call handles one index, and retries run through the error listener below, so
        // attempt only grows and a failed host is not tried again.
        if (attempt < targetUrls.size()) {
            ArrayList<Tlv> tlvs = new ArrayList<>();
            // The request body is state 1, the remove-pairing method, and this device's identifier
            // as the pairing to delete.
            tlvs.add(new Tlv(TlvType.STATE, new byte[]{0x01}));
            tlvs.add(new Tlv(TlvType.METHOD, new byte[]{TlvMethodType.REMOVE_PAIRING.getValue()}));
            tlvs.add(new Tlv(TlvType.IDENTIFIER, HomekitUtils.getDeviceId(context)));
            JalnerelLog.d(TAG, targetUrls.get(attempt));
            JalnerelLog.d(TAG, "pairing request Remove Pairing");
            PairingRequest pairingRequest = new PairingRequest(targetUrls.get(attempt), Tlv.tlvArrayToByteArray(tlvs), new Response.Listener<byte[]>() {
                @Override
                public void onResponse(byte[] response) {
                    JalnerelLog.d(TAG, "Remove Pairing Request Success");
                    //handle success
                    ArrayList<Tlv> resepmseTlvs = Tlv.byteArrayToTlvArray(response);
                    // The queue is stopped for any reply that reaches this listener, before the
                    // reply is checked for an ERROR TLV.
                    stopQueue();
                    if (Tlv.findTlvInArrayByType(TlvType.ERROR, resepmseTlvs) != null) {
                        errorListener.onErrorResponse(new VolleyError("error removing pairing"));
                    } else {
                        removeLongTermPublicKey();
                        listener.onResponse(null);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "Remove Pairing Request failed");
                    // Qualified with the outer instance because this runs inside the anonymous
                    // listener; the error is kept as lastError before moving on to the next URL.
                    IPPairRemove.this.attempt++;
                    lastError = error;
                    removePairing(listener, errorListener);
                }
            });
            if (queueStopped) {
                queue.start();
                queueStopped = false;
            }
            queue.add(pairingRequest);
        } else {
            //ran out of urls pass back error
            stopQueue();
            // Null here means no request was ever sent, because every failed attempt sets
            // lastError first.
            if (lastError == null) {
                lastError = new VolleyError("No urls specified");
            }
            errorListener.onErrorResponse(lastError);
        }

    }

    private void stopQueue() {
        queue.stop();
        queueStopped = true;
    }

    private void removeLongTermPublicKey() {
        HomekitUtils.removeAccessoryLongTermPublicKey(accessoryPairingId, context);
    }
}
