/*
 * Listener that an AccessoryConnection notifies on connecting or on disconnecting with an error.
 */
package me.jalnerel.jalnerel.homekitclient.networking;

public interface AccessoryConnectionCallback {
    public void onConnected(AccessoryConnection connection);
    public void onDisconnected(Exception e);
}
