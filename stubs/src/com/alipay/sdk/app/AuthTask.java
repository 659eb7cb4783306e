// Stand-in for the Alipay SDK's AuthTask (Alipay, a billing and sign-in service that is not
// served here). It never authorises: authV2 answers "6001" (not authorised).
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class AuthTask {
    public AuthTask(Activity activity) {
    }

    public Map<String, String> authV2(String authInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("memo", "not authorised: Alipay is not available (stand-in)");
        result.put("result", "");
        return result;
    }
}
