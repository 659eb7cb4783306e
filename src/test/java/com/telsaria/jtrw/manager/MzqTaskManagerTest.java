/*
 * Tests MzqTaskManager against the gateway server. App id, secret and user id are set first; the
 * first load runs an init that registers the user, and each loader then delivers a code and JSON
 * body to onSuccess, or an exception to onFailure. UserInfo and SdkInitializer keep static state
 * across instances, so setUp clears it and grants the storage permission that init checks. Results
 * are collected in copy-on-write lists because they may arrive on worker threads, and threads
 * records which thread delivered each one. Failures are also posted to the server's error log,
 * which the tests read back.
 */
package com.telsaria.jtrw.manager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.alnenix.core.PermissionManager;
import com.alnenix.core.SdkInitializer;
import com.alnenix.core.TrackingLogger;
import com.telsaria.jtrw.mzqjtrw.activity.MzqJtrwWebActivity;
import com.telsaria.jtrw.mzqjtrw.impl.IApiDataCallBack;
import com.telsaria.jtrw.user.UserInfo;

import gateway.GatewayRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class MzqTaskManagerTest {
    private static final String WRITE = "android.permission.WRITE_EXTERNAL_STORAGE";
    @Rule public GatewayRule gateway = new GatewayRule();
    private Activity activity;
    private MzqTaskManager m;
    private final List<String> ok = new CopyOnWriteArrayList<>();
    private final List<Exception> failed = new CopyOnWriteArrayList<>();
    private final List<Thread> threads = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        UserInfo.mUserInfo = null;
        SdkInitializer.userInitDone = SdkInitializer.otherInitDone = false;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf((Application) activity.getApplicationContext()).grantPermissions(WRITE);
        m = new MzqTaskManager(activity);
        m.setAppId("demo-app").setAppSecret("demo-secret").setUserId("u1").setApiDataCallBackListener(new IApiDataCallBack() {
            public void onSuccess(int what, String body) {
                threads.add(Thread.currentThread());
                ok.add(what + " " + body);
            }

            public void onFailure(Exception e, String msg) {
                failed.add(e);
            }
        });
    }

    @Test
    public void initRegistersThenLoadsCollections() throws Exception {
        // With no activity the id is empty rather than an error.
        assertEquals("", new MzqTaskManager(null).getMzqId());
        m.loadCollectionList();
        GatewayRule.await(() -> ok.size() == 1);
        // The registration during init produces no callback, so the single success carries code
        // 200 and the collection list.
        assertTrue(ok.get(0), ok.get(0).startsWith("200 ") && ok.get(0).contains("注册体验"));
        String id = UserInfo.getInstance().getUserId(activity);
        assertTrue(id.length() > 0 && id.equals(m.getMzqId()));
        assertEquals("https://sdk-web.service.example/mission?userId=" + id, UserInfo.getInstance().getDoTaskUrl(activity));
        // By default results are delivered on the main thread.
        assertEquals(Looper.getMainLooper().getThread(), threads.get(0));
    }

    @Test
    public void taskListSendsFiltersAndClampedPage() throws Exception {
        // A page of -3 is sent as page 1, as the reply's current field shows; page 2 with size 2
        // returns later items.
        m.setTaskCollectionId(1).setPageSize(2).setPage(-3).loadTaskList();
        GatewayRule.await(() -> ok.size() == 1);
        m.setPage(2).loadTaskList();
        GatewayRule.await(() -> ok.size() == 2);
        assertTrue(ok.get(0), ok.get(0).contains("\"id\":101") && ok.get(0).contains("\"total\":5,\"current\":1,\"size\":2"));
        assertTrue(ok.get(1), ok.get(1).contains("\"id\":103") && ok.get(1).contains("\"id\":109") && ok.get(1).contains("\"current\":2"));
    }

    @Test
    public void applyingTasks() throws Exception {
        m.loadApplyingTask();
        GatewayRule.await(() -> ok.size() == 1);
        assertTrue(ok.get(0), ok.get(0).contains("\"orderId\":104") && ok.get(0).contains("\"total\":2"));
    }

    @Test
    public void myTaskRecordsOnWorkerWhenNotInUiThread() throws Exception {
        // With setRunInUiThread(false) the result stays on the worker thread that made the
        // request.
        m.setRunInUiThread(false).setTaskSubmitStatus(3).loadMyTaskRecode();
        GatewayRule.await(() -> ok.size() == 1);
        assertTrue(ok.get(0), ok.get(0).contains("\"orderId\":108") && ok.get(0).contains("\"total\":2"));
        assertNotEquals(Looper.getMainLooper().getThread(), threads.get(0));
    }

    @Test
    public void badCredentialReachesOnInitError() throws Exception {
        // A wrong secret fails init: the listener gets a message starting with 401, the server
        // logs 10001, and no id is stored.
        m.setAppSecret("wrong").loadTaskList();
        GatewayRule.await(() -> failed.size() == 1 && gateway.server.errors.size() == 1);
        assertTrue(ok.isEmpty() && failed.get(0).getMessage().startsWith("401-"));
        assertEquals("10001", gateway.server.errors.get(0).get("errorCode"));
        assertEquals("", m.getMzqId());
    }

    @Test
    public void loaderFailuresReportedUnderOwnCodes() throws Exception {
        // Marking init done with an unknown stored id skips registration, so every loader reaches
        // the server and fails on its own.
        UserInfo.getInstance().setUserId(activity, "nobody");
        SdkInitializer.userInitDone = true;
        m.loadCollectionList();
        m.loadTaskList();
        m.loadApplyingTask();
        m.loadMyTaskRecode();
        GatewayRule.await(() -> failed.size() == 4 && gateway.server.errors.size() == 4);
        // A TreeSet sorts the codes, so arrival order does not matter; each loader has its own
        // code and tags its report with the third-party user id u1.
        Set<Object> codes = new TreeSet<>();
        for (java.util.Map<String, Object> e : gateway.server.errors) {
            codes.add(e.get("errorCode"));
            assertTrue(e.get("errorMsg").toString().startsWith("401-") && "u1".equals(e.get("thirdUserId")));
        }
        assertEquals("[10004, 10005, 10006, 10007]", codes.toString());
        assertTrue(failed.get(0).getMessage().contains("401") && ok.isEmpty());
    }

    @Test
    public void releaseStopsResults() throws Exception {
        m.setAppSecret("wrong").loadCollectionList();
        // After release neither callback fires, though the error is still posted to the server.
        m.release();
        GatewayRule.await(() -> gateway.server.errors.size() == 1);
        assertTrue(ok.isEmpty() && failed.isEmpty());
        setUp();
        shadowOf(Looper.getMainLooper()).idle();
        m.loadCollectionList();
        // Polls for up to 10 seconds until the reply has been posted to the main looper, so
        // release below happens after posting but before delivery.
        for (int i = 0; i < 1000 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(10);
        m.release(); // the result is already posted to the main thread
        // Draining the looper after release still delivers nothing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ok.isEmpty());
    }

    @Test
    public void initAsksPermissionAndGoesOnAfterAnswer() throws Exception {
        // With storage denied, the first load asks for permissions with code 123 and waits; any
        // answer, even DENIED, lets init continue.
        shadowOf((Application) activity.getApplicationContext()).denyPermissions(WRITE);
        m.loadCollectionList();
        ShadowActivity.PermissionsRequest req = shadowOf(activity).getLastRequestedPermission();
        assertEquals(123, req.requestCode);
        assertTrue(java.util.Arrays.asList(req.requestedPermissions).contains(WRITE) && ok.isEmpty());
        PermissionManager.getInstance().onRequestPermissionsResult(123, req.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        GatewayRule.await(() -> ok.size() == 1);
    }

    @Test
    public void configureRules() throws Exception {
        // The first three inputs are stored as empty; A1B2 is kept as given.
        for (String[] c : new String[][]{{"ab00000000cd", ""}, {"NO", ""}, {"02:00:00:00:00:00", ""}, {"A1B2", "A1B2"}}) {
            m.setOaId(c[0]);
            assertEquals(c[1], UserInfo.getInstance().getOaId(activity));
        }
        m.agreePrivacyStrategy(false);
        // Consent is persisted, so a rebuilt UserInfo still reads false.
        UserInfo.mUserInfo = null; // the app starts again
        assertFalse(UserInfo.getInstance().getAgreePrivacyStrategy(activity));
        SdkInitializer.userInitDone = true;
        // Setting the same app id and user id again keeps the init flags.
        m.setAppId("demo-app").setUserId("u1");
        assertTrue(SdkInitializer.userInitDone);
        Runnable[] switches = {() -> m.setAppId("other-app"), () -> m.setAppSecret("s2"), () -> m.setUserId("u2")};
        // Changing app id, secret or user id clears both init flags and the mzq_tracking
        // preferences, so the new identity starts from scratch.
        for (Runnable r : switches) {
            TrackingLogger.putString(activity, "k", "v");
            SdkInitializer.userInitDone = SdkInitializer.otherInitDone = true;
            r.run();
            assertFalse(SdkInitializer.userInitDone || SdkInitializer.otherInitDone);
            assertTrue(activity.getSharedPreferences("mzq_tracking", 0).getAll().isEmpty());
        }
    }

    @Test
    public void checkConfigOrder() {
        MzqTaskManager n = new MzqTaskManager(activity);
        String[] tips = {"未配置appId", "未配置appSecret", "未配置userId", "请先阅读并同意app隐私政策内容!"};
        Runnable[] next = {() -> n.setAppId("a"), () -> n.setAppSecret("s"), () -> n.agreePrivacyStrategy(false).setUserId("u"), () -> n.agreePrivacyStrategy(true)};
        // openTask checks appId, appSecret, userId and then consent, showing one toast for the
        // first missing item and starting nothing; each step fixes only that item, so the next
        // toast proves the order.
        for (int i = 0; i < tips.length; i++) {
            n.openTask();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(tips[i], ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(activity).getNextStartedActivity());
            next[i].run();
        }
        n.openTask();
        // Once everything is set, the web screen is started for a result with taskType 1.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MzqJtrwWebActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("taskType", 0));
    }
}
