package com.telsaria.jtrw.sobot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.alnenix.core.WebViewWrapper;
import com.telsaria.jtrw.mzqjtrw.manager.MzqJavascriptInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SobotMainActivityTest {
    static final String URL = "https://sdk-web.service.example/kefu";
    SobotMainActivity sobot;
    Uri[][] upload;

    @Before
    public void setUp() {
        Activity web = Robolectric.buildActivity(Activity.class).setup().get();
        new MzqJavascriptInterface(web, new WebViewWrapper(web, new WebView(web))).openCustomerService(URL);
        sobot = Robolectric.buildActivity(SobotMainActivity.class, shadowOf(web).getNextStartedActivity()).setup().get();
        assertEquals(URL, shadowOf(sobot.webView).getLastLoadedUrl());
        upload = new Uri[1][];
        shadowOf(sobot.webView).getWebChromeClient().onShowFileChooser(sobot.webView, v -> upload[0] = v,
                new WebChromeClient.FileChooserParams() {
                    public int getMode() { return MODE_OPEN; }
                    public String[] getAcceptTypes() { return new String[]{"image/*"}; }
                    public boolean isCaptureEnabled() { return false; }
                    public CharSequence getTitle() { return null; }
                    public String getFilenameHint() { return null; }
                    public Intent createIntent() { return null; }
                });
    }

    void answer(int result) {
        ShadowActivity.PermissionsRequest req = shadowOf(sobot).getLastRequestedPermission();
        assertTrue(Arrays.asList(req.requestedPermissions).contains(Manifest.permission.READ_EXTERNAL_STORAGE));
        int[] results = new int[req.requestedPermissions.length];
        Arrays.fill(results, result);
        sobot.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, results);
    }

    @Test
    public void grantedPickReachesPage() {
        answer(PackageManager.PERMISSION_GRANTED);
        ShadowActivity.IntentForResult pick = shadowOf(sobot).getNextStartedActivityForResult();
        assertEquals(2, pick.requestCode);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        Uri image = Uri.parse("content://media/7");
        shadowOf(sobot).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(image));
        assertArrayEquals(new Uri[]{image}, upload[0]);
    }

    @Test
    public void deniedCancelsUpload() {
        answer(PackageManager.PERMISSION_DENIED);
        assertEquals(0, upload[0].length);
    }
}
