/*
 * Runnable that POSTs on whatever thread runs it and maps RequestCallback's three outcomes onto
 * HttpCallback. It starts no thread of its own; whoever submits it chooses the thread.
 */
package com.alnenix.core;

import java.util.Map;

/**
 * 在线程池中执行的 POST 请求（参数以 JSON 发送），结果交给 HttpCallback。
 */
public class HttpRequestTask implements Runnable {
    private final String url;
    private final Map<String, Object> params;
    private final HttpCallback callback;

    public HttpRequestTask(String url, Map<String, Object> params, HttpCallback callback) {
        this.url = url;
        this.params = params;
        this.callback = callback;
    }

    @Override
    public void run() {
        // The null context is never read by request.
        AppUtils.request(null, params, url, new RequestCallback() {
            @Override
            public void onSuccess(int what, String body) {
                callback.onSuccess(what, body);
            }

            @Override
            public void onError(int responseCode, String message, String errBody, Exception exception) {
                // -1 是网络异常，其余是 HTTP 错误状态
                if (responseCode == -1) {
                    callback.onFailure(responseCode, message, errBody, exception);
                } else {
                    callback.onError(responseCode, message, errBody);
                }
            }

            @Override
            public void onResult(int responseCode, String message, String body) {
                // Other 2xx and 3xx statuses are reported as errors too, so only an exact 200
                // counts as success. For example, a 204 arrives in onError with its empty body.
                callback.onError(responseCode, message, body);
            }
        });
    }
}
