/*
 * Pins down core rules: where DeviceUtils.getDeviceId takes its value from, how TelephonyUtils
 * builds device info under a host privacy config, the order of PermissionManager callbacks, and
 * that AppUtils.showToast from a worker thread posts to the main looper. setUp resets the static
 * DeviceUtils.deviceId and TelephonyUtils.privacyConfig, so no test sees an id cached in memory or
 * a config left by another test.
 */
package com.alnenix.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.telsaria.jtrw.impl.MzqPrivacyConfig;
import com.telsaria.jtrw.manager.MzqTaskManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {
    private static final String PHONE = "android.permission.READ_PHONE_STATE";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        DeviceUtils.deviceId = null;
        TelephonyUtils.privacyConfig = null;
    }

    @Test
    public void deviceIdPrefersCacheThenFileThenImei() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to 28 for the IMEI path and restored in finally, so later code and
        // other tests see the real level again.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            shadowOf(app).grantPermissions(PHONE);
            shadowOf(app).grantPermissions(PermissionConstants.STORAGE_PERMISSIONS_PHONE);
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            TelephonyManager tm = app.getSystemService(TelephonyManager.class);
            shadowOf(tm).setImei("861234567890123");
            assertEquals("861234567890123", DeviceUtils.getDeviceId(app));
            // The IMEI changes, and both the in-memory id and the preferences are cleared, yet the
            // first IMEI comes back, so it was also kept outside those preferences; the storage
            // permission and mounted state above make that store reachable.
            shadowOf(tm).setImei("869999999999999");
            DeviceUtils.deviceId = null;
            app.getSharedPreferences("hnmzqjtrwtasksdk", 0).edit().clear().commit();
            assertEquals("861234567890123", DeviceUtils.getDeviceId(app));
            // An id cached with cacheDeviceId takes precedence over every other source.
            DeviceUtils.cacheDeviceId(app, "cached-id");
            DeviceUtils.deviceId = null;
            assertEquals("cached-id", DeviceUtils.getDeviceId(app));
            // A cached id made only of zeros is not used; the call falls back and returns the
            // earlier IMEI.
            DeviceUtils.cacheDeviceId(app, "000000000000000");
            DeviceUtils.deviceId = null;
            assertEquals("861234567890123", DeviceUtils.getDeviceId(app));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // With the real SDK level restored, the same call returns an empty string, even though
        // earlier calls returned the IMEI.
        assertEquals("", DeviceUtils.getDeviceId(app));
    }

    @Test
    public void deviceInfoHonoursPrivacyConfig() throws Exception {
        // The host config refuses phone-state access but supplies its own IMEI, which
        // getDeviceInfo must report in place of the device's.
        new MzqTaskManager(app).setPrivacyConfig(new MzqPrivacyConfig() {
            public boolean isCanUsePhoneState() {
                return false;
            }

            public String getDevImei() {
                return "host-imei";
            }
        });
        JSONObject info = new JSONObject(TelephonyUtils.getDeviceInfo(app));
        assertEquals("host-imei", info.getString("imei"));
        assertEquals("com.dorrorel.qry", info.getString("packageName"));
        assertEquals(Build.MODEL, info.getString("model"));
        TelephonyUtils.privacyConfig = null;
        // Without a config and without the phone permission granted in this test, getImei gives an
        // empty string.
        assertEquals("", TelephonyUtils.getImei(app, app.getSystemService(TelephonyManager.class)));
    }

    @Test
    public void permissionManagerAsksThenAnswers() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> answers = new ArrayList<>();
        PermissionCallback cb = new PermissionCallback() {
            public void onGranted(List<String> list) {
                answers.add("granted" + list);
            }

            public void onDenied(List<String> list) {
                answers.add("denied" + list);
            }
        };
        PermissionManager pm = PermissionManager.getInstance();
        // The permission is not yet held, so the first request asks the system under code 122 and
        // calls neither callback until the result is forwarded.
        pm.request(a, new PhonePermissionChecker(), cb);
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        assertEquals(122, req.requestCode);
        assertTrue(answers.isEmpty());
        // A denial calls onDenied with the permission that was requested.
        pm.onRequestPermissionsResult(122, req.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // The second request is answered with the code and names recorded from the first, this
        // time granted, which calls onGranted with that permission.
        pm.request(a, new PhonePermissionChecker(), cb);
        pm.onRequestPermissionsResult(122, req.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(app).grantPermissions(PHONE);
        // Once the permission is already held, the request calls onGranted at once with an empty
        // list and shows no dialog, which is the third answer expected below.
        pm.request(a, new PhonePermissionChecker(), cb);
        assertEquals("[denied[" + PHONE + "], granted[" + PHONE + "], granted[]]", answers.toString());
    }

    @Test
    public void toastFromWorkerShowsOnMainThread() throws Exception {
        Thread t = new Thread(() -> AppUtils.showToast(app, "hi"));
        t.start();
        t.join();
        // Right after the worker thread finishes, no toast exists yet: the call was posted to the
        // main looper, and the toast appears only once that looper runs.
        assertNull(ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("hi", ShadowToast.getTextOfLatestToast());
    }
}
