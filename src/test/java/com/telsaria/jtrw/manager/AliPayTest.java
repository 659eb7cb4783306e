/*
 * Drives the bridge's Alipay entry points, with PayTask's static paid flag choosing the payment
 * outcome, and records every script the wrapper would evaluate into page. aliPay sends a start
 * object and then finish, or error with code and msg; aliAuth sends the result map; an empty order
 * sends nothing. The last test checks how AuthResult takes its codes from the result string.
 */
package com.telsaria.jtrw.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import com.alipay.sdk.app.PayTask;
import com.alnenix.core.WebViewWrapper;
import com.telsaria.jtrw.bean.AuthResult;
import com.telsaria.jtrw.mzqjtrw.manager.MzqJavascriptInterface;
import com.telsaria.jtrw.utils.JsonUtils;

import gateway.GatewayRule;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AliPayTest {
    private final List<String> page = new ArrayList<>();
    private MzqJavascriptInterface bridge;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Overriding the wrapper's one-argument evaluateJavascript captures callbacks without a
        // JavaScript engine.
        bridge = new MzqJavascriptInterface(activity, new WebViewWrapper(activity, new WebView(activity)) {
            @Override
            public void evaluateJavascript(String js) {
                page.add(js);
            }
        });
    }

    @After
    public void tearDown() {
        // Resets the static flag so a paid outcome cannot carry into the next test.
        PayTask.paid = false;
    }

    @Test
    public void authHandsPageTheNotAuthorisedResult() throws Exception {
        bridge.aliAuth("app_id=1", "cbA");
        GatewayRule.await(() -> page.size() == 1);
        assertTrue(page.get(0), page.get(0).startsWith("cbA('{\"resultStatus\":\"6001\""));
    }

    @Test
    public void unpaidOrderTellsStartThenErrorCodeAndMemo() throws Exception {
        bridge.aliPay("order", "cbP");
        GatewayRule.await(() -> page.size() == 2);
        assertEquals("cbP('{\"status\":\"start\"}')", page.get(0));
        assertTrue(page.get(1), page.get(1).startsWith(
                "cbP('{\"status\":\"error\",\"code\":\"6001\",\"msg\":\"not paid"));
    }

    @Test
    public void paidOrderTellsFinish() throws Exception {
        PayTask.paid = true;
        bridge.aliPay("order", "cbP");
        GatewayRule.await(() -> page.size() == 2);
        assertEquals("cbP('{\"status\":\"finish\"}')", page.get(1));
    }

    @Test
    public void emptyOrderStartsNothing() throws Exception {
        bridge.aliPay("", "cbE");
        // With no report to wait for, the test sleeps to let background work finish, then drains
        // the main looper before checking that nothing arrived.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.isEmpty());
    }

    @Test
    public void authResultTakesCodesFromResultStrippingQuotesOnlyWhenAsked() {
        Map<String, String> raw = new HashMap<>();
        raw.put("resultStatus", "9000");
        raw.put("result", "success=\"true\"&auth_code=\"A1\"&result_code=\"200\"");
        // The result string holds quoted values; with true the quotes are removed, giving authCode
        // A1, and with false they stay and appear JSON-escaped.
        String stripped = JsonUtils.objToJson(new AuthResult(raw, true));
        String kept = JsonUtils.objToJson(new AuthResult(raw, false));
        assertTrue(stripped, stripped.contains("\"resultCode\":\"200\",\"authCode\":\"A1\""));
        assertTrue(kept, kept.contains("\"authCode\":\"\\\"A1\\\"\""));
    }
}
