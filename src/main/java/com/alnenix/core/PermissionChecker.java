/*
 * Describes one permission group for PermissionManager, which calls hasPermission first and calls
 * requestPermission only when that returns false.
 */
package com.alnenix.core;

import android.app.Activity;
import android.content.Context;

/**
 * 一组权限的检查与申请（PermissionManager 使用）。
 */
public interface PermissionChecker {

    /**
     * 申请权限；已立即获得时返回 true，否则结果稍后经 PermissionManager.onRequestPermissionsResult 到达
     */
    boolean requestPermission(Activity activity);

    boolean hasPermission(Context context);

    void openPermissionSettings(Context context);
}
