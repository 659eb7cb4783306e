/*
 * PermissionChecker for READ_PHONE_STATE that passes the check, the request (code 122) and the
 * settings screen to AppUtils.
 */
package com.alnenix.core;

import android.app.Activity;
import android.content.Context;

public class PhonePermissionChecker implements PermissionChecker {

    @Override
    public boolean requestPermission(Activity activity) {
        AppUtils.requestPermissions(activity, 122, new String[]{"android.permission.READ_PHONE_STATE"});
        return false;
    }

    @Override
    public boolean hasPermission(Context context) {
        return AppUtils.hasPermissions(context, new String[]{"android.permission.READ_PHONE_STATE"});
    }

    @Override
    public void openPermissionSettings(Context context) {
        AppUtils.openAppSettings(context);
    }
}
