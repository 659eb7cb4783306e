/*
 * Acts as the host app's entry point: chained setters collect settings, open methods start
 * MzqJtrwWebActivity, and load methods fetch task data from the server. A load call lazily creates
 * one SdkInitializer with this object as its InitListener and passes it a type string.
 * onInitSuccess switches on those same strings to pick a private loader. Each loader runs on a
 * ThreadUtils worker, builds its request from values persisted in UserInfo, and forwards the
 * outcome to the IApiDataCallBack, on the main thread by default. Changing a stored appId,
 * appSecret or userId clears TrackingLogger and resets SdkInitializer's static done flags.
 */
package com.telsaria.jtrw.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.telsaria.jtrw.impl.IMzqEntrance;
import com.telsaria.jtrw.impl.MzqPrivacyConfig;
import com.telsaria.jtrw.mzqjtrw.activity.MzqJtrwWebActivity;
import com.telsaria.jtrw.mzqjtrw.impl.IApiDataCallBack;
import com.telsaria.jtrw.user.UserInfo;
import com.alnenix.core.AppUtils;
import com.alnenix.core.InitListener;
import com.alnenix.core.RequestCallback;
import com.alnenix.core.SdkInitializer;
import com.alnenix.core.TelephonyUtils;
import com.alnenix.core.ThreadUtils;
import com.alnenix.core.TrackingLogger;
import com.alnenix.core.UrlBuilder;
import com.alnenix.core.UserPresenter;

import java.util.HashMap;

/**
 * alnenix 入口
 */
public class MzqTaskManager implements IMzqEntrance, InitListener {
    /**
     * app context
     */
    private Context context;

    /**
     * 任务类型：任务
     */
    public final static int TASK_TYPE_TASK = 1;

    /**
     * 任务类型：发布
     */
    public final static int TASK_TYPE_RELEASE = 2;
    /**
     * app 隐私协议同意结果
     */
    private boolean agreePrivacyStrategy = true;

    /**
     * Kept in memory so checkConfig can test them. The setters also persist both through UserInfo,
     * and the loaders read those persisted copies, not these fields.
     */
    private String appId;
    private String appSecret;

    /**
     * Device identifiers supplied by the host; each setter also persists its value through
     * UserInfo.
     */
    private String gaId;
    private String oaId;

    /**
     * The host's own user id. checkConfig refuses to open any task screen while this is empty.
     */
    private String thirdUserId;

    /**
     * 页码
     */
    private int current = 1;

    /**
     * 每页大小
     */
    private int size = 10;

    /**
     * List filters that only loadOrderList sends as body fields; the int ones stay 0 until their
     * setters run.
     */
    private int sortStyle;

    private int collectionId;

    private String orderType;

    private int platformId;

    /**
     * Sent only by loadMyTaskMission; stays 0 unless setTaskSubmitStatus is called.
     */
    private int submitStatus;

    private int oldFlag;

    /**
     * Receives every loader result and init failure. release sets it to null, and every response
     * path re-checks it, so results arriving after release are dropped.
     */
    private IApiDataCallBack mIApiDataCallBack;

    //回调是否运行在主线程
    private boolean runInUiThread = true;

    /**
     * 初始化
     */
    private UserPresenter mzqUserPresent;

    @Override
    public IMzqEntrance agreePrivacyStrategy(boolean isAgree) {
        // Defaults to true. Passing false makes checkConfig block every open method that calls it,
        // with a toast; the value is also persisted.
        agreePrivacyStrategy = isAgree;
        UserInfo.getInstance().setAgreePrivacyStrategy(context.getApplicationContext(), agreePrivacyStrategy);
        return this;
    }


    /**
     * 隐私政策配置类
     */
    @Override
    public IMzqEntrance setPrivacyConfig(MzqPrivacyConfig privacyConfig) {
        // Assigns a static field, so the config applies to the whole process, not just this
        // manager.
        TelephonyUtils.privacyConfig = privacyConfig;
        return this;
    }

    /**
     * 是否使用腾讯X5内核
     *
     * @param enabled true-使用腾讯X5内核
     */
    @Override
    public IMzqEntrance enabledX5Core(boolean enabled) {
        // Static flag, so it affects every manager instance and web screen in the process.
        X5Helper.enabledX5 = enabled;
        return this;
    }

    /**
     * 获取MzqId
     */
    @Override
    public String getMzqId() {
        // Returns an empty string, not an id, when the constructor got a null context.
        if (context == null) return "";
        return AppUtils.getMzqId(context.getApplicationContext());
    }

    /**
     * A null context leaves the field null; getMzqId, checkConfig and the loaders test for that
     * before using it.
     */
    public MzqTaskManager(Context context) {
        if (context != null) {
            this.context = context;
        }
    }

    /**
     * Returns false without a toast when there is no context. Otherwise the branches are tested in
     * order and only the first failure is shown. For example, with privacy agreed and both appId
     * and userId empty, the toast says appId is missing. The result is true only when no branch
     * set a tip.
     */
    private boolean checkConfig() {
        if (context == null) return false;
        String tip = "";

        if (!agreePrivacyStrategy) {
            tip = "请先阅读并同意app隐私政策内容!";
        } else if (!AppUtils.isNotEmpty(appId)) {
            tip = "未配置appId";
        } else if (!AppUtils.isNotEmpty(appSecret)) {
            tip = "未配置appSecret";
        } else if (!AppUtils.isNotEmpty(thirdUserId)) {
            tip = "未配置userId";
        }
        if (AppUtils.isNotEmpty(tip)) AppUtils.showToast(context, tip);
        return AppUtils.isNotEmpty(tip) ? false : true;
    }

    @Override
    public IMzqEntrance setApiDataCallBackListener(IApiDataCallBack iApiDataCallBack) {
        this.mIApiDataCallBack = iApiDataCallBack;
        return this;
    }

    /**
     * 释放资源
     */
    @Override
    public void release() {
        // Detaches this manager from the SdkInitializer so pending init outcomes no longer reach
        // it. The initializer object itself is kept.
        if (mzqUserPresent != null) {
            ((SdkInitializer) mzqUserPresent).callback = null;
        }
        mIApiDataCallBack = null;
    }

    @Override
    public IMzqEntrance setAppId(String appId) {
        // The saved value is read before being overwritten so the comparison is against the
        // previous persisted id.
        String savedAppId = UserInfo.getInstance().getAppId(context.getApplicationContext());
        this.appId = appId;
        // The reset runs only when both the old and new ids are non-empty and differ. A first-time
        // setup with nothing saved does not clear anything. Example: saved "a", new "b" clears
        // TrackingLogger and sets both static flags to false.
        if (AppUtils.isNotEmpty(this.appId) && AppUtils.isNotEmpty(savedAppId) && !this.appId.equals(savedAppId)) {
            TrackingLogger.clear(context);
            SdkInitializer.userInitDone = false;
            SdkInitializer.otherInitDone = false;
        }
        // Persisted even when empty or null, so the next comparison sees that value.
        UserInfo.getInstance().setAppId(context.getApplicationContext(), appId);
        return this;
    }

    @Override
    public IMzqEntrance setAppSecret(String appSecret) {
        // Follows the same compare-then-reset rule as setAppId, using the saved secret.
        String savedAppSecret = UserInfo.getInstance().getAppSecret(context.getApplicationContext());
        this.appSecret = appSecret;
        if (AppUtils.isNotEmpty(this.appSecret) && AppUtils.isNotEmpty(savedAppSecret) && !this.appSecret.equals(savedAppSecret)) {
            TrackingLogger.clear(context);
            SdkInitializer.userInitDone = false;
            SdkInitializer.otherInitDone = false;
        }
        UserInfo.getInstance().setAppSecret(context.getApplicationContext(), appSecret);
        return this;
    }

    @Override
    public IMzqEntrance setGaid(String gaid) {
        // Only stored and persisted, with no reset logic.
        this.gaId = gaid;
        UserInfo.getInstance().setGaId(context.getApplicationContext(), gaId);
        return this;
    }

    @Override
    public IMzqEntrance setHeadPortrait(String headPortrait) {
        UserInfo.getInstance().setHeadPortrait(context.getApplicationContext(), headPortrait);
        return this;
    }

    @Override
    public IMzqEntrance setNickName(String nickName) {
        UserInfo.getInstance().setNickName(context.getApplicationContext(), nickName);
        return this;
    }

    @Override
    public IMzqEntrance setOaId(String oaId) {
        this.oaId = oaId;
        UserInfo.getInstance().setOaId(context.getApplicationContext(), oaId);
        return this;
    }

    @Override
    public IMzqEntrance setPageSize(int size) {
        // Not validated, unlike setPage; the value goes straight into the paging parameters.
        this.size = size;
        return this;
    }

    @Override
    public IMzqEntrance setRunInUiThread(boolean runInUiThread) {
        // When false, the host callback runs on whatever thread AppUtils.request delivers on.
        this.runInUiThread = runInUiThread;
        return this;
    }

    @Override
    public IMzqEntrance setTaskCollectionId(int collectionId) {
        this.collectionId = collectionId;
        return this;
    }

    @Override
    public IMzqEntrance setTaskOldFlag(int oldFlag) {
        this.oldFlag = oldFlag;
        return this;
    }

    @Override
    public IMzqEntrance setTaskOrderType(String orderType) {
        this.orderType = orderType;
        return this;
    }

    @Override
    public IMzqEntrance setTaskPlatformId(int platformId) {
        this.platformId = platformId;
        return this;
    }

    @Override
    public IMzqEntrance setTaskSortStyle(int sortStyle) {
        this.sortStyle = sortStyle;
        return this;
    }

    @Override
    public IMzqEntrance setTaskSubmitStatus(int submitStatus) {
        this.submitStatus = submitStatus;
        return this;
    }

    @Override
    public IMzqEntrance setUserId(String thirdUserId) {
        // Follows the same compare-then-reset rule as setAppId, using the saved third-party user
        // id.
        String savedThirdUserId = UserInfo.getInstance().getThirdUserId(context.getApplicationContext());
        this.thirdUserId = thirdUserId;
        if (AppUtils.isNotEmpty(this.thirdUserId) && AppUtils.isNotEmpty(savedThirdUserId) && !this.thirdUserId.equals(savedThirdUserId)) {
            TrackingLogger.clear(context);
            SdkInitializer.userInitDone = false;
            SdkInitializer.otherInitDone = false;
        }
        UserInfo.getInstance().setThirdUserId(context.getApplicationContext(), thirdUserId);
        return this;
    }

    @Override
    public IMzqEntrance setWxAppId(String wxAppId) {
        UserInfo.getInstance().setWxAppId(context.getApplicationContext(), wxAppId);
        return this;
    }

    @Override
    public IMzqEntrance setForegroundService(boolean enabledForegroundService) {
        UserInfo.getInstance().setEnabledForegroundService(enabledForegroundService);
        return this;
    }

    @Override
    public IMzqEntrance setPage(int page) {
        // Clamps to 1, so setPage(0) or setPage(-3) both request the first page.
        if (page < 1) page = 1;
        current = page;
        return this;
    }

    /**
     * 申请中的任务
     */
    @Override
    public void loadApplyingTask() {
        // Each load method only starts initialization. The data request happens later, when
        // onInitSuccess gets the matching type string; failures arrive through onInitError or
        // onInitFail.
        initPresent();
        ((SdkInitializer) mzqUserPresent).init(context, "loadApplyingTask", 1);
    }

    /**
     * 我的任务
     */
    @Override
    public void loadMyTaskRecode() {
        initPresent();
        ((SdkInitializer) mzqUserPresent).init(context, "loadMyTaskRecode", 1);
    }

    /**
     * 任务列表
     */
    @Override
    public void loadTaskList() {
        initPresent();
        ((SdkInitializer) mzqUserPresent).init(context, "loadTaskList", 1);
    }

    /**
     * 任务分类
     */
    @Override
    public void loadCollectionList() {
        initPresent();
        ((SdkInitializer) mzqUserPresent).init(context, "loadCollectionList", 1);
    }

    /**
     * Keeps one SdkInitializer per manager, created on first use with this object as its listener.
     */
    private void initPresent() {
        if (mzqUserPresent == null) {
            mzqUserPresent = new SdkInitializer(this);
        }
    }

    /**
     * 跳转到 JTRW Activity
     */
    @Override
    public void openTask() {
        // If checkConfig fails, nothing is started.
        if (!checkConfig()) return;
        Intent intent = new Intent(context, MzqJtrwWebActivity.class);
        intent.putExtra("taskType", TASK_TYPE_TASK);
        // From an Activity the screen is started for a result with request code 0, so the host's
        // onActivityResult sees it closing. Any other context needs FLAG_ACTIVITY_NEW_TASK to
        // start an activity.
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, 0);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * 我的任务
     */
    @Override
    public void openMyTask() {
        if (!checkConfig()) return;
        Intent intent = new Intent(context, MzqJtrwWebActivity.class);
        intent.putExtra("taskType", TASK_TYPE_TASK);
        intent.putExtra("isMyTask", true);
        // Both branches use plain startActivity, so unlike openTask no result comes back to the
        // host.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * 任务详情
     */
    @Override
    public void openTaskDetails(String taskUrl) {
        // No checkConfig call precedes this launch, so it opens even without appId, appSecret or
        // userId.
        Intent intent = new Intent(context, MzqJtrwWebActivity.class);
        // The concatenation makes the extra a String; a null taskUrl is sent as the text "null".
        intent.putExtra("url", "" + taskUrl);
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, 0);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    @Override
    public void releaseTask() {
        if (context == null) return;

        if (!checkConfig()) return;

        Intent intent = new Intent(context, MzqJtrwWebActivity.class);
        // The release type selects the publishing flow in the web activity; openTask uses
        // TASK_TYPE_TASK instead.
        intent.putExtra("taskType", TASK_TYPE_RELEASE);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * 我发布的任务
     */
    @Override
    public void openMyReleaseTask() {
        if (context == null) return;

        if (!checkConfig()) return;

        Intent intent = new Intent(context, MzqJtrwWebActivity.class);
        intent.putExtra("taskType", TASK_TYPE_RELEASE);
        // The isMyTask extra plus the release type selects the list of tasks the user has
        // published.
        intent.putExtra("isMyTask", true);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            context.startActivity(intent);
        }

    }


    /**
     * 初始化失败通知
     */
    @Override
    public void onInitError(int what, String errCode, String msg) {
        // Joins what and errCode into the exception message; for example what 3 and errCode "E1"
        // give "3-E1". The server message becomes the second argument.
        if (mIApiDataCallBack == null) return;
        mIApiDataCallBack.onFailure(new Exception(what + "-" + errCode), msg);
    }

    @Override
    public void onInitFail(Exception e, String errCode) {
        // errCode is not passed on; the host gets the exception with an empty message.
        if (mIApiDataCallBack == null) return;
        mIApiDataCallBack.onFailure(e, "");
    }

    @Override
    public void onInitSuccess(String type) {
        // An empty or null type is ignored. An unrecognised type falls to default and starts no
        // request.
        if (!AppUtils.isNotEmpty(type)) return;
        switch (type) {
            case "loadApplyingTask":
                loadApplyingOrder();
                break;
            case "loadMyTaskRecode":
                loadMyTaskMission();
                break;
            case "loadTaskList":
                loadOrderList();
                break;
            case "loadCollectionList":
                loadTaskTypes();
                break;
            default:
                break;

        }

    }

    /**
     * Loads the task categories. Like the other three loaders, it returns silently when there is
     * no callback or context, then builds the request on a worker thread. Its error reports are
     * tagged "10004".
     */
    private void loadTaskTypes() {
        if (mIApiDataCallBack == null) return;
        if (context == null) return;
        ThreadUtils.execute(() -> {

            HashMap<String, Object> requestParams = new HashMap<>();

            // No paging parameters are sent for this endpoint.
            String url = UrlBuilder.buildUrl("/order/api/order/order-type-collection/getCollection");

            // The credentials come from UserInfo's persisted copies, so values set by an earlier
            // manager instance still apply.
            requestParams.put("appId", UserInfo.getInstance().getAppId(context));
            requestParams.put("appSecret", UserInfo.getInstance().getAppSecret(context));
            requestParams.put("thirdUserId", UserInfo.getInstance().getThirdUserId(context));
            requestParams.put("userId", UserInfo.getInstance().getUserId(context));

            // onSuccess and onResult both deliver to the host's onSuccess; only onError delivers
            // onFailure.
            AppUtils.request(context, requestParams, url, new RequestCallback() {
                @Override
                public void onSuccess(int what, String body) {

                    if (mIApiDataCallBack == null) return;

                    // The posted runnable checks the callback again because release may clear it
                    // between posting and running.
                    if (runInUiThread) {
                        new Handler(Looper.getMainLooper()).post(() -> { if (mIApiDataCallBack != null) mIApiDataCallBack.onSuccess(what, body); });
                    } else {
                        mIApiDataCallBack.onSuccess(what, body);
                    }

                    // An empty body is still passed to the host first and is then reported with
                    // its status code.
                    if (!AppUtils.isNotEmpty(body)) {
                        AppUtils.reportError(context, "10004", "" + what);
                    }
                }

                @Override
                public void onError(int responseCode, String message, String errBody, Exception exception) {
                    if (mIApiDataCallBack == null) return;

                    if (runInUiThread) {
                        new Handler(Looper.getMainLooper()).post(() -> { if (mIApiDataCallBack != null) mIApiDataCallBack.onFailure(exception, ""); });
                    } else {
                        mIApiDataCallBack.onFailure(exception, "");
                    }
                    // The report detail joins code, message and error body, for example
                    // "500-Server Error-{}".
                    AppUtils.reportError(context, "10004", responseCode + "-" + message + "-" + errBody);
                }

                @Override
                public void onResult(int responseCode, String message, String body) {

                    if (mIApiDataCallBack == null) return;

                    if (runInUiThread) {
                        new Handler(Looper.getMainLooper()).post(() -> { if (mIApiDataCallBack != null) mIApiDataCallBack.onSuccess(responseCode, body); });
                    } else {
                        mIApiDataCallBack.onSuccess(responseCode, body);
                    }

                    if (!AppUtils.isNotEmpty(body)) {
                        AppUtils.reportError(context, "10004", "" + responseCode);
                    }
                }

            });
        });


    }

    /**
     * 加载任务申请状态
     */
    public void loadApplyingOrder() {
        // Public, unlike the other loaders, so it can be called directly without going through
        // initialization. Reports are tagged "10006".
        if (mIApiDataCallBack == null) return;
        if (context == null) return;
        ThreadUtils.execute(() -> {

            HashMap<String, Object> requestParams = new HashMap<>();

            // Like loadTaskTypes, it sends only the four identity fields, with no paging.
            String url = UrlBuilder.buildUrl("/order/api/mission/mission-record/getMyApplyMission");

            requestParams.put("appId", UserInfo.getInstance().getAppId(context));
            requestParams.put("appSecret", UserInfo.getInstance().getAppSecret(context));
            requestParams.put("thirdUserId", UserInfo.getInstance().getThirdUserId(context));
            requestParams.put("userId", UserInfo.getInstance().getUserId(context));

            AppUtils.request(context, requestParams, url, new RequestCallback() {
                @Override
                public void onSuccess(int what, String body) {

                    if (mIApiDataCallBack == null) return;

                    if (runInUiThread) {
                        new Handler(Looper.getMainLooper()).post(() -> { if (mIApiDataCallBack != null) mIApiDataCallBack.onSuccess(what, body); });
                    } else {
                        mIApiDataCallBack.onSuccess(what, body);
                    }

                    if (!AppUtils.isNotEmpty(body)) {
                        AppUtils.reportError(context, "10006", "" + what);
                    }
                }

                @Override
                public void onError(int responseCode, String message, String errBody, Exception exception) {
                    if (mIApiDataCallBack == null) return;

                    if (runInUiThread) {
                        new Handler(Looper.getMainLooper()).post(() -> { if (mIApiDataCallBack != null) mIApiDataCallBack.onFailure(exception, ""); });
                    } else {
                        mIApiDataCallBack.onFailure(exception, "");
                    }
                    AppUtils.reportError(context, "10006", responseCode + "-" + message + "-" + errBody);
                }

                @Override
                public void onResult(int responseCode, String message, String body) {

                    if (mIApiDataCallBack == null) return;

                    if (runInUiThread) {
                        new Handler(Looper.getMainLooper()).post(() -> { if (mIApiDataCallBack != null) mIApiDataCallBack.onSuccess(responseCode, body); });
                    } else {
                        mIApiDataCallBack.onSuccess(responseCode, body);
                    }

                    if (!AppUtils.isNotEmpty(body)) {
                        AppUtils.reportError(context, "10006", "" + responseCode);
                    }
                }

            });
        });
    }


    /**
     * 我的任务记录
     */
    private void loadMyTaskMission() {
        // Fetches the user's task records one page at a time. Reports are tagged "10007".
        if (mIApiDataCallBack == null) return;
        if (context == null) return;
        // current, size and submitStatus are read when the worker runs, not when this method is
        // called, so a setPage made in between changes the page requested.
        ThreadUtils.execute(() -> {

            HashMap<String, Object> requestParams = new HashMap<>();
            String url = UrlBuilder.buildUrl("/order/api/mission/mission-record/missionRecordQueryByUser");


            final HashMap<String, Object> params = new HashMap<String, Object>();

            // The paging values go into both the URL query, through AppUtils.appendParams, and the
            // request body.
            params.put("current", current);
            params.put("size", size);

            url = AppUtils.appendParams(url, params);

            requestParams.put("appId", UserInfo.getInstance().getAppId(context));
            requestParams.put("appSecret", UserInfo.getInstance().getAppSecret(context));
            requestParams.put("thirdUserId", UserInfo.getInstance().getThirdUserId(context));
            requestParams.put("userId", UserInfo.getInstance().getUserId(context));

            requestParams.put("submitStatus", submitStatus);
            requestParams.put("current", current);
            requestParams.put("size", size);
            // cursor is always 0; paging relies on current and size.
            requestParams.put("cursor", 0);

            AppUtils.request(context, requestParams, url, new RequestCallback() {
                @Override
                public void onSuccess(int what, String body) {

                    if (mIApiDataCallBack == null) return;

                    if (runInUiThread) {
                        new Handler(Looper.getMainLooper()).post(() -> { if (mIApiDataCallBack != null) mIApiDataCallBack.onSuccess(what, body); });
                    } else {
                        mIApiDataCallBack.onSuccess(what, body);
                    }

                    if (!AppUtils.isNotEmpty(body)) {
                        AppUtils.reportError(context, "10007", "" + what);
                    }
                }

                @Override
                public void onError(int responseCode, String message, String errBody, Exception exception) {
                    if (mIApiDataCallBack == null) return;

                    if (runInUiThread) {
                        new Handler(Looper.getMainLooper()).post(() -> { if (mIApiDataCallBack != null) mIApiDataCallBack.onFailure(exception, ""); });
                    } else {
                        mIApiDataCallBack.onFailure(exception, "");
                    }
                    AppUtils.reportError(context, "10007", responseCode + "-" + message + "-" + errBody);
                }

                @Override
                public void onResult(int responseCode, String message, String body) {

                    if (mIApiDataCallBack == null) return;

                    if (runInUiThread) {
                        new Handler(Looper.getMainLooper()).post(() -> { if (mIApiDataCallBack != null) mIApiDataCallBack.onSuccess(responseCode, body); });
                    } else {
                        mIApiDataCallBack.onSuccess(responseCode, body);
                    }

                    if (!AppUtils.isNotEmpty(body)) {
                        AppUtils.reportError(context, "10007", "" + responseCode);
                    }
                }

            });
        });
    }

    /**
     * 获取任务列表
     */
    private void loadOrderList() {
        // Fetches the task list using the paging and filter fields. Reports are tagged "10005".
        if (mIApiDataCallBack == null) return;
        if (context == null) return;
        ThreadUtils.execute(() -> {

            HashMap<String, Object> requestParams = new HashMap<>();
            String url = UrlBuilder.buildUrl("/order/api/order/general-order/getOrderListNew");


            final HashMap<String, Object> params = new HashMap<String, Object>();

            // For example, setPage(2) with the default page size sends current 2 and size 10 in
            // both the query and the body.
            params.put("current", current);
            params.put("size", size);


            url = AppUtils.appendParams(url, params);

            requestParams.put("appId", UserInfo.getInstance().getAppId(context));
            requestParams.put("appSecret", UserInfo.getInstance().getAppSecret(context));
            requestParams.put("thirdUserId", UserInfo.getInstance().getThirdUserId(context));
            requestParams.put("userId", UserInfo.getInstance().getUserId(context));

            // Each filter is sent even if its setter was never called, so the int filters go as 0.
            requestParams.put("collectionId", collectionId);
            requestParams.put("oldFlag", oldFlag);
            requestParams.put("orderType", orderType + "");
            requestParams.put("platformId", platformId);
            requestParams.put("sortStyle", sortStyle);
            requestParams.put("current", current);
            requestParams.put("size", size);
            requestParams.put("cursor", 0);

            AppUtils.request(context, requestParams, url, new RequestCallback() {
                @Override
                public void onSuccess(int what, String body) {

                    if (mIApiDataCallBack == null) return;

                    if (runInUiThread) {
                        new Handler(Looper.getMainLooper()).post(() -> { if (mIApiDataCallBack != null) mIApiDataCallBack.onSuccess(what, body); });
                    } else {
                        mIApiDataCallBack.onSuccess(what, body);
                    }

                    if (!AppUtils.isNotEmpty(body)) {
                        AppUtils.reportError(context, "10005", "" + what);
                    }
                }

                @Override
                public void onError(int responseCode, String message, String errBody, Exception exception) {
                    if (mIApiDataCallBack == null) return;

                    if (runInUiThread) {
                        new Handler(Looper.getMainLooper()).post(() -> { if (mIApiDataCallBack != null) mIApiDataCallBack.onFailure(exception, ""); });
                    } else {
                        mIApiDataCallBack.onFailure(exception, "");
                    }
                    AppUtils.reportError(context, "10005", responseCode + "-" + message + "-" + errBody);
                }

                @Override
                public void onResult(int responseCode, String message, String body) {

                    // Like onSuccess, this reports an empty body after it has already been
                    // delivered to the host.
                    if (mIApiDataCallBack == null) return;

                    if (runInUiThread) {
                        new Handler(Looper.getMainLooper()).post(() -> { if (mIApiDataCallBack != null) mIApiDataCallBack.onSuccess(responseCode, body); });
                    } else {
                        mIApiDataCallBack.onSuccess(responseCode, body);
                    }

                    if (!AppUtils.isNotEmpty(body)) {
                        AppUtils.reportError(context, "10005", "" + responseCode);
                    }

                }

            });
        });

    }
}
