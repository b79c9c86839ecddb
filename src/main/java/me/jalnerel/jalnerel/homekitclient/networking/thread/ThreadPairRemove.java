/*
 * Removes the pairing with an accessory over an existing ThreadConnection.
 * removePairingWithAccessory queues the work on a single-thread executor owned by each instance.
 * That job sends the pairing-removal request when the connection has a CoAP client, then reports
 * success or failure to the given callback.
 */
package me.jalnerel.jalnerel.homekitclient.networking.thread;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import me.jalnerel.jalnerel.homekitclient.networking.AccessoryPairRemove;
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryPairRemoveCallback;

public class ThreadPairRemove extends AccessoryPairRemove {
    private ThreadConnection threadConnection;
    private final Executor executor = Executors.newSingleThreadExecutor();
    private final Handler handler;


    public ThreadPairRemove(ThreadConnection connection) {
        threadConnection = connection;
        Looper myLooper = Looper.myLooper();
        if (myLooper == null) {
            myLooper = Looper.getMainLooper();
        }
        handler = new Handler(myLooper);
    }

    @Override
    public void removePairingWithAccessory(AccessoryPairRemoveCallback pairRemoveCallback) {
        executor.execute(() -> {
            try {
                // Without a client there is nothing to send on, so the job fails with a
                // ThreadConnectionException instead of calling deletePairing.
                if (threadConnection.getCoapClient() != null) {
                    threadConnection.deletePairing();
                    // Both callbacks are called directly on the executor thread.
                    pairRemoveCallback.onPairRemoved();
                } else {
                    throw new ThreadConnectionExceptions.ThreadConnectionException("Null Coap Client");
                }
            } catch (ThreadConnectionExceptions.ThreadConnectionException error) {
                pairRemoveCallback.onPairRemoveFailure(error);
            }
        });
    }
}
