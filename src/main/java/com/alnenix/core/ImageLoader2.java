/*
 * Pool size and permit count both equal the processor count, so at most that many tasks run at
 * once. The constructor starts LooperThread, which sets handler; enqueue waits for that before
 * sending.
 */
package com.alnenix.core;

import android.os.Handler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.Semaphore;

/**
 * A queue of image tasks. Each enqueue sends a message to the LooperThread, which takes a task
 * permit and runs next() on the executor; a task gives its permit back when done. next() takes
 * the first-in task (FIFO) or the last-in one (LIFO).
 */
public class ImageLoader2 {
    public enum Order {FIFO, LIFO}

    public final Order order;
    public final LinkedBlockingDeque<Runnable> tasks = new LinkedBlockingDeque<>();
    public final ExecutorService executor;
    // 同时执行的任务数
    public final Semaphore taskPermits;
    // LooperThread 创建好 handler 后释放
    public final Semaphore handlerReady = new Semaphore(0);
    public Handler handler;
    public final ImageCache imageCache = new ImageCache();

    public ImageLoader2(Order order) {
        this.order = order;
        // Example: 8 cores give 8 pool threads and 8 permits.
        int threads = Runtime.getRuntime().availableProcessors();
        executor = Executors.newFixedThreadPool(threads);
        taskPermits = new Semaphore(threads);
        new LooperThread(this).start();
    }

    public void enqueue(Runnable task) {
        tasks.add(task);
        // 等 handler 就绪，再把许可还回去给后来的调用
        handlerReady.acquireUninterruptibly();
        handlerReady.release();
        // One message per added task, so each task leads to one next() call.
        handler.sendEmptyMessage(0);
    }

    public Runnable next() {
        // Both polls return null when the deque is empty.
        return order == Order.FIFO ? tasks.pollFirst() : tasks.pollLast();
    }
}
