/*
 * Receives the outcome of a PermissionManager request: the granted list on success, otherwise the
 * denied list.
 */
package com.alnenix.core;

import java.util.List;

/**
 * 权限申请结果。
 */
public interface PermissionCallback {

    void onGranted(List<String> grantedList);

    void onDenied(List<String> deniedList);
}
