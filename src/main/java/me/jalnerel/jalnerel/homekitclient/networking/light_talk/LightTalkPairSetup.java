/*
 * Pairs with a light-talk accessory by storing a pairing code or authentication token on the
 * connection, registering a one-shot connection listener and starting a connection. A successful
 * connect reports the scan result's pairing id through onPaired, and a disconnect reports
 * onPairFailure with the disconnect error. Each pairing call builds a fresh listener before
 * registering it, so the callback passed to that call is the one notified.
 */
package me.jalnerel.jalnerel.homekitclient.networking.light_talk;

import me.jalnerel.jalnerel.JalnerelLog;
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryConnection;
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryConnectionCallback;
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryPairSetup;
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryPairSetupCallback;
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryScanResult;

public class LightTalkPairSetup extends AccessoryPairSetup {

    private static final String Tag = "DefaultPairSetup";

    private LightTalkConnection lightTalkConnection;
    private AccessoryScanResult accessoryScanResult;

    /**
     * Replaced on every pairing call by initializeAccessoryPairSetupCallback.
     */
    private AccessoryConnectionCallback accessoryConnectionCallback;

    public LightTalkPairSetup(LightTalkConnection lightTalkConnection, AccessoryScanResult accessoryScanResult) {
        this.lightTalkConnection = lightTalkConnection;
        this.accessoryScanResult = accessoryScanResult;
    }

    public LightTalkConnection getLightTalkConnection() {
        return lightTalkConnection;
    }

    @Override
    public void pairWithAccessory(String pairingCode, AccessoryPairSetupCallback accessoryPairSetupCallback) {
        JalnerelLog.d(Tag, "pairWithAccessory");

        initializeAccessoryPairSetupCallback(accessoryPairSetupCallback);

        // Remove dashes from pairing code
        pairingCode = pairingCode.replace("-", "");

        lightTalkConnection.setPairingCode(pairingCode);
        lightTalkConnection.addAccessoryConnectionCallback(accessoryConnectionCallback);
        lightTalkConnection.connect();
    }

    /**
     * Same flow as pairWithAccessory, but stores the token instead of a pairing code on the
     * connection.
     */
    public void pairWithAccessoryUsingAuthenticationToken(byte[] authenticationToken, AccessoryPairSetupCallback accessoryPairSetupCallback) {
        JalnerelLog.d(Tag, "pairWithAccessoryUsingAuthenticationToken");

        initializeAccessoryPairSetupCallback(accessoryPairSetupCallback);

        lightTalkConnection.setAuthenticationToken(authenticationToken);
        lightTalkConnection.addAccessoryConnectionCallback(accessoryConnectionCallback);
        lightTalkConnection.connect();
    }

    /**
     * The listener removes itself on the first connect or disconnect event, so it reports exactly
     * one outcome per registration, and exceptions thrown by the caller's callback are logged and
     * swallowed so they never reach the connection.
     */
    private void initializeAccessoryPairSetupCallback(final AccessoryPairSetupCallback accessoryPairSetupCallback) {
        accessoryConnectionCallback = new AccessoryConnectionCallback() {

            @Override
            public void onConnected(AccessoryConnection accessoryConnection) {
                lightTalkConnection.removeAccessoryConnectionCallback(this);

                try {
                    accessoryPairSetupCallback.onPaired(accessoryScanResult.accessoryPairingId());
                } catch (Exception e) {
                    JalnerelLog.e(Tag, "Error calling onPaired callback with error: " + e.getMessage());
                    e.printStackTrace();
                }
            }

            @Override
            public void onDisconnected(Exception e) {
                lightTalkConnection.removeAccessoryConnectionCallback(this);

                try {
                    accessoryPairSetupCallback.onPairFailure(e);
                } catch (Exception exception) {
                    JalnerelLog.e(Tag, "Error calling onPairFailure callback with error: " + exception.getMessage());
                    exception.printStackTrace();
                }
            }
        };
    }
}
