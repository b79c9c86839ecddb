/*
 * Lets a thread wait for one connection attempt to end: blockingConnect registers this as a
 * callback, and onConnected or onDisconnected stores true and releases the single-count latch that
 * get waits on. True therefore means the attempt ended, not that it succeeded. get returns null
 * when cancel released the latch or the timed wait ran out first, since nothing was stored. isDone
 * reports whether the latch has been released.
 */
package me.jalnerel.jalnerel.homekitclient.networking;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * A Future to track when a connection is finished connecting or disconnecting.
 */
class AccessoryConnectionFuture implements AccessoryConnectionCallback, Future<Boolean> {

    private volatile Boolean connectionAttemptFinished = null;
    private volatile boolean cancelled = false;

    private final CountDownLatch countDownLatch = new CountDownLatch(1);

    public AccessoryConnectionFuture() { }

    @Override
    public boolean cancel(final boolean mayInterruptIfRunning) {
        if (isDone()) {
            return false;
        }

        countDownLatch.countDown();
        cancelled = true;

        return true;
    }

    @Override
    public Boolean get() throws InterruptedException {
        countDownLatch.await();

        return connectionAttemptFinished;
    }

    @Override
    public Boolean get(final long timeout, final TimeUnit timeUnit) throws InterruptedException {
        countDownLatch.await(timeout, timeUnit);

        // The result of the timed wait is not checked, so a timeout returns null instead of
        // throwing TimeoutException.
        return connectionAttemptFinished;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public boolean isDone() {
        return countDownLatch.getCount() == 0;
    }

    @Override
    public void onConnected(AccessoryConnection connection) {
        connectionAttemptFinished = true;
        countDownLatch.countDown();
    }

    @Override
    public void onDisconnected(Exception e) {
        connectionAttemptFinished = true;
        countDownLatch.countDown();
    }
}
