/*
 * Plain holder filled in by its user; either field may be null.
 */
package com.alnenix.core;

/**
 * Why a download failed: the server's error text, or the exception that ended it.
 */
public class DownloadError {
    public String message;
    public Exception cause;
}
