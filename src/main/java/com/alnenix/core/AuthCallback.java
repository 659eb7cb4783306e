package com.alnenix.core;

/**
 * Marker for the receiver of an Alipay authorisation result (AliPayHelper.doAuth casts it to
 * H5ResultCallback).
 */
public interface AuthCallback {
}
