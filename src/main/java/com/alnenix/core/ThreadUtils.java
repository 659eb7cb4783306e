/*
 * Shared fixed-size pool of daemon worker threads, with a direct entry point for submitting tasks.
 */
package com.alnenix.core;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * SDK 的后台线程池。
 */
public class ThreadUtils {

    /**
     * Core size equals maximum size and the queue is unbounded, so at most four tasks run at once
     * and the rest wait. The 60-second keep-alive does not apply to core threads by default.
     */
    public static final ThreadPoolExecutor executor = new ThreadPoolExecutor(4, 4, 60L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(), r -> {
        Thread thread = new Thread(r, "mzq-worker");
        // Daemon threads do not keep the JVM alive.
        thread.setDaemon(true);
        return thread;
    });

    public static void execute(Runnable runnable) {
        executor.execute(runnable);
    }
}
