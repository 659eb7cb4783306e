/*
 * Bridges the task web page and native code. The lifecycle methods turn host events into page
 * events, and the page calls the @JavascriptInterface methods directly. Every reply goes through
 * callBack2H5, which posts a func('json') script to the main thread and drops it once release has
 * cleared webView. Downloads share one status object and one reply function name, so a new
 * downloadApp call redirects all download reports to the newest function. The float timer service
 * is bound at most once at a time and is unbound by stopTaskTimer or release.
 */
package com.telsaria.jtrw.mzqjtrw.manager;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.alnenix.core.AppUtils;
import com.alnenix.core.DefaultExecutorSupplier;
import com.alnenix.core.DeleteFilesTask;
import com.alnenix.core.DeviceUtils;
import com.alnenix.core.DownloadTaskFactory;
import com.alnenix.core.ImageLoader;
import com.alnenix.core.RequestManager;
import com.alnenix.core.SaveImageTask;
import com.alnenix.core.TaskCallback;
import com.alnenix.core.TaskRunner;
import com.alnenix.core.ThreadUtils;
import com.telsaria.jtrw.bean.DownloadStatusH5;
import com.telsaria.jtrw.impl.IWebView;
import com.telsaria.jtrw.impl.OnSaveImageListener;
import com.telsaria.jtrw.impl.PayResultCallback;
import com.telsaria.jtrw.manager.AliPayHelper;
import com.telsaria.jtrw.mzqjtrw.service.MzqFloatService;
import com.telsaria.jtrw.sobot.SobotMainActivity;
import com.telsaria.jtrw.user.UserInfo;
import com.telsaria.jtrw.utils.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The page's "actionlistner" bridge: each @JavascriptInterface method is one call the page can
 * make; results go back to the page through callBack2H5.
 */
public class MzqJavascriptInterface {
    /**
     * finish, startActivity and the Alipay calls use this context; aliPay and aliAuth cast it, so
     * they need an Activity.
     */
    public Context context;
    /**
     * Set to null by release; every call into the page checks it on the main thread first.
     */
    public IWebView webView;
    /**
     * Connection to MzqFloatService while the task timer is shown; unBindService lets go of it.
     */
    public ServiceConnection serviceConnection;

    public MzqJavascriptInterface(Context context, IWebView webView) {
        this.context = context;
        this.webView = webView;
    }

    /**
     * Runs func('json') in the page, on the UI thread; the json is escaped for the quoted string.
     */
    public void callBack2H5(final String func, final String json) {
        // Backslashes are escaped first, then single quotes, so the text stays intact inside
        // '...'. For example, it's becomes it\'s, and a lone \ becomes \\.
        final String quoted = json.replace("\\", "\\\\").replace("'", "\\'");
        // Posted to the main looper because bridge methods run on a WebView thread and WebView
        // calls must run on the main thread; a null webView means release has already run.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (webView != null) {
                webView.evaluateJavascript(func + "('" + quoted + "')");
            }
        });
    }

    /**
     * The page's url as last told by onCreate / onPageStarted / onPageFinished; sent with the
     * lifecycle events.
     */
    public String pageUrl = "";

    public void onCreate(String url) {
        sendPageEvent("onCreate", url);
    }

    public void onPageStarted(String url) {
        sendPageEvent("onPageStarted", url);
    }

    public void onPageFinished(String url) {
        sendPageEvent("onPageFinished", url);
    }

    public void onResume() {
        // Later lifecycle events reuse the last url seen.
        sendPageEvent("onResume", pageUrl);
    }

    public void onPause() {
        sendPageEvent("onPause", pageUrl);
    }

    public void onStop() {
        sendPageEvent("onStop", pageUrl);
    }

    /**
     * Runs mzqPageEvent('{"event":..,"url":..}') in the page.
     */
    private void sendPageEvent(String event, String url) {
        // Every event updates pageUrl, so onPageStarted(a) followed by onResume sends url a with
        // both events.
        pageUrl = url;
        JSONObject obj = new JSONObject();
        try {
            obj.put("event", event);
            obj.put("url", url);
        } catch (JSONException ignored) {
        }
        // JSONObject escapes the values, so any url still gives valid JSON.
        callBack2H5("mzqPageEvent", obj.toString());
    }

    /**
     * Links that are not http(s) (an app's own scheme) go to whatever app handles them; if none
     * does, nothing happens.
     */
    public void shouldOverrideUrlLoading(String url) {
        // http(s) links are left for the WebView to load.
        if (AppUtils.isValidUrl(url)) {
            return;
        }
        try {
            // Any failure, such as ActivityNotFoundException when no app handles the scheme, is
            // swallowed.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception ignored) {
        }
    }

    /**
     * true when the page went back in its history.
     */
    public boolean onBackPressed() {
        // Steps back through the page history first; false lets the host close the screen.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * The page is going away: lets go of the float service and drops later calls to the page.
     */
    public void release() {
        // Unbinds before clearing webView; context is kept for the unbind call.
        unBindService();
        webView = null;
    }

    public void unBindService() {
        if (serviceConnection != null) {
            // Cleared after unbinding, so a second call does nothing.
            context.unbindService(serviceConnection);
            serviceConnection = null;
        }
    }

    @JavascriptInterface
    public String getUserInfo() {
        // toJson() writes only what is in memory: read each stored value first, as after a restart.
        UserInfo info = UserInfo.getInstance();
        info.getUserId(context);
        info.getThirdUserId(context);
        info.getAppId(context);
        info.getAppSecret(context);
        info.getOaId(context);
        info.getCacheOaid(context);
        info.getGaId(context);
        info.getHeadPortrait(context);
        info.getNickName(context);
        info.getWxAppId(context);
        info.getDoTaskUrl(context);
        info.getMyMissionUrl(context);
        info.getMyOrderUrl(context);
        info.getPublicTaskUrl(context);
        return UserInfo.toJson();
    }

    @JavascriptInterface
    public void clearCache() {
        // Posted to the main thread because the WebView cache must be cleared there.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (webView != null) {
                webView.clearWebCache();
            }
        });
    }

    @JavascriptInterface
    public void closePage() {
        new Handler(Looper.getMainLooper()).post(() -> {
            // Closes only when the bridge was built with an Activity context; otherwise nothing
            // happens.
            if (context instanceof Activity) {
                ((Activity) context).finish();
            }
        });
    }

    /**
     * The page function that gets download status, as {"status","currentProgress",
     * "totalProgress","errorMsg"} ("filePath" too when done).
     */
    public String downloadFuncName;
    /**
     * Replaced on every downloadApp. Callbacks read this field at report time, so all of them
     * write into the newest object.
     */
    public DownloadStatusH5 mDownloadStatusH5;

    /**
     * Downloads url into the app's external cache (mzq_app_tmp/), reporting to funcName; a
     * paused download of the same url resumes. requestCode groups its saved progress for
     * deleteDownload.
     */
    @JavascriptInterface
    public void downloadApp(String url, int requestCode, String funcName) {
        downloadFuncName = funcName;
        mDownloadStatusH5 = new DownloadStatusH5();
        // Reuses the runner already registered for this url, which is how a paused download
        // resumes; requestCode is then ignored.
        TaskRunner runner = TaskRunner.runningTasks.get(url);
        if (runner == null) {
            // requestCode matters only when a new runner is created here.
            runner = DownloadTaskFactory.createTask(context, url, requestCode);
        }
        // A fresh callback replaces the runner's listener even when the run is already going, so
        // reports move to the newest funcName.
        runner.start(new DownloadProgressCallBack(this));
    }

    @JavascriptInterface
    public void pauseDownload(String url) {
        // An unknown url does nothing; a paused runner stays in runningTasks, so the next
        // downloadApp resumes it.
        TaskRunner runner = TaskRunner.runningTasks.get(url);
        if (runner != null) {
            runner.pause();
        }
    }

    /**
     * Removes the saved progress and partial files of the downloads started with requestCode.
     */
    @JavascriptInterface
    public void deleteDownload(int requestCode) {
        ((DefaultExecutorSupplier) ImageLoader.getInstance().dispatcher).ioExecutor.execute(new DeleteFilesTask(requestCode));
    }

    /**
     * Keeps mDownloadStatusH5 current and sends it to the page: "1" downloading, "2" done (with
     * the file path), "3" failed ("0" paused is sent by ProgressReportTask).
     */
    public static class DownloadProgressCallBack implements TaskCallback {
        /**
         * The bridge whose current status object and function name are read at each report.
         */
        public MzqJavascriptInterface javascriptInterface;

        public DownloadProgressCallBack(MzqJavascriptInterface javascriptInterface) {
            this.javascriptInterface = javascriptInterface;
        }

        @Override
        public void onProgress(long current, long total) {
            // Counts are stored before sending: onProgress(512, 2048) sends status 1 with
            // currentProgress 512 and totalProgress 2048.
            javascriptInterface.mDownloadStatusH5.setCurrentProgress(current);
            javascriptInterface.mDownloadStatusH5.setTotalProgress(total);
            send("1", null);
        }

        @Override
        public void onCompleted(String url, File file) {
            // The progress fields keep their last values; only the status and the path change.
            send("2", file.getAbsolutePath());
        }

        @Override
        public void onError(String msg) {
            // The message stays in the shared object, so later reports from that object still
            // include errorMsg.
            javascriptInterface.mDownloadStatusH5.setErrorMsg(msg);
            send("3", null);
        }

        private void send(String status, String filePath) {
            DownloadStatusH5 statusH5 = javascriptInterface.mDownloadStatusH5;
            // Status is also stored on the shared object, so it reflects the last report sent.
            statusH5.setStatus(status);
            try {
                JSONObject downloadInfo = new JSONObject();
                downloadInfo.put("currentProgress", statusH5.getCurrentProgress());
                downloadInfo.put("totalProgress", statusH5.getTotalProgress());
                downloadInfo.put("status", status);
                // JSONObject.put with a null value removes the key, so errorMsg is absent until an
                // error occurs.
                downloadInfo.put("errorMsg", statusH5.getErrorMsg());
                if (filePath != null) {
                    downloadInfo.put("filePath", filePath);
                }
                // Goes to the function named by the latest downloadApp call.
                javascriptInterface.callBack2H5(javascriptInterface.downloadFuncName, downloadInfo.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 保存图片: loads url (memory, disk, then network), saves it as a JPEG in the app's pictures
     * folder; the page function callbackId gets {"code":200,"path":..} or {"code":-1,"msg":..}.
     */
    @JavascriptInterface
    public void saveImage(String url, final String callbackId) {
        // The bitmap from RequestManager is handed to ThreadUtils' pool, so JPEG encoding and the
        // file write run on a worker thread.
        RequestManager.getInstance().enqueue(context, url, bitmap ->
                ThreadUtils.execute(new SaveImageTask(context, bitmap, new OnSaveImageListener() {
                    @Override
                    public void onSaveSuccess(String path) {
                        // LinkedHashMap keeps insertion order, so code comes before path.
                        Map<String, Object> result = new LinkedHashMap<>();
                        result.put("code", 200);
                        result.put("path", path);
                        callBack2H5(callbackId, JsonUtils.objToJson(result));
                    }

                    @Override
                    public void onSaveFailure(String msg) {
                        Map<String, Object> result = new LinkedHashMap<>();
                        result.put("code", -1);
                        result.put("msg", msg);
                        callBack2H5(callbackId, JsonUtils.objToJson(result));
                    }
                })));
    }

    /**
     * 支付宝授权: the page function callbackId gets the AuthResult JSON.
     */
    @JavascriptInterface
    public void aliAuth(String authInfo, String callbackId) {
        // The cast requires an Activity context; the result reaches the page through
        // H5ResultCallback and callBack2H5.
        AliPayHelper.doAuth((Activity) context, authInfo, new H5ResultCallback(this, callbackId));
    }

    /**
     * 支付宝支付: the page function callbackId gets {"status":"start"}, then {"status":"finish"} or
     * {"status":"error","code":..,"msg":..}. An empty orderInfo starts nothing.
     */
    @JavascriptInterface
    public void aliPay(String orderInfo, final String callbackId) {
        // Same Activity cast as aliAuth; each stage of the payment becomes one reply to
        // callbackId.
        AliPayHelper.doPay((Activity) context, orderInfo, new PayResultCallback() {
            @Override
            public void postPayStart() {
                callBack2H5(callbackId, "{\"status\":\"start\"}");
            }

            @Override
            public void postPayFinish() {
                callBack2H5(callbackId, "{\"status\":\"finish\"}");
            }

            @Override
            public void postPayError(String code, String msg) {
                // LinkedHashMap keeps status, code and msg in that order in the reply.
                Map<String, String> error = new LinkedHashMap<>();
                error.put("status", "error");
                error.put("code", code);
                error.put("msg", msg);
                callBack2H5(callbackId, JsonUtils.objToJson(error));
            }
        });
    }

    @JavascriptInterface
    public boolean isAppInstalled(String pkg) {
        // Returns synchronously to the calling page script.
        return DeviceUtils.isPackageInstalled(context, pkg);
    }

    @JavascriptInterface
    public void openApp(String pkg) {
        DeviceUtils.launchApp(context, pkg);
    }

    /**
     * Usage records of the last intervalMs, as a JSON array of UsageRecord.
     */
    @JavascriptInterface
    public String getUsageStats(long intervalMs) {
        return JsonUtils.objToJson(DeviceUtils.getRecentUsageStats(context, intervalMs));
    }

    /**
     * Starts (or updates) the float timer; binds MzqFloatService once, until stopTaskTimer.
     */
    @JavascriptInterface
    public void startTaskTimer(String title, String time) {
        Intent intent = new Intent(context, MzqFloatService.class);
        intent.putExtra("title", title);
        intent.putExtra("time", time);
        // startService runs on every call and carries the new title and time to the service;
        // bindService runs only the first time.
        context.startService(intent);
        if (serviceConnection == null) {
            // The binder is ignored; the connection is kept only so it can be unbound later.
            serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            };
            // BIND_AUTO_CREATE creates the service if needed and keeps it alive while it is bound.
            context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @JavascriptInterface
    public void stopTaskTimer() {
        // Unbinds before stopService, since a service that is still bound keeps running after a
        // stop request.
        unBindService();
        context.stopService(new Intent(context, MzqFloatService.class));
    }

    @JavascriptInterface
    public void openCustomerService(String url) {
        Intent intent = new Intent(context, SobotMainActivity.class);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }
}
