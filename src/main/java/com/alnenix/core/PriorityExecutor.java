/*
 * Fixed-size pool whose waiting work sits in a PriorityBlockingQueue, so tasks leave in compareTo
 * order rather than submit order. submit casts its argument to DownloadRunnable, so any other
 * Runnable fails with ClassCastException.
 */
package com.alnenix.core;

import java.util.concurrent.Future;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PriorityExecutor extends ThreadPoolExecutor {

    /**
     * 自定义参数
     */
    public PriorityExecutor(int poolSize, ThreadFactory threadFactory) {
        super(poolSize, poolSize, 0, TimeUnit.MILLISECONDS, new PriorityBlockingQueue<>(), threadFactory);
    }

    /**
     * 包装成可排序的任务后提交
     */
    @Override
    public Future<?> submit(Runnable runnable) {
        PriorityFuture f = new PriorityFuture((DownloadRunnable) runnable);
        execute(f);
        return f;
    }

}
