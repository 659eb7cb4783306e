/*
 * Future around a DownloadRunnable that orders by taskId, lowest first in a priority queue. For
 * example, ids 3 and 7 give 3 - 7 = -4, so task 3 runs before task 7.
 */
package com.alnenix.core;

import java.util.concurrent.FutureTask;

public class PriorityFuture extends FutureTask<DownloadRunnable> implements Comparable {
    public final DownloadRunnable task;

    public PriorityFuture(DownloadRunnable task) {
        super(task, null);
        this.task = task;
    }

    @Override
    public int compareTo(Object another) {
        PriorityFuture anotherFuture = (PriorityFuture) another; // 转成任务
        return task.taskId - anotherFuture.task.taskId;
    }

}
