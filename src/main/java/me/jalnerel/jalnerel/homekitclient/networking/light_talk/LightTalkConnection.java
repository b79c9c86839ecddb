/*
 * Abstract base for a light-talk accessory connection that holds the scan result it was built
 * from, the current connection state and the credentials used when connecting, either a pairing
 * code or an authentication token. Subclasses drive the link and report progress through
 * setConnectionState, which turns state changes into onConnected or onDisconnected notifications.
 * resetConnection chains disconnect and connect for recovery.
 */
package me.jalnerel.jalnerel.homekitclient.networking.light_talk;

import javax.annotation.Nullable;

import me.jalnerel.jalnerel.JalnerelLog;
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryConnection;
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryConnectionState;

public abstract class LightTalkConnection extends AccessoryConnection {

    private static final String TAG = "DefaultConnection";

    /**
     * Must be non-null for setConnectionState and resetConnection, since both read its pairing id
     * for logging.
     */
    protected LightTalkScanResult lightTalkScanResult;
    /**
     * Starts out null, so the first setConnectionState call to Connected or Disconnected always
     * counts as a change.
     */
    protected AccessoryConnectionState connectionState;
    /**
     * Set by LightTalkPairSetup when pairing with a token rather than a code.
     */
    protected byte[] authenticationToken;
    /**
     * Holds the code with dashes already stripped when set by LightTalkPairSetup.
     */
    protected String pairingCode;

    public LightTalkConnection(LightTalkScanResult lightTalkScanResult) {
        this.lightTalkScanResult = lightTalkScanResult;
    }

    public byte[] getAuthenticationToken() {
        return authenticationToken;
    }

    public void setAuthenticationToken(byte[] authenticationToken) {
        this.authenticationToken = authenticationToken;
    }

    public String getPairingCode() {
        return pairingCode;
    }

    public void setPairingCode(String pairingCode) {
        this.pairingCode = pairingCode;
    }

    public LightTalkScanResult getLightTalkScanResult() {
        return lightTalkScanResult;
    }

    /**
     * False when there is no scan result, no firmware version, or the formatted version is exactly
     * "1.0.11"; for example a scan result with Version(1,0,12) gives "1.0.12" and returns true.
     */
    public boolean shouldUseAuthenticationToken() {
        return lightTalkScanResult != null && lightTalkScanResult.formattedFirmwareVersionString() != null && !lightTalkScanResult.formattedFirmwareVersionString().equals("1.0.11");
    }

    /**
     * The state is stored and logged on every call, but listeners are told only when it differs
     * from the previous one, so repeated Disconnected reports fire onDisconnected once; states
     * other than Connected and Disconnected are stored silently.
     */
    protected void setConnectionState(AccessoryConnectionState state, @Nullable Exception error) {
        AccessoryConnectionState oldState = connectionState;
        connectionState = state;

        JalnerelLog.d(TAG, "Set connection state to " + state + " for " + lightTalkScanResult.accessoryPairingId());

        if (state != oldState) {
            if (state == AccessoryConnectionState.Disconnected) {
                // A null error is logged as an empty message rather than dereferenced.
                String msg = error == null ? "" : error.getMessage();
                logReliabilityMetricForDisconnect(msg, "disconnected");

                onDisconnected(error);
            } else if (state == AccessoryConnectionState.Connected) {
                onConnected(this);
            }
        }
    }

    /**
     * Disconnects, records the metric with the given reason, then connects again, so a reset
     * produces a disconnect metric before the new connection attempt.
     */
    public void resetConnection(String exceptionMsg){
        JalnerelLog.d(TAG, "reset connection - " + lightTalkScanResult.accessoryPairingId());
        disconnect(accessoryPairingId(), "Reset connection");

        String msg = "Reset connection due to " + exceptionMsg;
        logReliabilityMetricForDisconnect(msg, "disconnected");

        connect();
    }

}
