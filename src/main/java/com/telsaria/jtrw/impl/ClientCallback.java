/*
 * Lets the hosting screen observe page loads, load errors and navigation decisions from the web
 * view client.
 */
package com.telsaria.jtrw.impl;

/**
 * Page loading events handed on by the web view's client.
 */
public interface ClientCallback {
    void onPageStarted(String url);

    void onPageFinished(String url);

    void onReceivedError(String content, int code, String url);

    void onReceivedHttpError(String url, String msg, int code);

    /**
     * true when the url was handled here and the page must not load it.
     */
    boolean shouldOverrideUrlLoading(String url);
}
