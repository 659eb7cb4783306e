/*
 * Registers the current user with the gateway once per init type and reports the outcome through
 * an InitListener. init checks for a stored user id and guards against repeated runs with the
 * static userInitDone and otherInitDone flags. It also requests a storage or phone permission
 * depending on the OS level. initInBackground sets the flag and hands uploadUserInfo to
 * ThreadUtils.execute; that method posts app credentials and Base64-encoded device info, then
 * stores the returned user id and entry URLs. Failures reset the flag so a later init can retry.
 */
package com.alnenix.core;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.telsaria.jtrw.bean.TaskInfo;
import com.telsaria.jtrw.global.Config;
import com.telsaria.jtrw.sobot.SobotMainActivity;
import com.telsaria.jtrw.user.UserInfo;
import com.telsaria.jtrw.utils.JsonUtils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkInitializer implements UserPresenter {
    /**
     * 初始化结果的回调
     */
    public InitListener callback;
    /**
     * Per-type guards: type 1 uses userInitDone and every other type uses otherInitDone. They are
     * static, so they span all instances.
     */
    public static boolean userInitDone;
    public static boolean otherInitDone;

    public SdkInitializer(final InitListener callback) {
        this.callback = callback;
    }

    /**
     * context must be an Activity whenever the needed permission is missing, because it is cast
     * for the permission request.
     */
    public void init(final Context context, final String userId, final int type) {
        if (context == null) {
            return;
        }
        final boolean uploadFlag;
        {
            // When a user id is already stored, success is reported at once with the caller's
            // userId and uploadFlag is false. The later upload still runs, but it no longer
            // notifies the listener.
            String uid = UserInfo.getInstance().getUserId(context.getApplicationContext());
            if (AppUtils.isNotEmpty(uid)) {
                callback.onInitSuccess(userId);
                uploadFlag = false;
            } else {
                uploadFlag = true;
            }
        }

        // The done check comes after the early success callback, so a repeat call can report
        // success again even though it returns here.
        if (1 == type) {
            if (userInitDone) {
                return;
            }
        } else {
            if (otherInitDone) {
                return;
            }
        }
        // From Android 10 on, storage permission is requested, but init proceeds whether it is
        // granted or denied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            PermissionManager.getInstance();
            if (!AppUtils.hasPermissions(context.getApplicationContext(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
                PermissionManager.getInstance().request((Activity) context,
                        new SobotMainActivity.StoragePermissionChecker(),
                        new PermissionCallback() {
                            @Override
                            public void onGranted(List<String> grantedList) {
                                if (context == null) {
                                    return;
                                }
                                initInBackground(context.getApplicationContext(), userId, type, uploadFlag);
                            }

                            @Override
                            public void onDenied(List<String> deniedList) {
                                if (context == null) {
                                    return;
                                }
                                initInBackground(context.getApplicationContext(), userId, type, uploadFlag);
                            }
                        });
            } else {
                initInBackground(context.getApplicationContext(), userId, type, uploadFlag);
            }
            return;
        }
        // Below Android 10, phone state permission is required: denial shows a toast and init
        // never starts.
        PermissionManager.getInstance();
        if (!AppUtils.hasPermissions(context.getApplicationContext(), new String[]{Manifest.permission.READ_PHONE_STATE})) {
            PermissionManager.getInstance().request((Activity) context, new PhonePermissionChecker(), new PermissionCallback() {
                @Override
                public void onGranted(List<String> grantedList) {
                    if (context == null) {
                        return;
                    }
                    initInBackground(context.getApplicationContext(), userId, type, uploadFlag);
                }

                @Override
                public void onDenied(List<String> deniedList) {
                    AppUtils.showToast(context, "请打开设备信息权限");
                }
            });
        } else {
            initInBackground(context.getApplicationContext(), userId, type, uploadFlag);
        }
    }

    /**
     * Sets the done flag before the network call, so a second init arriving meanwhile returns
     * early. The HTTP callbacks reset the flag to false on failure.
     */
    public final void initInBackground(final Context context, final String userId, final int type, final boolean uploadFlag) {
        if (type == 1) {
            userInitDone = true;
        } else {
            otherInitDone = true;
        }
        ThreadUtils.execute(() -> uploadUserInfo(context, type, uploadFlag, userId));
    }

    /**
     * Builds the save request from three parts: credentials and thirdUserId from UserInfo, a
     * userType of 0 for type 1 and 1 otherwise, and a params field holding device info.
     */
    private void uploadUserInfo(final Context context, final int type, final boolean uploadFlag, final String userId) {
        Map<String, Object> params = new HashMap<>();
        String url = UrlBuilder.buildUrl("/api/gateway/user/save");
        //APPID
        String appId = UserInfo.getInstance().getAppId(context);
        params.put("appId", appId);
        //SECRET
        String appSecret = UserInfo.getInstance().getAppSecret(context);
        params.put("appSecret", appSecret);
        //USERID
        String thirdUserId = UserInfo.getInstance().getThirdUserId(context);
        params.put("thirdUserId", thirdUserId);
        //userType
        int userType;
        if (type == 1) {
            userType = 0;
        } else {
            userType = 1;
        }
        params.put("userType", userType);
        {
            // If the device info cannot be turned into a map, no params entry is sent at all.
            Map<String, Object> map = JsonUtils.getMap(TelephonyUtils.getDeviceInfo(context));
            if (map != null) {
                map.put("nickName", UserInfo.getInstance().getNickName(context));
                map.put("avatarUrl", UserInfo.getInstance().getHeadPortrait(context));
                map.put("oaId", UserInfo.getInstance().getOaId(context));

                // Values that JSONObject rejects are logged and skipped; the rest still go into
                // the payload.
                JSONObject jsonObject = new JSONObject();
                for (String key : map.keySet()) {
                    Object value = map.get(key);
                    try {
                        jsonObject.put(key, value);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    // The JSON text is UTF-8 encoded, then Base64 encoded with DEFAULT flags,
                    // which wraps long output with line breaks. The plain {} is used only if UTF-8
                    // is unsupported.
                    params.put("params", Base64.encodeToString(jsonObject.toString().getBytes("UTF-8"), Base64.DEFAULT));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    params.put("params", "{}");
                }
            }
        }

        HttpCallback listener = new HttpCallback() {

            @Override
            public void onSuccess(int httpCode, String response) {
                Log.d("askdoqnwfoqwf-", httpCode + "-" + response);
                // Without a listener the response is ignored entirely: nothing is saved and the
                // done flag stays set.
                if (callback == null) {
                    return;
                }
                try {
                    JSONObject obj = new JSONObject(response);
                    String result = obj.optString("result");
                    // The raw result text is cached under mzq_task_info before it is parsed.
                    TrackingLogger.putString(context, "mzq_task_info", result);
                    final TaskInfo info = (TaskInfo) JsonUtils.mapToBean(JsonUtils.getMap(result), TaskInfo.class);
                    //保存用户id
                    UserInfo.getInstance().setUserId(context, info.id);

                    // sdkEntryMap arrives as a JSON string nested inside result. If it is missing,
                    // optString returns an empty string, new JSONObject throws, and the catch
                    // below reports failure.
                    JSONObject resultObj = new JSONObject(result);
                    String sdkEntryMap = resultObj.optString("sdkEntryMap");
                    JSONObject entryObj = new JSONObject(sdkEntryMap);
                    String orderUrl = entryObj.optString("orderUrl");
                    String missionUrl = entryObj.optString("missionUrl");
                    String myOrderUrl = entryObj.optString("myOrderUrl");
                    String myMissionUrl = entryObj.optString("myMissionUrl");
                    // Config.ENV 3 rewrites the mission URL's host, and 4 also replaces every
                    // https with http. Any other value keeps the URL as received.
                    int env = Config.ENV;
                    if (env == 3) {
                        missionUrl = missionUrl.replace("sdk-web.service.example", "sdk-preview-web.service.example");
                    } else if (env == 4) {
                        missionUrl = missionUrl.replace("sdk-web.service.example", "sdk-preview-web.service.example").replace("https", "http");
                    }
                    //保存链接
                    UserInfo.getInstance().setDoTaskUrl(context, missionUrl);
                    UserInfo.getInstance().setPublicTaskUrl(context, orderUrl);
                    UserInfo.getInstance().setMyOrderUrl(context, myOrderUrl);
                    UserInfo.getInstance().setMyMissionUrl(context, myMissionUrl);
                    // Notifies here only when success was not already reported up front in init.
                    if (uploadFlag) {
                        callback.onInitSuccess(userId);
                    }
                    if (type == 1) {
                        userInitDone = true;
                    } else {
                        otherInitDone = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any parse or storage error reports failure and clears the flag so another
                    // init can run. It also sends code 10001 with the raw response.
                    if (uploadFlag) {
                        callback.onInitFail(e, "初始化失败200!");
                    }
                    if (type == 1) {
                        userInitDone = false;
                    } else {
                        otherInitDone = false;
                    }
                    AppUtils.reportError(context, "10001", e.getMessage() + "-" + response);
                }
            }

            @Override
            public void onError(int errorCode, String msg, String response) {
                // An HTTP error response clears the flag and is reported with code 10001, the same
                // code as a parse failure.
                if (uploadFlag && callback != null) {
                    callback.onInitError(errorCode, msg, response);
                }
                if (type == 1) {
                    userInitDone = false;
                } else {
                    otherInitDone = false;
                }

                AppUtils.reportError(context, "10001", errorCode + "-" + msg + "-" + response);
            }

            @Override
            public void onFailure(int code, String msg, String response, Exception e) {
                // Transport failures use code 10002 and pass the exception on to the listener.
                if (uploadFlag && callback != null) {
                    callback.onInitFail(e, code + "-" + msg);
                }
                if (type == 1) {
                    userInitDone = false;
                } else {
                    otherInitDone = false;
                }

                AppUtils.reportError(context, "10002", "code=" + code + "-" + msg + "-" + response);
            }
        };
        // The request is handed to ThreadUtils.execute together with the listener above, which
        // handles every outcome from here.
        ThreadUtils.execute(new HttpRequestTask(url, params, listener));
    }

}
