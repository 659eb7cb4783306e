/*
 * Finishes a download task. It reports completion to the runner's listener with its url and file,
 * then removes that url from TaskRunner.runningTasks. The holder is always released back to
 * TaskHolder, even when no result callback is set.
 */
package com.alnenix.core;

import java.util.Map;

public class ReleaseTask implements Runnable {
    public final TaskHolder holder;
    public ReleaseTask(TaskHolder holder) {
        this.holder = holder;
    }
    @Override
    public void run() {
        TaskHandle handle = holder.resultCallback;
        if (handle != null) {
            TaskRunner task = ((TaskRunner.DownloadListener2) handle).taskRunner;
            TaskCallback callback = task.listener;
            if (callback != null) {
                callback.onCompleted(task.url, task.file);
            }
            // 从正在运行的任务表中移除
            Map<String, TaskRunner> runningTasks = TaskRunner.runningTasks;
            if (runningTasks != null) {
                String url = task.url;
                if (url != null) {
                    runningTasks.remove(url);
                }
            }
        }
        TaskHolder.release(holder);
    }
}
