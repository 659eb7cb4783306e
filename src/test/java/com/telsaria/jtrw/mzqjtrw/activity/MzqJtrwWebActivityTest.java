/*
 * Covers MzqJtrwWebActivity as MzqTaskManager launches it. open() runs a manager call on the host
 * activity, takes the intent it started and builds the screen from that intent, so each test sees
 * what a real launch would pass. The screen's WebView is inspected through ShadowWebView for
 * loaded urls, evaluated scripts, the registered bridge and the client callbacks. setUp clears
 * UserInfo and the init flags, grants storage and phone-state permissions, and configures a
 * consented manager; tests that need stored urls or a failing init change that state before
 * calling open().
 */
package com.telsaria.jtrw.mzqjtrw.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;

import com.alnenix.core.SdkInitializer;
import com.telsaria.jtrw.manager.MzqTaskManager;
import com.telsaria.jtrw.mzqjtrw.manager.MzqJavascriptInterface;
import com.telsaria.jtrw.user.UserInfo;

import gateway.GatewayRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MzqJtrwWebActivityTest {
    @Rule
    public GatewayRule gateway = new GatewayRule();
    /**
     * A fixed url for openTaskDetails, which loads it as given, so these tests need no stored
     * urls.
     */
    private static final String PAGE = "http://w.example/p";
    private Activity host;
    private MzqTaskManager manager;
    private ActivityController<MzqJtrwWebActivity> controller;

    @Before
    public void setUp() {
        UserInfo.mUserInfo = null;
        SdkInitializer.userInitDone = SdkInitializer.otherInitDone = false;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        host = Robolectric.buildActivity(Activity.class).setup().get();
        manager = new MzqTaskManager(host);
        manager.setAppId("demo-app").setAppSecret("demo-secret").setUserId("u1").agreePrivacyStrategy(true);
    }

    private MzqJtrwWebActivity open(Runnable call) {
        call.run();
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(MzqJtrwWebActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs create through resume, so the WebView, bridge and clients exist before the
        // test touches them.
        controller = Robolectric.buildActivity(MzqJtrwWebActivity.class, intent).setup();
        return controller.get();
    }

    private static ShadowWebView web(MzqJtrwWebActivity screen) {
        return shadowOf(screen.webViewWrapper.webView);
    }

    @Test
    public void eachOpenCallLoadsItsStoredPage() {
        UserInfo u = UserInfo.getInstance();
        u.setDoTaskUrl(host, "http://w.example/do");
        u.setMyMissionUrl(host, "http://w.example/mine");
        u.setPublicTaskUrl(host, "http://w.example/pub");
        u.setMyOrderUrl(host, "http://w.example/myorder");
        Runnable[] calls = {manager::openTask, manager::openMyTask, manager::releaseTask,
                manager::openMyReleaseTask, () -> manager.openTaskDetails("http://w.example/detail")};
        String[] pages = {"do", "mine", "pub", "myorder", "detail"};
        for (int i = 0; i < calls.length; i++) {
            // The five stored urls differ, so a call mapped to the wrong one fails;
            // openTaskDetails loads the url it is given.
            assertEquals("http://w.example/" + pages[i], web(open(calls[i])).getLastLoadedUrl());
        }
    }

    @Test
    public void withoutStoredUrlTheScreenRunsInit() throws Exception {
        manager.setAppSecret("wrong");
        // With no stored url the screen runs init itself; a wrong secret makes it toast and
        // finish, which is awaited because init is asynchronous.
        MzqJtrwWebActivity failed = open(manager::openTask);
        GatewayRule.await(failed::isFinishing);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("初始化失败"));

        manager.setAppSecret("demo-secret");
        ShadowWebView web = web(open(manager::openMyReleaseTask));
        // With the right secret, init stores the service urls and the screen then loads the stored
        // my-order url.
        GatewayRule.await(() -> web.getLastLoadedUrl() != null);
        assertTrue(web.getLastLoadedUrl().contains("sdk-web.service.example"));
        assertEquals(UserInfo.getInstance().getMyOrderUrl(host), web.getLastLoadedUrl());
    }

    @Test
    public void withoutConsentOpenStopsWithToast() {
        manager.agreePrivacyStrategy(false);
        // Consent is checked before any screen starts.
        manager.openTask();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(host).getNextStartedActivity());
        assertEquals("请先阅读并同意app隐私政策内容!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageBridgeLifecycleAndStatusBar() {
        MzqJtrwWebActivity screen = open(() -> manager.openTaskDetails(PAGE));
        ShadowWebView web = web(screen);
        assertTrue(screen.webViewWrapper.webView.getSettings().getJavaScriptEnabled());
        // JavaScript is on, and mixed content is never allowed, so a secure page cannot load
        // insecure resources.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, screen.webViewWrapper.webView.getSettings().getMixedContentMode());
        MzqJavascriptInterface js = (MzqJavascriptInterface) web.getJavascriptInterface("actionlistner");
        UserInfo.getInstance().setUserId(host, "10001");
        // getUserInfo reads stored values, so its output is unchanged after UserInfo is rebuilt.
        String before = js.getUserInfo();
        UserInfo.mUserInfo = null; // the app starts again: stored values stay, memory is new
        assertEquals(before, js.getUserInfo());
        assertTrue(before.contains("\"userId\":\"10001\""));
        js.callBack2H5("f", "{}");
        // callBack2H5 posts name('json') to the main thread; the idle runs it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("f('{}')", web.getLastEvaluatedJavascript());

        web.getWebViewClient().onPageFinished(screen.webViewWrapper.webView, PAGE);
        shadowOf(Looper.getMainLooper()).idle();
        // The url is matched loosely as http: through p, so any escaping of its slashes does not
        // matter.
        assertTrue(web.getLastEvaluatedJavascript().matches("mzqPageEvent\\('\\{\"event\":\"onPageFinished\",\"url\":\"http:.*p\"}'\\)"));
        // Pause and stop also send mzqPageEvent objects to the page, each reaching the WebView
        // only after the main looper runs.
        controller.pause();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(web.getLastEvaluatedJavascript().contains("\"event\":\"onPause\""));
        controller.stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(web.getLastEvaluatedJavascript().contains("\"event\":\"onStop\""));

        // White status bar with the light flag set, so its icons are drawn dark.
        assertEquals(Color.WHITE, screen.getWindow().getStatusBarColor());
        assertNotEquals(0, screen.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    @Test
    public void backGoesBackThenCloses() {
        MzqJtrwWebActivity screen = open(() -> manager.openTaskDetails(PAGE));
        web(screen).setCanGoBack(true);
        // Back pops WebView history while it can and closes the screen only when there is none.
        screen.onBackPressed();
        assertEquals(1, web(screen).getGoBackInvocations());
        assertFalse(screen.isFinishing());
        web(screen).setCanGoBack(false);
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void fileChooserResultReachesThePage() {
        MzqJtrwWebActivity screen = open(() -> manager.openTaskDetails(PAGE));
        List<Uri[]> got = new ArrayList<>();
        ValueCallback<Uri[]> callback = got::add;
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        web(screen).getWebChromeClient().onShowFileChooser(screen.webViewWrapper.webView, callback,
                new WebChromeClient.FileChooserParams() {
                    public int getMode() { return MODE_OPEN; }
                    public String[] getAcceptTypes() { return new String[0]; }
                    public boolean isCaptureEnabled() { return false; }
                    public CharSequence getTitle() { return null; }
                    public String getFilenameHint() { return null; }
                    public Intent createIntent() { return pick; }
                });
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        // The chooser intent starts with request code 100, and the callback is held until the
        // result comes back.
        assertEquals(100, started.requestCode);
        // The system WebView's parseResult, which Robolectric lacks: RESULT_OK + data -> [data].
        Object statics = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{WebViewFactoryProvider.Statics.class},
                (p, m, a) -> new Uri[]{((Intent) a[1]).getData()});
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebViewFactoryProvider.class}, (p, m, a) -> "getStatics".equals(m.getName()) ? statics : null));
        try {
            Uri file = Uri.parse("content://x/1");
            shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(file));
            assertArrayEquals(new Uri[]{file}, got.get(0));
        } finally {
            // Clearing the static provider in finally keeps the proxy from affecting later WebView
            // use in the same JVM.
            ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", null);
        }
    }

    @Test
    public void linksDownloadsCacheAndClose() {
        MzqJtrwWebActivity screen = open(() -> manager.openTaskDetails(PAGE));
        ShadowWebView web = web(screen);
        WebView view = screen.webViewWrapper.webView;
        // The page's own http url stays in the WebView and starts nothing; a weixin: link is
        // handed to the system as an intent and consumed.
        assertFalse(web.getWebViewClient().shouldOverrideUrlLoading(view, PAGE));
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(view, "weixin://pay"));
        assertEquals("weixin://pay", shadowOf(screen).getNextStartedActivity().getDataString());
        // Downloads are not handled in the WebView; an ACTION_VIEW intent with the url is started
        // instead.
        web.getDownloadListener().onDownloadStart("http://w.example/a.apk", "", "", "", 1);
        Intent view2 = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view2.getAction());
        assertEquals("http://w.example/a.apk", view2.getDataString());

        CookieManager.getInstance().setCookie(PAGE, "a=b");
        MzqJavascriptInterface js = screen.webViewWrapper.jsInterface;
        // clearCache also clears cookies, and closePage finishes the screen; both run on the main
        // looper.
        js.clearCache();
        js.closePage();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(CookieManager.getInstance().hasCookies());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void pageErrorsAreReported() throws Exception {
        MzqJtrwWebActivity screen = open(() -> manager.openTaskDetails(PAGE));
        WebView view = screen.webViewWrapper.webView;
        // The request is null; an HTTP error is reported as 10009 and a load error as 10008, each
        // errorMsg formatted code-description-.
        web(screen).getWebViewClient().onReceivedHttpError(view, null,
                new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null));
        web(screen).getWebViewClient().onReceivedError(view, null, new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "net::ERR"; }
        });
        GatewayRule.await(() -> gateway.server.errors.size() == 2);
        List<String> reports = new ArrayList<>();
        for (Map<String, Object> e : gateway.server.errors) {
            reports.add(e.get("errorCode") + " " + e.get("errorMsg"));
        }
        assertTrue(reports.toString(), reports.contains("10009 404-Not Found-"));
        assertTrue(reports.toString(), reports.contains("10008 -2-net::ERR-"));
    }

    @Test
    public void crashIsReportedThenHandedOn() throws Exception {
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handed = new ArrayList<>();
        // A recorder is installed before open, so the screen's own handler is expected to report
        // the crash and then pass the same throwable on to it.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handed.add(e));
        try {
            open(() -> manager.openTaskDetails(PAGE));
            RuntimeException boom = new RuntimeException("boom");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);
            assertEquals(List.of(boom), handed);
            GatewayRule.await(() -> gateway.server.errors.size() == 1);
            Map<String, Object> report = gateway.server.errors.get(0);
            // The report carries code 10000, the message as crashType and the exception text in
            // errorMsg.
            assertEquals("10000", String.valueOf(report.get("errorCode")));
            assertEquals("boom", report.get("crashType"));
            assertTrue(String.valueOf(report.get("errorMsg")).contains("RuntimeException: boom"));
        } finally {
            // Restoring the earlier handler keeps the recorder out of later tests.
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
    }
}
