/*
 * Reports whether a pairing was removed, with the exception on failure.
 */
package me.jalnerel.jalnerel.homekitclient.networking;

public interface AccessoryPairRemoveCallback {
    void onPairRemoved();
    void onPairRemoveFailure(Exception e);
}
