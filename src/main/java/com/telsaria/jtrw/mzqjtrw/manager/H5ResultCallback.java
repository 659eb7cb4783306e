/*
 * Carries the bridge and the page function name, so an Alipay authorisation result goes back to
 * the page that asked for it. A new instance is made for each aliAuth call.
 */
package com.telsaria.jtrw.mzqjtrw.manager;

import com.alnenix.core.AuthCallback;

/**
 * Where an Alipay authorisation result goes: the page function callbackId, through the bridge.
 */
public class H5ResultCallback implements AuthCallback {
    public MzqJavascriptInterface mzqJavascriptInterface;
    public String callbackId;

    public H5ResultCallback(MzqJavascriptInterface mzqJavascriptInterface, String callbackId) {
        this.mzqJavascriptInterface = mzqJavascriptInterface;
        this.callbackId = callbackId;
    }
}
