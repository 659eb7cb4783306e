/*
 * Exercises the JavaScript bridge and the floating task timer under Robolectric. The tests cover
 * app lookup, launch and usage stats through MzqJavascriptInterface; starting and stopping
 * MzqFloatService and checking its view in the window manager; drag versus tap on the float view;
 * and ForegroundTaskRunnable's retry limit. setUp gives each test a fresh resumed Activity and
 * bridge. Robolectric only records service starts, so startTimer replays the recorded intent
 * through a ServiceController.
 */
package com.alnenix.core;

import static org.junit.Assert.*;
import static android.view.MotionEvent.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.telsaria.jtrw.manager.MzqTaskManager;
import com.telsaria.jtrw.mzqjtrw.manager.MzqJavascriptInterface;
import com.telsaria.jtrw.mzqjtrw.service.MzqFloatService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AppTrialTest {
    static final String PKG = "com.example.game";
    Activity activity;
    MzqJavascriptInterface bridge;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The bridge gets a real WebView wrapped in WebViewWrapper, tied to the same activity
        // whose starts the tests inspect.
        bridge = new MzqJavascriptInterface(activity, new WebViewWrapper(activity, new WebView(activity)));
    }

    @Test
    public void installedOpenAndUsage() throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = PKG;
        shadowOf(activity.getPackageManager()).installPackage(info);
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = PKG;
        ri.activityInfo.name = PKG + ".Main";
        // Registering a launcher activity for PKG lets openApp resolve a component to start; the
        // assertion below checks that it picked PKG.Main.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(PKG), ri);
        assertTrue(bridge.isAppInstalled(PKG));
        assertFalse(bridge.isAppInstalled("com.example.none"));
        bridge.openApp(PKG);
        assertEquals(PKG + ".Main", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        long now = System.currentTimeMillis();
        // The record covers the last minute (first 60 s ago, last 1 s ago), so it falls inside the
        // one-hour window, 3600000 ms, that the query below asks for.
        shadowOf(activity.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_BEST,
                UsageStatsBuilder.newBuilder().setPackageName(PKG).setFirstTimeStamp(now - 60000)
                        .setLastTimeStamp(now - 1000).setTotalTimeInForeground(42000).setLastTimeUsed(now - 2000).build());
        // getUsageStats returns a JSON array as text, with one object per package record.
        JSONObject r = new JSONArray(bridge.getUsageStats(3600000)).getJSONObject(0);
        assertEquals(PKG, r.getString("packageName"));
        assertEquals(42000, r.getLong("totalTimeInForeground"));
        assertEquals(now - 2000, r.getLong("lastTimeUsed"));
    }

    ServiceController<MzqFloatService> startTimer(String title, String time) {
        // Clearing earlier starts makes getNextStartedService return the intent from this call
        // rather than one left over from a previous timer.
        shadowOf(activity.getApplication()).clearStartedServices();
        bridge.startTaskTimer(title, time);
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(MzqFloatService.class.getName(), started.getComponent().getClassName());
        // A non-null serviceConnection shows that startTaskTimer bound the service as well as
        // starting it.
        assertNotNull(bridge.serviceConnection);
        // create() then startCommand() follows the system order: onCreate adds the view, and
        // onStartCommand fills in the title and time.
        return Robolectric.buildService(MzqFloatService.class, started).create().startCommand(0, 0);
    }

    boolean shown(TaskFloatView v) {
        // Visibility is judged by whether the shadow window manager still lists the float view
        // among its added views.
        return ((ShadowWindowManagerImpl) Shadow.extract(v.windowManager)).getViews().contains(v.floatView);
    }

    @Test
    public void timerShowsAndStops() {
        MzqTaskManager manager = new MzqTaskManager(activity);
        // With the foreground option off, the start must not post a notification, as the assertion
        // further down checks.
        manager.setForegroundService(false);
        ServiceController<MzqFloatService> c = startTimer("Play 3 min", "03:00");
        TaskFloatView v = c.get().taskFloatView;
        assertTrue(shown(v));
        assertEquals("Play 3 min", v.titleView.getText().toString());
        assertEquals("03:00", v.timeView.getText().toString());
        assertNull(shadowOf(c.get()).getLastForegroundNotification());
        // Stopping clears the bridge's connection and records a stop, but Robolectric does not
        // destroy the service itself, so c.destroy() runs onDestroy to remove the view.
        bridge.stopTaskTimer();
        assertNull(bridge.serviceConnection);
        assertNotNull(shadowOf(activity.getApplication()).getNextStoppedService());
        c.destroy();
        assertFalse(shown(v));

        manager.setForegroundService(true);
        // A null time hides the whole time row, and with the option now on, a foreground
        // notification is posted.
        MzqFloatService service = startTimer("Play", null).get();
        assertEquals(View.GONE, service.taskFloatView.timeLayout.getVisibility());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    void touch(TaskFloatView v, int action, float rawY) {
        // MotionEvent.obtain takes downTime, eventTime, action, x, y and metaState; x is always 0,
        // since only the vertical position matters here.
        v.floatView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, rawY, 0));
    }

    @Test
    public void dragThresholdAndTap() throws Exception {
        TaskFloatView v = startTimer("Play", "03:00").get().taskFloatView;
        // Worked example: after a press at raw y 0, a move to 100 + s leaves layoutParams.y at 0,
        // while 101 + s sets it to 101. The window therefore follows rawY minus the status bar
        // height only once the move passes 100 px, and the release that ends the drag does not
        // launch the task.
        int s = v.statusBarHeight;
        touch(v, ACTION_DOWN, 0);
        touch(v, ACTION_MOVE, 100 + s);
        assertEquals(0, v.layoutParams.y);
        touch(v, ACTION_MOVE, 101 + s);
        assertEquals(101, v.layoutParams.y);
        touch(v, ACTION_UP, 101 + s);
        assertFalse(v.hasLaunchedTask);

        // The running tasks and processes are faked so that this app appears as the top task,
        // which the tap path reads before it sets hasLaunchedTask.
        ShadowActivityManager am = shadowOf(activity.getSystemService(ActivityManager.class));
        RunningTaskInfo task = new RunningTaskInfo();
        task.topActivity = new ComponentName(activity, Activity.class);
        am.setTasks(Collections.singletonList(task));
        ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo();
        p.processName = activity.getApplicationInfo().processName;
        am.setProcesses(Collections.singletonList(p));
        // A press and release at the same y without a move counts as a tap.
        touch(v, ACTION_DOWN, 200);
        touch(v, ACTION_UP, 200);
        assertTrue(v.hasLaunchedTask);
        Thread.sleep(300); // let the runnable end
    }

    @Test
    public void foregroundRunnableRetriesUntilInFront() {
        // checks[0] counts calls to isAppInForeground, and checks[1] is the call number that first
        // answers true.
        final int[] checks = {0, 3};
        TaskFloatView v = new TaskFloatView(Robolectric.buildService(MzqFloatService.class).get()) {
            @Override
            public boolean isAppInForeground(Context context) {
                return ++checks[0] >= checks[1];
            }
        };
        ForegroundTaskRunnable r = new ForegroundTaskRunnable(v, activity,
                activity.getSystemService(ActivityManager.class), new RunningTaskInfo());
        r.run();
        // The runnable stops at the first positive check: three calls when the third returns true.
        assertEquals(3, checks[0]);
        checks[0] = 0; checks[1] = 99;
        r.run();
        // When the app never comes to the front, the loop still ends after exactly MAX_TRIES
        // checks.
        assertEquals(ForegroundTaskRunnable.MAX_TRIES, checks[0]);
    }
}
