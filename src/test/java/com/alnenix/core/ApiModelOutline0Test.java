/*
 * Checks that each ApiModelOutline0 forwarder hands its arguments to the right platform call. The
 * action-mode callback must land on DCEditText's insertion callback and the colour space on
 * BitmapFactory.Options. A permission request on a PermissionFragment must start the system
 * permission activity, and both ExifInterface factories must read a real JPEG. A shadow for Os.dup
 * lets the file-descriptor form of ExifInterface run under Robolectric.
 */
package com.alnenix.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.media.ExifInterface;
import android.system.Os;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import com.hjq.permissions.PermissionFragment;

import io.dcloud.common.core.ui.keyboard.DCEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ApiModelOutline0Test.ShadowDup.class)
public class ApiModelOutline0Test {
    /** Robolectric's Os has no dup(), which ExifInterface(FileDescriptor) calls: hand back the same descriptor. */
    @Implements(Os.class)
    public static class ShadowDup {
        @Implementation
        protected static FileDescriptor dup(FileDescriptor fd) {
            // Returning fd itself creates no second descriptor, so the FileInputStream in the test
            // stays the only owner and closes it.
            return fd;
        }
    }

    @Test
    public void forwardsReachTheirTargets() throws Exception {
        // setup() drives the activity to the resumed state, which the fragment transaction further
        // down needs before it can commit.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DCEditText edit = new DCEditText(activity);
        ActionMode.Callback callback = new ActionMode.Callback() {
            public boolean onCreateActionMode(ActionMode m, Menu menu) { return false; }
            public boolean onPrepareActionMode(ActionMode m, Menu menu) { return false; }
            public boolean onActionItemClicked(ActionMode m, MenuItem item) { return false; }
            public void onDestroyActionMode(ActionMode m) { }
        };
        ApiModelOutline0.setActionModeCallback(edit, callback);
        // assertSame proves that the very same callback object arrived, not a wrapper around it.
        assertSame(callback, edit.getCustomInsertionActionModeCallback());

        BitmapFactory.Options options = new BitmapFactory.Options();
        ColorSpace p3 = ColorSpace.get(ColorSpace.Named.DISPLAY_P3);
        ApiModelOutline0.setPreferredColorSpace(options, p3);
        assertSame(p3, options.inPreferredColorSpace);

        PermissionFragment fragment = new PermissionFragment();
        // commitNow attaches the fragment at once, so it already has a host activity when
        // requestPermissions is called.
        activity.getFragmentManager().beginTransaction().add(fragment, "p").commitNow();
        String[] perms = {"android.permission.READ_PHONE_STATE"};
        ApiModelOutline0.requestPermissions(fragment, perms, 7);
        // Robolectric records a fragment permission request as a started activity whose extra
        // lists the requested names; request code 7 itself is not checked.
        assertArrayEquals(perms, shadowOf(activity).getNextStartedActivity().getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));

        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A 24 by 16 bitmap gives width and length different values, so each assertion shows which
        // tag was actually read.
        Bitmap.createBitmap(24, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        File file = File.createTempFile("exif", ".jpg");
        file.deleteOnExit();
        Files.write(file.toPath(), jpeg.toByteArray());
        // try-with-resources keeps the descriptor open while ExifInterface reads it and closes it
        // afterwards.
        try (FileInputStream in = new FileInputStream(file)) {
            assertEquals(24, ApiModelOutline0.newExifInterface(in.getFD()).getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0));
        }
        // The stream form reads the same JPEG bytes from memory, with no file or descriptor
        // involved.
        ExifInterface fromStream = ApiModelOutline0.newExifInterface(new ByteArrayInputStream(jpeg.toByteArray()));
        assertEquals(16, fromStream.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0));
    }
}
