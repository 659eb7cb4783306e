/*
 * Static one-line forwarders to platform and library calls. They set a custom insertion
 * action-mode callback on an edit text, set the preferred color space for bitmap decoding, start a
 * fragment's permission request, and build an ExifInterface from a file descriptor or a stream.
 */
package com.alnenix.core;

import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.media.ExifInterface;
import android.view.ActionMode;

import com.hjq.permissions.PermissionFragment;

import io.dcloud.common.core.ui.keyboard.DCEditText;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;

public final class ApiModelOutline0 {
    /**
     * Has an empty body, so calling it has no effect.
     */
    public static void noOp() {
    }

    public static void setActionModeCallback(DCEditText view, ActionMode.Callback callback) {
        view.setCustomInsertionActionModeCallback(callback);
    }

    public static void setPreferredColorSpace(BitmapFactory.Options options, ColorSpace colorSpace) {
        options.inPreferredColorSpace = colorSpace;
    }

    public static void requestPermissions(PermissionFragment fragment, String[] permissions, int requestCode) {
        fragment.requestPermissions(permissions, requestCode);
    }

    /**
     * Both constructors pass on the IOException the platform raises when the EXIF data cannot be
     * read.
     */
    public static ExifInterface newExifInterface(FileDescriptor fd) throws IOException {
        return new ExifInterface(fd);
    }

    public static ExifInterface newExifInterface(InputStream in) throws IOException {
        return new ExifInterface(in);
    }
}
