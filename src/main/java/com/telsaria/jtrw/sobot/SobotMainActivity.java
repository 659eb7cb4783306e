/*
 * Shows a support page in a WebView loaded from the "url" extra, with JavaScript on and links kept
 * inside the view. When the page opens a file chooser, its callback and a temp file path are saved
 * in fields, and PermissionManager is asked for storage through StoragePermissionChecker, with
 * ImagePickCallback handling the outcome. The gallery result comes back to onActivityResult as
 * request 2 and is handed to the saved callback exactly once. Permission results must be forwarded
 * to PermissionManager so it can settle the pending request, and Back steps through the web
 * history before leaving the activity.
 */
package com.telsaria.jtrw.sobot;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alnenix.core.AppUtils;
import com.alnenix.core.ImagePickCallback;
import com.alnenix.core.PermissionChecker;
import com.alnenix.core.PermissionConstants;
import com.alnenix.core.PermissionManager;

import java.io.File;

/**
 * 客服页面: shows the url extra in a WebView. The page's file chooser asks for the storage
 * permission and then picks an image from the gallery (request 2) for the page's upload.
 */
public class SobotMainActivity extends Activity {
    public WebView webView;
    // 等待选图结果的上传回调 (ImagePickCallback answers them when the permission is denied)
    public ValueCallback<Uri> uploadMessage;
    /**
     * A non-null value means the page is waiting for an answer; it is cleared after one answer, so
     * a later result on request 2 finds nothing to deliver.
     */
    public ValueCallback<Uri[]> uploadMessageArray;
    // 选图前由 ImagePickCallback 准备的文件
    public File tempFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        setContentView(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                uploadMessageArray = filePathCallback;
                // The file lives in the app's external cache directory and has a fixed name, so
                // every chooser reuses the same path.
                tempFile = new File(getExternalCacheDir(), "sobot_upload.jpg");
                PermissionManager.getInstance().request(SobotMainActivity.this, new StoragePermissionChecker(),
                        new ImagePickCallback(SobotMainActivity.this));
                // Returning true tells the WebView that the activity will answer filePathCallback
                // itself, either through onActivityResult or through ImagePickCallback.
                return true;
            }
        });
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes, or results arriving when no chooser is waiting, are
        // ignored.
        if (requestCode != 2 || uploadMessageArray == null) {
            return;
        }
        // A cancelled pick or an intent without data becomes an empty array. For example,
        // RESULT_CANCELED gives new Uri[0], so the page's input resets instead of waiting forever.
        Uri uri = resultCode == RESULT_OK && data != null ? data.getData() : null;
        uploadMessageArray.onReceiveValue(uri == null ? new Uri[0] : new Uri[]{uri});
        uploadMessageArray = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // PermissionManager holds the pending checker and callback, so without this forward
        // neither the storage request nor any other request would ever complete.
        PermissionManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Asks for read + write external storage (request 123).
     */
    public static class StoragePermissionChecker implements PermissionChecker {
        @Override
        public boolean requestPermission(Activity activity) {
            // The request is asynchronous under code 123; the user's answer arrives later in
            // onRequestPermissionsResult, which the activity forwards.
            AppUtils.requestPermissions(activity, 123, PermissionConstants.STORAGE_PERMISSIONS_PHONE);
            return false;
        }

        @Override
        public boolean hasPermission(Context context) {
            // Checks the same permission set that requestPermission asks for.
            return AppUtils.hasPermissions(context, PermissionConstants.STORAGE_PERMISSIONS_PHONE);
        }

        @Override
        public void openPermissionSettings(Context context) {
            AppUtils.openAppSettings(context);
        }
    }
}
