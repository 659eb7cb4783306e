/*
 * Process-wide holder of download settings and components, reached through the single shared
 * instance. getEngine fills the engine field once under a class lock, while getExecutor lazily
 * creates one DefaultExecutor that every later caller shares.
 */
package com.alnenix.core;

public class DownloadComponents {

    public static final DownloadComponents shared = new DownloadComponents();
    public DownloadEngine engine;
    public int threadCount;
    public int retryCount;
    public String downloadDir;
    /**
     * Volatile so that the double-checked creation in getExecutor hands other threads a fully
     * built executor.
     */
    public volatile DownloadExecutor executor;

    public DownloadEngine getEngine() {
        if (engine == null) {
            synchronized (DownloadComponents.class) {
                if (engine == null) {
                    engine = new HttpConnectionImpl();
                }
            }
        }
        // each call gets its own connection instance
        return new HttpConnectionImpl();
    }

    public DownloadExecutor getExecutor() {
        if (executor == null) {
            synchronized (DownloadComponents.class) {
                if (executor == null) {
                    executor = new DefaultExecutor();
                }
            }
        }
        return executor;
    }
}
