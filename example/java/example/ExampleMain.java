/*
 * Drives the host screen end to end under Robolectric. It builds HostActivity, grants whatever
 * permissions it asked for, and waits until both list bodies have arrived. It then builds the
 * activity that openTask started, using the recorded intent, and prints the URL its WebView last
 * loaded. The GatewayRule field wraps the single test method as a JUnit rule, so it is in force
 * for the whole run.
 */
package example;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.telsaria.jtrw.mzqjtrw.activity.MzqJtrwWebActivity;

import gateway.GatewayRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

/**
 * Runs the example host app under Robolectric against the gateway stand-in and prints what it got.
 * Not a test (surefire's default includes skip it); run it with the README's example command.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleMain {
    @Rule
    public GatewayRule gateway = new GatewayRule();

    @Test
    public void run() throws Exception {
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(host);
        // Only the most recent request is read. When nothing was asked, the permission step is
        // skipped.
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        if (asked != null) {
            // The user allows what the SDK asked for; the host hands the result on.
            shadowOf(host.getApplication()).grantPermissions(asked.requestedPermissions);
            // One PERMISSION_GRANTED entry per requested name, so the arrays line up as
            // onRequestPermissionsResult expects.
            int[] granted = new int[asked.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            host.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        }
        // Two bodies means the collection list and the task list both came back; the second one is
        // what triggers openTask.
        GatewayRule.await(() -> host.lists.size() == 2);
        // Pops the intent recorded by startActivity; it is null when no page was launched.
        Intent page = shadow.getNextStartedActivity();
        assertNotNull("openTask started no page", page);
        MzqJtrwWebActivity web = Robolectric.buildActivity(MzqJtrwWebActivity.class, page).setup().get();
        WebView webView = findWebView(web.getWindow().getDecorView());
        assertNotNull("no WebView on the task page", webView);
        System.out.println("Task page loaded: " + shadowOf(webView).getLastLoadedUrl());
    }

    /**
     * Depth-first search of the view tree in child order. Returns the first WebView found, or null
     * when there is none.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
