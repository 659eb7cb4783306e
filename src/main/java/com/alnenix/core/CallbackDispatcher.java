/*
 * Posts progress through the image loader's mainThreadExecutor. The listener is looked up when the
 * post runs, not when it is queued.
 */
package com.alnenix.core;

/**
 * Hands download progress to the task's listener on the main thread.
 */
public class CallbackDispatcher {
    public final ProgressHandle handle;

    public CallbackDispatcher(ProgressHandle handle) {
        this.handle = handle;
    }

    /**
     * current and total are captured now, so each post reports its own moment even if the download
     * moves on.
     */
    public void post(final long current, final long total) {
        ((DefaultExecutorSupplier) ImageLoader.getInstance().dispatcher).mainThreadExecutor.execute(() -> {
            // handle must be a TaskRunner.DownloadListener2, or this cast fails on the main
            // thread.
            TaskCallback listener = ((TaskRunner.DownloadListener2) handle).taskRunner.listener;
            if (listener != null) {
                listener.onProgress(current, total);
            }
        });
    }
}
