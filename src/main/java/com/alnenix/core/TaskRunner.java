/*
 * Wraps one url's download so the page can start, pause and resume it. start records the runner in
 * the shared runningTasks map. It then either just swaps the listener, when its holder is queued
 * or running, or builds a new TaskHolder wired to a DownloadListener2 and submits a
 * DownloadRunnable to the background executor. pause only sets the holder's status to PAUSED, so
 * the next start sees neither QUEUED nor RUNNING and builds a new holder.
 */
package com.alnenix.core;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * One file download (an APK from the page): start runs it on the download queue, pause stops
 * it with its progress kept, and a later start resumes it. runningTasks holds the unfinished
 * ones by url.
 */
public class TaskRunner {

    /**
     * A synchronized wrapper over a HashMap, keyed by url, so a second runner put under the same
     * url replaces the first.
     */
    public static Map<String, TaskRunner> runningTasks = Collections.synchronizedMap(new HashMap<>());

    public final String url;
    public final String dir;
    public final String name;
    public final int requestCode;
    public final File file;
    public TaskCallback listener;
    public TaskHolder holder;

    public TaskRunner(String url, String dir, String name, int requestCode) {
        this.url = url;
        this.dir = dir;
        this.name = name;
        this.requestCode = requestCode;
        // The target file is fixed at construction from dir and name.
        this.file = new File(dir, name);
    }

    /**
     * Queues a run that reports to callback; its saved progress is grouped under requestCode. A
     * run already queued or running just reports to callback from now on.
     */
    public void start(TaskCallback callback) {
        listener = callback;
        // Recorded before the status check, so a run already in progress also stays findable by
        // url for pauseDownload.
        runningTasks.put(url, this);
        // A PAUSED, COMPLETED or CANCELLED holder falls through and is replaced. Resuming
        // therefore always starts a new run with a new queue id but the same progress id, since
        // url, dir and name are unchanged.
        if (holder != null && (holder.status == TaskState.QUEUED || holder.status == TaskState.RUNNING)) {
            return;
        }
        holder = new TaskHolder(url, dir, name, requestCode);
        DownloadListener2 handle = new DownloadListener2(this);
        // One handle fills all three callback roles, so TaskHolder can reach this runner from any
        // of them.
        holder.callback = handle;
        holder.resultCallback = handle;
        holder.stateCallback = handle;
        ((DefaultExecutorSupplier) ImageLoader.getInstance().dispatcher).backgroundExecutor.submit(new DownloadRunnable(holder));
    }

    public void pause() {
        if (holder != null) {
            holder.status = TaskState.PAUSED;
        }
    }

    /**
     * Links a TaskHolder's callbacks back to its TaskRunner.
     */
    public static class DownloadListener2 implements ProgressHandle, TaskHandle, DownloadHandle {
        public final TaskRunner taskRunner;

        public DownloadListener2(TaskRunner taskRunner) {
            this.taskRunner = taskRunner;
        }
    }
}
