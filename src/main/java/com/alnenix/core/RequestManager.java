/*
 * Lazily created singleton that owns an ImageLoader2 built with Order.LIFO. Each enqueue wraps the
 * uri and listener in a BitmapRequest, then in an ImageLoadTask bound to that loader, and hands it
 * to the loader. The context goes along with each task.
 */
package com.alnenix.core;

import android.content.Context;

public class RequestManager {
    public static volatile RequestManager instance;
    public ImageLoader2 taskQueue;

    public static RequestManager getInstance() {
        if (instance == null) {
            synchronized (ImageLoader2.class) {
                if (instance == null) {
                    instance = new RequestManager();
                }
            }
        }
        return instance;
    }

    // 构造方法里面初始化两个队列
    public RequestManager() {
        initQueues();
    }

    public final void initQueues() {
        // 先进先出
        new ImageLoader2(ImageLoader2.Order.FIFO);
        // 后进先出
        taskQueue = new ImageLoader2(ImageLoader2.Order.LIFO);
    }

    // 使用回调函数接口通知外层监听器图片加载结果
    public void enqueue(Context context, String uri, BitmapRequest.ImageListener imageListener) {
        taskQueue.enqueue(new ImageLoadTask(taskQueue, new BitmapRequest(uri, imageListener), context));
    }
}
