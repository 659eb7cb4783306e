package com.alnenix.core;

/**
 * Marker type for the connection a download runs on (HttpConnectionImpl).
 */
public interface DownloadEngine {
}
