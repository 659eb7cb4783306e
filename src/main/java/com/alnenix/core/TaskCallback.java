/*
 * Listener that a TaskRunner sends a download's byte progress, finished file or failure message
 * to.
 */
package com.alnenix.core;

import java.io.File;

/**
 * What a TaskRunner reports, on the main thread.
 */
public interface TaskCallback {

    void onProgress(long current, long total);

    void onCompleted(String url, File file);

    void onError(String msg);
}
