package me.jalnerel.jalnerel.homekitclient.networking;

import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import me.jalnerel.jalnerel.JalnerelApplication;
import me.jalnerel.jalnerel.JalnerelLog;
import me.jalnerel.jalnerel.models.dao.AccessoryRealmFinder;

/**
 * An AccessoryConnection is a connection with an accessory, while making requests to it makes
 * use of this connection. Not all connections are via ip, as is with Thread or Bluetooth. In those,
 * a "connection" would be responsible for connecting via Bluetooth or Thread respectively.
 */
public abstract class AccessoryConnection {

    private static final String Tag = "AccessoryConnection";

    // List of callbacks for this connection.
    protected CopyOnWriteArrayList<AccessoryConnectionCallback> accessoryConnectionCallbacks = new CopyOnWriteArrayList<>();

    public boolean hasAttemptedConnection() { return attemptedConnection; } protected boolean attemptedConnection = false;

    protected Date lastConnected = null;

    public boolean shouldProvisionToThreadNetwork() { return false; }

    public enum ConnectionType {
        IpConnection,
        BluetoothConnection,
        ThreadConnection
    }

    public abstract ConnectionType getConnectionType();

    /**
     * Connect to the accessory
     */
    public abstract void connect();

    /**
     * Disconnect from the accessory
     * @param disconnectReason The reason for a disconnect
     * @param disconectMetric A tag is required for ease of searching metrics
     */
    public abstract void disconnect(String disconnectReason, String disconectMetric);

    /**
     * Get the pairing id for the accessory that this connection is communicating with
     * @return
     */
    public abstract String accessoryPairingId();

    /**
     * Whether this connection is currently attempting to connect
     * @return
     */
    public abstract boolean isConnecting();

    /**
     * Whether this connection is currently connected
     * @return
     */
    public abstract boolean isConnected();

    /**
     * Whether this connection is currently disconnected
     * @return
     */
    public abstract boolean isDisconnected();

    /**
     * Adds a AccesoryConnectionCallback to this connection
     * @param accessoryConnectionCallback
     */
    public synchronized void addAccessoryConnectionCallback(AccessoryConnectionCallback accessoryConnectionCallback) {
        if (!accessoryConnectionCallbacks.contains(accessoryConnectionCallback)) {
            accessoryConnectionCallbacks.add(accessoryConnectionCallback);
        }
    }

    /**
     * Removes a AccesoryConnectionCallback from this connection
     * @param accessoryConnectionCallback
     */
    public synchronized void removeAccessoryConnectionCallback(AccessoryConnectionCallback accessoryConnectionCallback) {
        if (accessoryConnectionCallbacks.contains(accessoryConnectionCallback)) {
            accessoryConnectionCallbacks.remove(accessoryConnectionCallback);
        }
    }

    /**
     * Removes all AccesoryConnectionCallbacks from this connection
     */
    public synchronized void removeAllAccessoryConnectionCallback() {
        accessoryConnectionCallbacks.clear();
    }

    /**
     * Connects and blocks until the connection attempt has finished (or timed out) (60 seconds)
     * @throws InterruptedException
     */
    public void blockingConnect() throws InterruptedException {

        AccessoryConnectionFuture accessoryConnectionFuture = new AccessoryConnectionFuture();

        addAccessoryConnectionCallback(accessoryConnectionFuture);

        try {
            connect();

            accessoryConnectionFuture.get(60, TimeUnit.SECONDS);
        } finally {
            removeAccessoryConnectionCallback(accessoryConnectionFuture);
        }
    }

    public void logReliabilityMetricForDisconnect(String disconnectReason, String disconectMetric) {
        HashMap<String, Object> logValues = new HashMap<>();
        logValues.put("deviceType", AccessoryRealmFinder.getDeviceType(accessoryPairingId()));
        logValues.put("serialNumber", AccessoryRealmFinder.getSerialNumber(accessoryPairingId()));
        logValues.put("firmwareVersion", AccessoryRealmFinder.getFirmwareVersion(accessoryPairingId()));
        logValues.put("timeOnline", lastConnected == null ? 0L : (new Date()).getTime() - lastConnected.getTime());
        logValues.put("networkType", getConnectionType() == null ? "No Connection" : getConnectionType().toString());
        logValues.put("message", disconnectReason);
        JalnerelApplication.mLoggingInstance.sendParseEvent(logValues, "DEVICE_REACHABILITY", disconectMetric);
    }

    protected synchronized void onConnected(AccessoryConnection accessoryConnection) {
        try {
            for (AccessoryConnectionCallback accessoryConnectionCallback : accessoryConnectionCallbacks) {
                accessoryConnectionCallback.onConnected(accessoryConnection);
            }
        }
        catch (Exception error) {
            JalnerelLog.e(Tag, "Error calling onConnected callback with error: " + error.getMessage());
            error.printStackTrace();
        }
    }

    protected synchronized void onDisconnected(Exception error) {
        try {
            JalnerelLog.d(Tag, "There are " + accessoryConnectionCallbacks.size() + " callbacks in the list");
            for (AccessoryConnectionCallback accessoryConnectionCallback : accessoryConnectionCallbacks) {
                accessoryConnectionCallback.onDisconnected(error);
            }
        }
        catch (Exception e) {
            JalnerelLog.e(Tag, "Error calling onDisconnected callback with error: " + e.getMessage());
            e.printStackTrace();
        }
    }

}
