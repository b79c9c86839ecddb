/*
 * Reports the new pairing id, or the exception when pairing fails.
 */
package me.jalnerel.jalnerel.homekitclient.networking;

public interface AccessoryPairSetupCallback {
    void onPaired(String pairingId);
    void onPairFailure(Exception e);
}
