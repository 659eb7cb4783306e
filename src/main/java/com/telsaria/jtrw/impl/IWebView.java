/*
 * Abstracts the web page host, so the task screen drives it through one surface. That surface
 * covers lifecycle hooks (the low* methods and pause/resume), navigation, script calls into the
 * page, and forwarded activity results and key events.
 */
package com.telsaria.jtrw.impl;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

/**
 * The web page host as the task screen drives it (WebViewWrapper is the system WebView one).
 */
public interface IWebView {
    void clearWebCache();

    void androidCallJs(String buffer);

    View getWebView();

    void setWebViewClient(ClientCallback clientCallback);

    void setWebChromeClient(Context context, ChromeClientCallback chromeCallback);

    void destroyWebView();

    void setOnKeyListener(OnKeyListener keyListener);

    void unBindService();

    boolean isX5(Context context);

    void initView(Context context);

    void shouldOverrideUrlLoading(String url);

    void onPageStarted(String url);

    void onPageFinished(String url);

    /**
     * MzqJtrwWebActivity calls this with the url just before loadUrl; the other low* methods
     * follow the screen's stop, pause and resume.
     */
    void lowCreate(String url);

    void lowOnStop();

    void lowOnPause();

    void pauseWebView();

    void resumeWebview();

    void lowOnResume();

    boolean canGoBack();

    void goBack();

    void reload();

    void evaluateJavascript(String value);

    void setVisibility(int visibility);

    boolean onKeyDown(int keyCode, KeyEvent event);

    /**
     * Returns false when there is no page history to go back to, and the screen then closes
     * itself.
     */
    boolean onBackPressed();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void loadUrl(String url);
}
