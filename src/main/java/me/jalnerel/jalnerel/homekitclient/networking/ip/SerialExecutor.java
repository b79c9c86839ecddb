package me.jalnerel.jalnerel.homekitclient.networking.ip;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs the HTTP calls of one accessory connection one at a time, in order, on a background
 * thread. queueSize() is the number of calls still waiting behind the running one.
 */
public class SerialExecutor implements Executor {

    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 60L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(), runnable -> {
                Thread thread = new Thread(runnable, "SerialExecutor");
                thread.setDaemon(true);
                return thread;
            });

    {
        executor.allowCoreThreadTimeOut(true);
    }

    @Override
    public void execute(Runnable command) {
        executor.execute(command);
    }

    public int queueSize() {
        return executor.getQueue().size();
    }
}
