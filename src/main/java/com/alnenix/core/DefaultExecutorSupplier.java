/*
 * Builds three executors for image work. One is a fixed-size priority pool whose threads run at
 * background priority. Another is a single-thread executor that runs IO jobs one at a time in
 * submit order. The last is a main-thread executor.
 */
package com.alnenix.core;

import static android.os.Process.THREAD_PRIORITY_BACKGROUND;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class DefaultExecutorSupplier implements Listener {

    /**
     * 线程数由CPU核心数决定
     */
    public static final int POOL_SIZE = Runtime.getRuntime().availableProcessors() * 2 + 1;
    public final Executor mainThreadExecutor;
    public final Executor ioExecutor;
    // 自定义任务调度
    public final PriorityExecutor backgroundExecutor;

    public DefaultExecutorSupplier() {
        // 初始化线程池
        PriorityThreadFactory threadFactory = new PriorityThreadFactory(THREAD_PRIORITY_BACKGROUND);
        backgroundExecutor = new PriorityExecutor(POOL_SIZE, threadFactory);
        ioExecutor = Executors.newSingleThreadExecutor();
        mainThreadExecutor = new MainThreadExecutor();

    }

}
