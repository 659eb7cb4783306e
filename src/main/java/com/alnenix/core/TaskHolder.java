/*
 * Tracks a single run of a download and registers itself in TaskManager's task map when
 * constructed, keyed by a fresh queue id, so the holder stays reachable until release removes it.
 * status is volatile because pause writes it from the caller's thread while the download runs on
 * the background executor. A failure is reported through the main-thread executor, which also
 * removes the runner from TaskRunner.runningTasks and releases the holder.
 */
package com.alnenix.core;

/**
 * One run of a download: what to fetch and where, its state and byte counts, and the handles
 * (a TaskRunner.DownloadListener2) through which it reports. Registered in TaskManager under
 * getQueueId() until released.
 */
public class TaskHolder {
    public String url;
    public final String dir;
    public final String fileName;
    public final int groupId;
    /**
     * Id of the saved progress record; the same for the same url, dir and name.
     */
    public final int id;
    public volatile TaskState status = TaskState.QUEUED;
    public ProgressHandle callback;
    public TaskHandle resultCallback;
    public DownloadHandle stateCallback;
    public long totalBytes;
    public long downloadedBytes;
    private final int queueId;

    public TaskHolder(String url, String dir, String fileName, int groupId) {
        this.url = url;
        this.dir = dir;
        this.fileName = fileName;
        this.groupId = groupId;
        // String.hashCode of the concatenation, so the same url, dir and name always yield the
        // same id across runs.
        this.id = (url + dir + fileName).hashCode();
        // Each construction takes the next counter value, so later holders sort after earlier
        // ones; constructing a holder also registers it in the map before it is ever queued.
        this.queueId = TaskManager.getInstance().taskIds.incrementAndGet();
        TaskManager.getInstance().tasks.put(queueId, this);
    }

    /**
     * Order of submission; the download queue runs lower ids first.
     */
    public int getQueueId() {
        return queueId;
    }

    /**
     * Called right before the body is read: tells the listener, on the main thread, that the
     * transfer has started, with the progress so far.
     */
    public void onStarted() {
        if (callback != null) {
            new CallbackDispatcher(callback).post(downloadedBytes, totalBytes);
        }
    }

    /**
     * Tells the listener, on the main thread, why the download failed, and lets go of the task.
     */
    public void onError(final DownloadError error) {
        ((DefaultExecutorSupplier) ImageLoader.getInstance().dispatcher).mainThreadExecutor.execute(() -> {
            if (resultCallback != null) {
                // The cast relies on TaskRunner.start having set resultCallback to a
                // DownloadListener2.
                TaskRunner runner = ((TaskRunner.DownloadListener2) resultCallback).taskRunner;
                if (runner.listener != null) {
                    // When the error has no message, the cause's string form is sent instead; this
                    // is "null" when both are null.
                    runner.listener.onError(error.message != null ? error.message : String.valueOf(error.cause));
                }
                // Removing the runner by url makes a later downloadApp for the same url build a
                // fresh runner instead of reusing this one.
                TaskRunner.runningTasks.remove(runner.url);
            }
            // Runs even when there is no resultCallback, so a failed holder always leaves
            // TaskManager's map.
            release(TaskHolder.this);
        });
    }

    public static void release(TaskHolder holder) {
        TaskManager.getInstance().tasks.remove(holder.getQueueId());
    }
}
