package com.alnenix.core;

// imports: core
// imports: downloads
// imports: images

/**
 * One utility class for the SDK: strings, toasts, permissions, requests and error reports, files
 * of the download queue, and the image cache.
 */
public class AppUtils {

    // ---- section: core ----

    public static boolean isNotEmpty(String value) {
        return value != null && value.length() > 0;
    }

    // ---- section: downloads ----

    // ---- section: images ----
}
