package me.jalnerel.jalnerel.homekitclient.networking;

/**
 * A class which handles pairing with an accessory programatically using a pairing code.
 */
public abstract class AccessoryPairSetup {

    private static final String Tag = "AccessoryPairSetup";

    public abstract void pairWithAccessory(final String pairingCode, AccessoryPairSetupCallback accessoryPairSetupCallback);

}
