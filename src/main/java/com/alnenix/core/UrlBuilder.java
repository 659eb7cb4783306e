/*
 * Turns a gateway path into a full URL. Absolute http or https URLs pass through unchanged.
 * Otherwise Config.ENV 2 picks the first base and any other value the second;
 * /api/gateway/user/save, for example, is appended directly to that base.
 */
package com.alnenix.core;

import com.telsaria.jtrw.global.Config;

public class UrlBuilder {

    public static String buildUrl(String url) {
        if (AppUtils.isNotEmpty(url)) {
            if (url.startsWith("http://") || url.startsWith("https://")) {
                return url;
            }
        }
        String value;
        switch (Config.ENV) {
            case 2:
                value = "http://sdkgatewaytest.service.example";
                break;
            default:
                value = "https://sdkgateway.service.example";
                break;
        }
        return value + url;
    }
}
