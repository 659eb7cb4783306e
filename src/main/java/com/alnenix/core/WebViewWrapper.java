/*
 * Adapts an Android WebView to the IWebView contract. initView configures settings and creates the
 * MzqJavascriptInterface, which the lifecycle, navigation and activity-result methods forward to.
 * setWebViewClient and setWebChromeClient relay WebView events to the given callbacks. Page file
 * choosers are launched with request code 100 and completed in onActivityResult, and the single
 * pending callback is held in fileCallback. Methods check webView or jsInterface for null, so
 * calls before initView or after destroyWebView do nothing.
 */
package com.alnenix.core;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.telsaria.jtrw.impl.ChromeClientCallback;
import com.telsaria.jtrw.impl.ClientCallback;
import com.telsaria.jtrw.impl.IWebView;
import com.telsaria.jtrw.impl.OnKeyListener;
import com.telsaria.jtrw.mzqjtrw.manager.MzqJavascriptInterface;

public class WebViewWrapper implements IWebView {
    public Context context;
    public WebView webView;
    public MzqJavascriptInterface jsInterface;
    /**
     * The one pending file-chooser callback. It is set in onShowFileChooser and cleared once
     * answered or when launching fails.
     */
    public ValueCallback<Uri[]> fileCallback;

    public WebViewWrapper(final Context context, final WebView webView) {
        this.webView = webView;
        this.context = context;
    }

    /**
     * Clears cookies, the WebView disk cache and the two WebView database files for the whole app,
     * not just this view.
     */
    @Override
    public void clearWebCache() {
        if (context == null) {
            return;
        }
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        CookieSyncManager.getInstance().sync();
        // A throwaway WebView with no clients and JavaScript off is created only to call
        // clearCache and is then destroyed. Because the cache is app-wide, the wrapped view is
        // affected too.
        WebView w = new WebView(context);
        w.setWebChromeClient(null);
        w.setWebViewClient(null);
        w.getSettings().setJavaScriptEnabled(false);
        w.clearCache(true);
        w.destroy();
        context.deleteDatabase("webviewCache.db");
        context.deleteDatabase("webview.db");
    }

    @Override
    public void androidCallJs(String buffer) {
    }

    @Override
    public View getWebView() {
        return webView;
    }

    /**
     * Each page event is forwarded only when clientCallback is non-null; with none, WebView's
     * default handling applies.
     */
    @Override
    public void setWebViewClient(final ClientCallback clientCallback) {
        if (webView == null) {
            return;
        }
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                if (clientCallback != null) {
                    clientCallback.onPageStarted(url);
                }
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                if (clientCallback != null) {
                    clientCallback.onPageFinished(url);
                }
            }

            // Missing error or request data falls back to an empty description, code 0 and an
            // empty URL rather than null.
            @Override
            public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
                if (clientCallback != null) {
                    String content = "";
                    int code = 0;
                    String url = "";
                    if (null != webResourceError) {
                        content = "" + webResourceError.getDescription();
                        code = webResourceError.getErrorCode();
                    }
                    if (null != webResourceRequest && null != webResourceRequest.getUrl()) {
                        url = webResourceRequest.getUrl().toString();
                    }
                    clientCallback.onReceivedError(content, code, url);
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                if (clientCallback != null) {
                    String url = "";
                    if (null != request && null != request.getUrl()) {
                        url = request.getUrl().toString();
                    }
                    String msg = "";
                    // Without a response, the status code reported is -1 and the reason is an
                    // empty string.
                    int code = -1;
                    if (null != errorResponse) {
                        msg = errorResponse.getReasonPhrase();
                        code = errorResponse.getStatusCode();
                    }
                    clientCallback.onReceivedHttpError(url, msg, code);
                }
            }

            // This overload is left empty, so errors reach clientCallback only through the
            // request-based overload above.
            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            }

            // Returning the callback's answer lets it decide the navigation: true means the
            // WebView does not load the URL itself.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (null != clientCallback) {
                    return clientCallback.shouldOverrideUrlLoading(url);
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

        });
    }

    @Override
    public void setWebChromeClient(final Context context, final ChromeClientCallback chromeCallback) {
        if (webView == null) {
            return;
        }
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (chromeCallback != null) {
                    chromeCallback.onProgressChanged(newProgress);
                }
            }

            // Returns true only when chromeCallback is set. The WebView then expects
            // filePathCallback to be answered exactly once, which onActivityResult does.
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                Intent intent = fileChooserParams.createIntent();
                if (null != chromeCallback) {
                    // An earlier unanswered callback is cancelled with null first, since the new
                    // chooser replaces it.
                    if (null != fileCallback) {
                        fileCallback.onReceiveValue(null);
                        fileCallback = null;
                    }
                    fileCallback = filePathCallback;
                    // The context given to this method, not the field, must be an Activity to
                    // launch the chooser.
                    try {
                        ((Activity) context).startActivityForResult(intent, 100);
                    } catch (ActivityNotFoundException e) {
                        // If no activity can handle the intent, the callback is dropped, and false
                        // tells the WebView that no chooser was shown.
                        fileCallback = null;
                        AppUtils.showToast(context, "Cannot Open File Chooser", Toast.LENGTH_LONG);
                        return false;
                    }
                    // chromeCallback is told about the chooser only after it has already been
                    // launched here.
                    chromeCallback.showFileChooser(filePathCallback, intent);
                }
                return null != chromeCallback;
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }
        });
    }

    /**
     * Releases the JavaScript interface, then destroys the view and nulls it. Later calls do
     * nothing, and initView cannot revive the wrapper.
     */
    @Override
    public void destroyWebView() {
        if (null != jsInterface) {
            jsInterface.release();
        }
        if (null != webView) {
            webView.clearFormData();
            webView.destroy();
            webView = null;
        }
    }

    @Override
    public void setOnKeyListener(OnKeyListener keyListener) {
    }

    @Override
    public void unBindService() {
        if (null == jsInterface) {
            return;
        }
        jsInterface.unBindService();
    }

    @Override
    public boolean isX5(Context context) {
        return false;
    }

    /**
     * Must run before the lifecycle and navigation forwarders can do anything, because it creates
     * jsInterface.
     */
    @Override
    public void initView(Context context) {
        if (webView == null) {
            return;
        }
        webView.getSettings().setJavaScriptEnabled(true);
        jsInterface = new MzqJavascriptInterface(context, this);
        // Page scripts reach the interface as the global object actionlistner.
        webView.addJavascriptInterface(jsInterface, "actionlistner");
        // Downloads started by the page are passed to ViewDownloadListener.
        webView.setDownloadListener(new ViewDownloadListener(context));

        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);//设置 缓存模式
        // 开启 dom storage API 功能
        webView.getSettings().setDomStorageEnabled(true);
        //开启 应用程序缓存 API 功能
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setLightTouchEnabled(true);
        //允许数据库
        webView.getSettings().setDatabaseEnabled(true);
        //允许地理位置
        webView.getSettings().setGeolocationEnabled(true);

        // 允许第三方cookie
        CookieManager cookieManager = CookieManager.getInstance();
        // Third-party cookies are accepted while mixed content is always refused, so an https page
        // cannot load http resources.
        cookieManager.setAcceptThirdPartyCookies(webView, true);
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        /**
         * 将WebView字体变成默认字体大小
         */
        webView.getSettings().setTextZoom(100);
    }

    @Override
    public void shouldOverrideUrlLoading(String url) {
        if (null != jsInterface) {
            jsInterface.shouldOverrideUrlLoading(url);
        }
    }

    @Override
    public void onPageStarted(String url) {
        if (null != jsInterface) {
            jsInterface.onPageStarted(url);
        }
    }

    @Override
    public void onPageFinished(String url) {
        if (null != jsInterface) {
            jsInterface.onPageFinished(url);
        }
    }

    @Override
    public void lowCreate(String url) {
        if (null != jsInterface) {
            jsInterface.onCreate(url);
        }
    }

    @Override
    public void lowOnStop() {
        if (null != jsInterface) {
            jsInterface.onStop();
        }
    }

    @Override
    public void lowOnPause() {
        if (null != jsInterface) {
            jsInterface.onPause();
        }
    }

    @Override
    public void pauseWebView() {
    }

    @Override
    public void resumeWebview() {
    }

    @Override
    public void lowOnResume() {
        if (null != jsInterface) {
            jsInterface.onResume();
        }
    }

    @Override
    public boolean canGoBack() {
        if (null == webView) {
            return false;
        }
        return webView.canGoBack();
    }

    @Override
    public void goBack() {
        if (null == webView) {
            return;
        }
        webView.goBack();
    }

    @Override
    public void reload() {
        if (null == webView) {
            return;
        }
        webView.reload();
    }

    /**
     * evaluateJavascript is called with no result callback, so any value the script returns is
     * discarded.
     */
    @Override
    public void evaluateJavascript(String value) {
        if (null != webView) {
            webView.evaluateJavascript(value, null);
        }
    }

    @Override
    public void setVisibility(int visibility) {
    }

    /**
     * The back key is consumed only when there is history to go back to; otherwise false leaves
     * the key to the host.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (null == webView) {
            return false;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    /**
     * The JavaScript interface decides whether back was handled; before initView this always
     * reports false.
     */
    @Override
    public boolean onBackPressed() {
        if (jsInterface == null) {
            return false;
        }
        return jsInterface.onBackPressed();
    }

    /**
     * jsInterface sees every result first. Request code 100 is then matched to the pending chooser
     * and answered with parseResult, which yields null for a cancelled pick.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (null != jsInterface) {
            jsInterface.onActivityResult(requestCode, resultCode, data);
        }

        if (requestCode == 100) {
            if (null == fileCallback) {
                return;
            }
            fileCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            // Cleared after answering, so the same callback is never invoked twice.
            fileCallback = null;
        }
    }

    @Override
    public void loadUrl(String url) {
        if (webView == null) {
            return;
        }
        webView.loadUrl(url);
    }

}
