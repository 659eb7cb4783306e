/*
 * Receives HttpRequestTask's outcome. The methods run on the thread that ran the task, so UI work
 * must be posted to the main thread.
 */
package com.alnenix.core;

/**
 * HttpRequestTask 的结果：200 为 onSuccess，其他状态为 onError，网络异常为 onFailure。
 */
public interface HttpCallback {

    void onSuccess(int httpCode, String response);

    void onError(int errorCode, String msg, String response);

    void onFailure(int code, String msg, String response, Exception e);
}
