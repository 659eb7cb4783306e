/*
 * Thread that hosts the message loop for an ImageLoader2. It installs a Handler bound to its own
 * Looper, signals through handlerReady that the handler field is set, then loops. Each message
 * blocks until a task permit is free and then passes the loader's next task to its executor, so
 * tasks start no faster than permits come back.
 */
package com.alnenix.core;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class LooperThread extends Thread {

    public final ImageLoader2 dispatcher;

    public LooperThread(ImageLoader2 dispatcher) {
        this.dispatcher = dispatcher;
    }

    /**
     * Looper 一般配合Handler使用，是一个线程轮询器，负责管理一个消息队列，并按顺序往外读取消息。
     * Looper是一个与线程绑定的类，每个线程都可以有自己的Looper，通过调用Looper的prepare()和loop()方法。
     * 调用prepare()方法后，将创建该线程的Looper,同时创建消息队列，
     * loop()方法则通过无限循环来取出消息队列中的消息。
     */
    @Override
    public void run() {
        Looper.prepare();
        dispatcher.handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    //获取到信号再执行下面的
                    dispatcher.taskPermits.acquire();
                } catch (InterruptedException ignored) {}
                dispatcher.executor.execute(dispatcher.next());
            }
        };
        //在此释放信号量，可以继续工作
        dispatcher.handlerReady.release();
        Looper.loop();
    }
}
