/*
 * Stores string values in a private SharedPreferences file of its own and can wipe that file
 * completely. Both writes use apply, so they are saved asynchronously and report no failure.
 */
package com.alnenix.core;

import android.content.Context;

/**
 * 埋点数据，保存在自己的 SharedPreferences 文件中；切换应用或用户时清空。
 */
public class TrackingLogger {
    private static final String NAME = "mzq_tracking";

    public static void putString(Context context, String key, String value) {
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static void clear(Context context) {
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().clear().apply();
    }
}
