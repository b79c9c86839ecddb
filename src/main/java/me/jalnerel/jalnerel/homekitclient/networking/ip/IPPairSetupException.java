package me.jalnerel.jalnerel.homekitclient.networking.ip;

import com.android.volley.NetworkResponse;

/**
 * A failed IP pair-setup; carries the accessory's HTTP response when there was one.
 */
public class IPPairSetupException extends Exception {

    private final NetworkResponse networkResponse;

    public IPPairSetupException(String message, NetworkResponse networkResponse) {
        super(message);
        this.networkResponse = networkResponse;
    }

    public NetworkResponse getNetworkResponse() {
        return networkResponse;
    }
}
