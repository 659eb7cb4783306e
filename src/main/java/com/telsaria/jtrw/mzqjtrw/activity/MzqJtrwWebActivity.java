/*
 * Hosts the task web page full-screen and forwards every lifecycle, key, navigation,
 * activity-result and permission event to its WebViewWrapper. onCreate installs the crash
 * reporter, styles the status bar and builds the WebView. If an explicit url or a valid stored url
 * exists, the page loads at once; otherwise SdkInitializer runs and the page loads from
 * onInitSuccess. Loading after init, and the init-failure toast, are posted with runOnUiThread.
 */
package com.telsaria.jtrw.mzqjtrw.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.alnenix.core.AppUtils;
import com.alnenix.core.CrashReporter;
import com.alnenix.core.DeviceUtils;
import com.alnenix.core.InitListener;
import com.alnenix.core.PermissionManager;
import com.alnenix.core.SdkInitializer;
import com.alnenix.core.WebViewWrapper;
import com.telsaria.jtrw.impl.ChromeClientCallback;
import com.telsaria.jtrw.impl.ClientCallback;
import com.telsaria.jtrw.manager.MzqTaskManager;
import com.telsaria.jtrw.user.UserInfo;

/**
 * 任务 H5 页面: shows the task / release pages that init stored (or the given url) in a WebView
 * with the "actionlistner" bridge. When the page's url is not stored yet, it runs init itself.
 * Extras: taskType (1 task, 2 release), isMyTask, url.
 */
public class MzqJtrwWebActivity extends Activity implements ClientCallback, ChromeClientCallback, InitListener {
    /**
     * Created in onCreate; every later callback assumes it exists.
     */
    public WebViewWrapper webViewWrapper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installed once; a second screen must not make the reporter its own previous handler.
        CrashReporter.instance.context = this;
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        if (handler != CrashReporter.instance) {
            // The handler that was there is saved as the reporter's previous handler before being
            // replaced.
            CrashReporter.instance.defaultHandler = handler;
            Thread.setDefaultUncaughtExceptionHandler(CrashReporter.instance);
        }
        DeviceUtils.setStatusBarColor(this, Color.WHITE);
        // Pairs the white status bar with the light-status-bar style.
        DeviceUtils.setLightStatusBar(getWindow(), true);

        WebView webView = new WebView(this);
        setContentView(webView);
        // Configured before any url loads; this activity serves as both the client callback and
        // the chrome callback.
        webViewWrapper = new WebViewWrapper(this, webView);
        webViewWrapper.initView(this);
        webViewWrapper.setWebViewClient(this);
        webViewWrapper.setWebChromeClient(this, this);

        // An explicit url extra always loads directly, even if it is not valid; a stored url must
        // pass isValidUrl, so a missing stored url triggers init instead.
        if (getIntent().hasExtra("url") || AppUtils.isValidUrl(pageUrl())) {
            loadPage();
        } else {
            // This activity is both the context and the InitListener, so the init callbacks below
            // finish the flow.
            new SdkInitializer(this).init(this, "MzqJtrwWebActivity", 1);
        }
    }

    /**
     * The url extra, else the stored url for taskType / isMyTask.
     */
    private String pageUrl() {
        Intent intent = getIntent();
        if (intent.hasExtra("url")) {
            return intent.getStringExtra("url");
        }
        boolean isMyTask = intent.getBooleanExtra("isMyTask", false);
        UserInfo info = UserInfo.getInstance();
        // taskType defaults to the task type. For example, taskType RELEASE with isMyTask true
        // loads getMyOrderUrl, while a missing taskType with isMyTask false loads getDoTaskUrl.
        if (intent.getIntExtra("taskType", MzqTaskManager.TASK_TYPE_TASK) == MzqTaskManager.TASK_TYPE_RELEASE) {
            return isMyTask ? info.getMyOrderUrl(this) : info.getPublicTaskUrl(this);
        }
        return isMyTask ? info.getMyMissionUrl(this) : info.getDoTaskUrl(this);
    }

    private void loadPage() {
        String url = pageUrl();
        webViewWrapper.lowCreate(url);
        webViewWrapper.loadUrl(url);
    }

    @Override
    public void onInitSuccess(String type) {
        // Posted to the UI thread because WebView calls must run there; pageUrl is read again now
        // that init has stored the urls.
        runOnUiThread(this::loadPage);
    }

    @Override
    public void onInitError(int code, String msg, String response) {
        initFailed(msg);
    }

    @Override
    public void onInitFail(Exception e, String msg) {
        initFailed(msg);
    }

    /**
     * Both init failure paths show the message and close the screen, since there is no url to
     * show.
     */
    private void initFailed(String msg) {
        runOnUiThread(() -> {
            AppUtils.showToast(this, "初始化失败:" + msg);
            finish();
        });
    }

    @Override
    public void onPageStarted(String url) {
        webViewWrapper.onPageStarted(url);
    }

    @Override
    public void onPageFinished(String url) {
        webViewWrapper.onPageFinished(url);
    }

    @Override
    public void onReceivedError(String content, int code, String url) {
        AppUtils.reportError(this, "10008", code + "-" + content + "-" + url);
    }

    @Override
    public void onReceivedHttpError(String url, String msg, int code) {
        // Reports the code, message and url joined by '-', so code 404, msg Not Found and url u
        // give "404-Not Found-u".
        AppUtils.reportError(this, "10009", code + "-" + msg + "-" + url);
    }

    /**
     * http(s) links load in the page; any other scheme is handed to the bridge (ACTION_VIEW).
     */
    @Override
    public boolean shouldOverrideUrlLoading(String url) {
        // The bridge opens non-http(s) links externally; returning true stops the WebView from
        // loading them, while http(s) links return false and load in the page.
        webViewWrapper.shouldOverrideUrlLoading(url);
        return !AppUtils.isValidUrl(url);
    }

    @Override
    public void onProgressChanged(int newProgress) {
    }

    /**
     * WebViewWrapper has started the chooser; its result comes back through onActivityResult.
     */
    @Override
    public void showFileChooser(ValueCallback<Uri[]> filePathCallback, Intent intent) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The WebView resumes first, then the page-side lifecycle hook runs.
        webViewWrapper.resumeWebview();
        webViewWrapper.lowOnResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        webViewWrapper.pauseWebView();
        webViewWrapper.lowOnPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        webViewWrapper.lowOnStop();
    }

    @Override
    protected void onDestroy() {
        webViewWrapper.destroyWebView();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The wrapper returns false when the page has no history left, and only then does the
        // screen close.
        if (!webViewWrapper.onBackPressed()) {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys the wrapper does not handle fall through to the default Activity handling.
        return webViewWrapper.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded so the file chooser started by the wrapper receives its result.
        webViewWrapper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Needed by PermissionManager: without this forward, a pending permission callback never
        // fires.
        PermissionManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
