package me.jalnerel.jalnerel.homekitclient.networking;

/**
 * Responsible for removing a pairing from an accessory
 */
public abstract class AccessoryPairRemove {

    private static final String Tag = "AccessoryPairRemove";

    public abstract void removePairingWithAccessory(AccessoryPairRemoveCallback accessoryPairRemoveCallback);
}
