package com.telsaria.jtrw.mzqjtrw.manager;

import android.content.Context;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.telsaria.jtrw.impl.IWebView;

// imports: web
// imports: downloads
// imports: images
// imports: alipay
// imports: trial

/**
 * The page's "actionlistner" bridge: each @JavascriptInterface method is one call the page can
 * make; results go back to the page through callBack2H5.
 */
public class MzqJavascriptInterface {
    public Context context;
    public IWebView webView;
    /**
     * Connection to MzqFloatService while the task timer is shown; unBindService lets go of it.
     */
    public ServiceConnection serviceConnection;

    public MzqJavascriptInterface(Context context, IWebView webView) {
        this.context = context;
        this.webView = webView;
    }

    /**
     * Runs func('json') in the page, on the UI thread.
     */
    public void callBack2H5(final String func, final String json) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (webView != null) {
                webView.evaluateJavascript(func + "('" + json + "')");
            }
        });
    }

    // ---- section: web ----

    // ---- section: downloads ----

    // ---- section: images ----

    // ---- section: alipay ----

    // ---- section: trial ----
}
