/*
 * Parses the Alipay authorisation map into fields. It first copies resultStatus, result and memo.
 * It then scans result's &-separated key=value pairs for auth_code and result_code, optionally
 * trimming one wrapping quote or brace from each value.
 */
package com.telsaria.jtrw.bean;

import java.util.Map;

/**
 * 支付宝授权结果: resultStatus, result and memo of the map authV2 returns, and the auth_code and
 * result_code found in result (k="v" pairs joined by &). Sent to the page as JSON.
 */
public class AuthResult {
    private String resultStatus;
    private String result;
    private String memo;
    private String resultCode;
    private String authCode;

    /**
     * @param removeBrackets strip the quotes or braces around the auth_code and result_code values
     */
    public AuthResult(Map<String, String> rawResult, boolean removeBrackets) {
        // A null map leaves every field null.
        if (rawResult == null) {
            return;
        }
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
        memo = rawResult.get("memo");
        // With no result string there is nothing to scan, so authCode and resultCode stay null.
        if (result == null) {
            return;
        }
        // For example, result success="true"&auth_code="abc"&result_code="200" with removeBrackets
        // gives authCode abc and resultCode 200; without removeBrackets the quotes stay.
        for (String pair : result.split("&")) {
            // Splits at the first '=', so a value that contains '=' stays whole; a pair with no
            // '=' is skipped.
            int eq = pair.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String key = pair.substring(0, eq);
            String value = pair.substring(eq + 1);
            if (removeBrackets) {
                value = removeBrackets(value);
            }
            if ("auth_code".equals(key)) {
                authCode = value;
            } else if ("result_code".equals(key)) {
                resultCode = value;
            }
        }
    }

    private static String removeBrackets(String value) {
        // Strips at most one leading and one trailing character, and the two checks are
        // independent: "{x" becomes x, "x" becomes x, and an empty string passes through
        // unchanged.
        if (value.startsWith("\"") || value.startsWith("{")) {
            value = value.substring(1);
        }
        if (value.endsWith("\"") || value.endsWith("}")) {
            value = value.substring(0, value.length() - 1);
        }
        return value;
    }
}
