/*
 * Checks that both callback activities under the app's wxapi package are exported, so another app
 * can start them, and that each finishes itself at once when launched with a default intent.
 */
package com.dorrorel.qry.wxapi;

import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
    @Test
    public void callbacksAreExportedStartAndFinish() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // The names are built from the app's own package name, so the check follows whatever
        // package the build uses.
        assertTrue(pm.getActivityInfo(new ComponentName(pkg, pkg + ".wxapi.WXEntryActivity"), 0).exported);
        assertTrue(pm.getActivityInfo(new ComponentName(pkg, pkg + ".wxapi.WXPayEntryActivity"), 0).exported);
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class).setup().get().isFinishing());
        assertTrue(Robolectric.buildActivity(WXPayEntryActivity.class).setup().get().isFinishing());
    }
}
