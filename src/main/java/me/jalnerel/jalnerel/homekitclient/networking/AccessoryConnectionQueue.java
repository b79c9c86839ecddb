package me.jalnerel.jalnerel.homekitclient.networking;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import me.jalnerel.jalnerel.JalnerelLog;

/**
 * This class queues up accessory connections to be connected to, instead of trying to connect to many
 * at once.
 */
class AccessoryConnectionQueue {

    private static String Tag = "AccessoryConnectionQueue";

    // Queue of connection attempts
    private Queue<AccessoryConnection> accessoryConnectionQueue;

    // Whether the connection attempts threads have been started
    private boolean startedConnectionAttemptsThread;

    // Number of connection attempts threads that can run
    private int numberOfConnectionAttemptsThread;

    public AccessoryConnectionQueue() {
        accessoryConnectionQueue = new ConcurrentLinkedQueue<>();
        startedConnectionAttemptsThread = false;
        numberOfConnectionAttemptsThread = 3;
    }

    /**
     * Adds an AccessoryConnection to the queue
     * @param accessoryConnection Connection to an AccessoryConnection
     */
    public void queueConnectionAttempt(final AccessoryConnection accessoryConnection) {
        if (!isConnectionQueued(accessoryConnection)) {
            accessoryConnectionQueue.add(accessoryConnection);
        }
    }

    /**
     * Whether an AccessoryConnection is queued
     * @param accessoryConnection
     * @return
     */
    public boolean isConnectionQueued(final AccessoryConnection accessoryConnection) {
        return accessoryConnectionQueue.contains(accessoryConnection);
    }

    /**
     * Starts the connection attempt threads to start connecting to AccessoryConnections
     * if they haven't already been started
     */
    public synchronized void startConnectionAttemptsThread() {
        if (!startedConnectionAttemptsThread) {
            for (int i = 0; i < numberOfConnectionAttemptsThread; i++) {
                buildConnectionAttemptsThread().start();
            }
            startedConnectionAttemptsThread = true;
        }
    }

    private Thread buildConnectionAttemptsThread() {

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                while (true) {
                    AccessoryConnection accessoryConnection = accessoryConnectionQueue.poll();

                    try {
                        if (accessoryConnection != null) {
                            JalnerelLog.d(Tag, "Connecting to " + accessoryConnection.accessoryPairingId());
                            accessoryConnection.blockingConnect();
                            JalnerelLog.d(Tag, "Finished connecting to " + accessoryConnection.accessoryPairingId() + " " + accessoryConnection.isConnected());

                        }
                        else {
                            Thread.sleep(100);
                        }
                    }
                    catch (InterruptedException e) {
                        JalnerelLog.e(Tag, e.getMessage());
                    }
                }
            }
        };

        return new Thread(runnable);
    }
}
