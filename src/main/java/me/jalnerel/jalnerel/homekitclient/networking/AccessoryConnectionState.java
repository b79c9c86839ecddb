/*
 * Lists the three states a connection can be in.
 */
package me.jalnerel.jalnerel.homekitclient.networking;

public enum AccessoryConnectionState {
    Disconnected, Connecting, Connected
}
