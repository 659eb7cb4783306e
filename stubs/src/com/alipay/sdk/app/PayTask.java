// Stand-in for the Alipay SDK's PayTask (Alipay, a billing and sign-in service that is not served
// here). It never takes a payment: payV2 answers "6001" (not paid) unless a test sets paid.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    /** Set only by a test's own call; nothing else sets it. */
    public static boolean paid;

    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", paid ? "9000" : "6001");
        result.put("memo", paid ? "paid (test)" : "not paid: Alipay is not available (stand-in)");
        result.put("result", "");
        return result;
    }
}
