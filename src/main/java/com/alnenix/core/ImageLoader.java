/*
 * Lazily creates one shared loader on first request, using double-checked locking on the class.
 * The loader gets a DefaultExecutorSupplier as its dispatcher of executors.
 */
package com.alnenix.core;

public class ImageLoader {
    public final Listener dispatcher;

    // static方法可以直接访问类变量，而不能访问"实例"变量，因此设置成static
    public static ImageLoader instance;

    // 单例模式，双重检查
    public static ImageLoader getInstance() {
        if (instance == null) {
            synchronized (ImageLoader.class) {
                if (instance == null) {
                    instance = new ImageLoader();
                }
            }
        }
        return instance;
    }

    public ImageLoader() {
        // 初始化线程池，默认用自定义任务调度类 DefaultExecutorSupplier
        dispatcher = new DefaultExecutorSupplier();
    }

}
