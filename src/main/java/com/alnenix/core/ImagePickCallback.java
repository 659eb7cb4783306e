/*
 * Handles the outcome of a permission request for SobotMainActivity. On grant it prepares the
 * activity's temp file and opens the system image picker. On denial it answers the page's pending
 * upload callbacks with empty values.
 */
package com.alnenix.core;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.telsaria.jtrw.sobot.SobotMainActivity;

import java.util.List;

public class ImagePickCallback implements PermissionCallback {
    public final SobotMainActivity activity;

    public ImagePickCallback(SobotMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onGranted(List<String> grantedList) {
        AppUtils.prepareFile(activity.tempFile);
        Intent i = new Intent();
        i.setAction(Intent.ACTION_PICK);
        i.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // The pick result returns to the activity's onActivityResult under request code 2.
        activity.startActivityForResult(i, 2);
    }

    @Override
    public void onDenied(List<String> deniedList) {
        try {
            // Answering the pending callbacks ends the page's outstanding file request instead of
            // leaving it waiting.
            if (activity.uploadMessage != null) {
                activity.uploadMessage.onReceiveValue(Uri.EMPTY);
            }
            if (activity.uploadMessageArray != null) {
                activity.uploadMessageArray.onReceiveValue(new Uri[0]);
            }
            activity.uploadMessage = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
