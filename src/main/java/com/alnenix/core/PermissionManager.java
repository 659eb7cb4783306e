/*
 * Runs one runtime permission request at a time and routes its outcome to a single pending
 * callback. request answers at once when the checker reports the permission as held, or when
 * requestPermission grants it immediately. Otherwise it parks the callback in the shared field
 * until the hosting Activity forwards onRequestPermissionsResult. The result handler reads and
 * clears that field first, so a result that arrives with nothing pending, or arrives twice, is
 * ignored.
 */
package com.alnenix.core;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 权限申请：已有权限时立即回调；否则经 PermissionChecker 申请，Activity 把
 * onRequestPermissionsResult 转交到这里后回调 onGranted / onDenied。
 */
public class PermissionManager {
    /**
     * Created lazily; volatile lets the double-checked lock in getInstance hand out only a fully
     * built instance.
     */
    private static volatile PermissionManager instance;

    /**
     * 等待申请结果的回调
     */
    private PermissionCallback callback;

    public static PermissionManager getInstance() {
        if (instance == null) {
            synchronized (PermissionManager.class) {
                if (instance == null) {
                    instance = new PermissionManager();
                }
            }
        }
        return instance;
    }

    public static void init() {
        getInstance();
    }

    public void request(Activity activity, PermissionChecker checker, PermissionCallback callback) {
        if (checker.hasPermission(activity)) {
            callback.onGranted(new ArrayList<String>());
            return;
        }
        // Stored before requestPermission is called; a second request made before the result
        // arrives replaces this callback, so only the latest caller hears the result.
        this.callback = callback;
        if (checker.requestPermission(activity)) {
            // Cleared so that a later onRequestPermissionsResult is not delivered to this callback
            // a second time.
            this.callback = null;
            callback.onGranted(new ArrayList<String>());
        }
    }

    /**
     * Activity 收到的权限申请结果；全部允许时 onGranted，否则（包括申请被取消）onDenied
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionCallback callback = this.callback;
        if (callback == null) {
            return;
        }
        this.callback = null;
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            // A permission with no matching grant result, as when grantResults is shorter or
            // empty, counts as denied.
            if (i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
            } else {
                denied.add(permissions[i]);
            }
        }
        // The result counts as granted only when at least one permission is listed and none is
        // denied. For example, permissions {READ, WRITE} with results {GRANTED, DENIED} give
        // onDenied([WRITE]), and an empty permissions array gives onDenied with an empty list.
        if (!granted.isEmpty() && denied.isEmpty()) {
            callback.onGranted(granted);
        } else {
            callback.onDenied(denied);
        }
    }
}
