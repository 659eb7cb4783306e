/*
 * Picks resultStatus and memo out of the raw result map that payV2 returns; a null map leaves both
 * fields null.
 */
package com.telsaria.jtrw.bean;

import java.util.Map;

/**
 * 支付宝支付结果: resultStatus ("9000" = paid) and memo of the map payV2 returns.
 */
public class PayResult {
    private String resultStatus;
    private String memo;

    public PayResult(Map<String, String> rawResult) {
        if (rawResult == null) {
            return;
        }
        resultStatus = rawResult.get("resultStatus");
        memo = rawResult.get("memo");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getMemo() {
        return memo;
    }
}
