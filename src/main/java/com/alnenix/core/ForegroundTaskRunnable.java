/*
 * Polls on its own thread for about a second. Every 100 ms it asks the float view whether the app
 * is in front, and if not, asks the ActivityManager to bring the given task forward.
 */
package com.alnenix.core;

import android.app.ActivityManager;
import android.content.Context;

/**
 * After a tap on the float view: for a short while, moves the app's task to the front again until
 * the app is in the foreground.
 */
public class ForegroundTaskRunnable implements Runnable {
    public static final int MAX_TRIES = 10;
    public static final long SLEEP_MS = 100;

    public final TaskFloatView floatView;
    public final Context context;
    public final ActivityManager activityManager;
    public final ActivityManager.RunningTaskInfo task;

    public ForegroundTaskRunnable(TaskFloatView floatView, Context context, ActivityManager activityManager,
                                  ActivityManager.RunningTaskInfo task) {
        this.floatView = floatView;
        this.context = context;
        this.activityManager = activityManager;
        this.task = task;
    }

    @Override
    public void run() {
        // Example: 10 rounds of 100 ms give about 1 s of waiting and at most 10 moveTaskToFront
        // calls.
        for (int i = 0; i < MAX_TRIES; i++) {
            try {
                Thread.sleep(SLEEP_MS);
            } catch (InterruptedException e) {
                // An interrupt ends the loop without setting the thread's interrupt flag again.
                return;
            }
            // The check comes after the sleep, so the first move happens 100 ms after start.
            if (floatView.isAppInForeground(context)) {
                return;
            }
            activityManager.moveTaskToFront(task.id, 0);
        }
    }
}
