/*
 * Thread factory whose threads first set their Android thread priority and then run the given
 * task.
 */
package com.alnenix.core;

import android.os.Process;

import java.util.concurrent.ThreadFactory;

/**
 * Makes threads that run at the given Process thread priority.
 */
public class PriorityThreadFactory implements ThreadFactory {
    public final int priority;

    public PriorityThreadFactory(int priority) {
        this.priority = priority;
    }

    @Override
    public Thread newThread(final Runnable runnable) {
        return new Thread(() -> {
            // Set inside the new thread, because Process.setThreadPriority(int) changes the
            // priority of the calling thread.
            Process.setThreadPriority(priority);
            runnable.run();
        });
    }
}
