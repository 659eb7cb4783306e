/*
 * Reads device identifiers and builds a device-info JSON string. getImei checks the host's privacy
 * config first, then the API level, and only then asks TelephonyManager, so every refusal yields a
 * string rather than an exception. getDeviceInfo collects that value together with the Android ID,
 * Build fields and package details into one JSONObject.
 */
package com.alnenix.core;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.telsaria.jtrw.impl.MzqPrivacyConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 手机标识与设备信息；宿主通过 MzqPrivacyConfig 决定能否读取 IMEI。
 */
public class TelephonyUtils {

    /**
     * 宿主的隐私配置（MzqTaskManager.setPrivacyConfig），为 null 时按默认规则读取
     */
    public static MzqPrivacyConfig privacyConfig;

    /**
     * 不允许读取时返回宿主提供的值；系统不允许（API 29 起，或没有权限）时返回 ""
     */
    public static String getImei(Context context, TelephonyManager telephonyManager) {
        // A host that forbids phone-state access gets its own value back, and TelephonyManager is
        // never touched.
        if (privacyConfig != null && !privacyConfig.isCanUsePhoneState()) {
            return privacyConfig.getDevImei();
        }
        // Android 10 (Q) and later restrict this identifier, so the method returns at once without
        // asking.
        if (telephonyManager == null || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return "";
        }
        try {
            // getImei exists from API 26 (O); older releases use getDeviceId.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? telephonyManager.getImei() : telephonyManager.getDeviceId();
        } catch (SecurityException e) {
            return "";
        }
    }

    /**
     * 设备信息 JSON（注册用户时上传）
     */
    public static String getDeviceInfo(Context context) {
        JSONObject json = new JSONObject();
        try {
            json.put("deviceId", DeviceUtils.getDeviceId(context));
            // A null TelephonyManager is handled inside getImei, which returns an empty string for
            // it.
            json.put("imei", getImei(context, (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)));
            json.put("androidId", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
            json.put("brand", Build.BRAND);
            json.put("model", Build.MODEL);
            json.put("osVersion", Build.VERSION.RELEASE);
            json.put("packageName", context.getPackageName());
            json.put("appName", DeviceUtils.getAppName(context));
            json.put("versionName", DeviceUtils.getVersionName(context));
            json.put("versionCode", DeviceUtils.getVersionCode(context));
            json.put("signMd5", DeviceUtils.getSignatureMd5(context, context.getPackageName()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
