/*
 * Callback for AppUtils.request; the three methods split outcomes by status code, and network
 * failures arrive as an exception.
 */
package com.alnenix.core;

/**
 * AppUtils.request 的结果：200 为 onSuccess，其他 2xx/3xx 为 onResult，4xx/5xx 和网络异常为 onError。
 */
public interface RequestCallback {

    void onSuccess(int what, String body);

    void onError(int responseCode, String message, String errBody, Exception exception);

    void onResult(int responseCode, String message, String body);
}
