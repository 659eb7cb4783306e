/*
 * Lets the hosting screen hear page load progress and file chooser requests from the web view's
 * chrome client.
 */
package com.telsaria.jtrw.impl;

import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;

/**
 * Page events handed on by the web view's chrome client.
 */
public interface ChromeClientCallback {
    /**
     * newProgress is the page load percentage, from 0 to 100.
     */
    void onProgressChanged(int newProgress);

    /**
     * The chooser intent was started for result (request 100); its result reaches filePathCallback.
     */
    void showFileChooser(ValueCallback<Uri[]> filePathCallback, Intent intent);
}
