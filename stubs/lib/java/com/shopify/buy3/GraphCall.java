// Stand-in for the Shopify Mobile Buy SDK 3.x (buy3, not served by any registry): one query or mutation, run on a
// background thread; the callback runs there, or on the given Handler's thread, a network round trip of the phone's
// time after the call, as a web store's answer comes.
package com.shopify.buy3;

import android.os.Handler;
import android.os.SystemClock;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

public final class GraphCall<T> {
    public interface Callback<T> {
        void onResponse(GraphResponse<T> response);

        void onFailure(GraphError error);
    }

    private static final ScheduledExecutorService DISPATCHER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "buy3-graph-call");
        thread.setDaemon(true);
        return thread;
    });

    // The in-memory shop answers at once, on the host's clock; a web store's answer takes a round trip over the network,
    // longer than the phone's first frames of the screen that asked (e.g. the one that makes its menu).
    private static final long ROUND_TRIP_MS = 100;

    private final Callable<GraphResponse<T>> call;
    private volatile boolean canceled;

    GraphCall(Callable<GraphResponse<T>> call) {
        this.call = call;
    }

    public GraphCall<T> enqueue(Callback<T> callback) {
        return enqueue(callback, null, RetryHandler.NO_RETRY);
    }

    public GraphCall<T> enqueue(Callback<T> callback, Handler handler, RetryHandler retryHandler) {
        run(callback, handler, retryHandler, 0, 0);
        return this;
    }

    public void cancel() {
        canceled = true;
    }

    private void run(Callback<T> callback, Handler handler, RetryHandler retryHandler, int retriesDone, long delayMillis) {
        long answered = SystemClock.uptimeMillis() + ROUND_TRIP_MS;
        DISPATCHER.schedule(() -> {
            if (canceled) return;
            GraphResponse<T> response;
            try {
                response = call.call();
                while (SystemClock.uptimeMillis() < answered) LockSupport.parkNanos(5_000_000);
            } catch (Exception e) {
                deliver(handler, () -> callback.onFailure(new GraphError(e.getMessage(), e)));
                return;
            }
            if (retryHandler.shouldRetry(response, retriesDone)) {
                run(callback, handler, retryHandler, retriesDone + 1, retryHandler.delayMillis);
            } else {
                deliver(handler, () -> callback.onResponse(response));
            }
        }, delayMillis, TimeUnit.MILLISECONDS);
    }

    private void deliver(Handler handler, Runnable runnable) {
        Runnable guarded = () -> { if (!canceled) runnable.run(); };
        if (handler != null) handler.post(guarded);
        else guarded.run();
    }
}
