/*
 * Three-step notification interface for an Alipay payment, used by the bridge's aliPay.
 */
package com.telsaria.jtrw.impl;

/**
 * Hears an Alipay payment (AliPayHelper.doPay), on the UI thread: start, then finish or error.
 */
public interface PayResultCallback {
    void postPayStart();

    void postPayFinish();

    void postPayError(String code, String msg);
}
