/*
 * Starts Alipay SDK authorization and payment on background threads, loading the SDK classes by
 * reflection so the app does not link against them directly. authV2 and payV2 build the SDK task
 * around the given activity and call it, turning a reflective failure into a map holding just a
 * negative resultStatus code. doAuth wraps the returned map in AuthResult, turns it into JSON and
 * sends it to an H5 page through the callback's JavaScript interface and callback id. doPay
 * reports start and outcome on the UI thread, treating resultStatus "9000" as success and any
 * other value as an error.
 */
package com.telsaria.jtrw.manager;

import android.app.Activity;
import android.text.TextUtils;

import com.telsaria.jtrw.bean.AuthResult;
import com.telsaria.jtrw.bean.PayResult;
import com.telsaria.jtrw.impl.PayResultCallback;
import com.telsaria.jtrw.mzqjtrw.manager.H5ResultCallback;
import com.telsaria.jtrw.utils.JsonUtils;
import com.alnenix.core.AuthCallback;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * 支付宝授权与支付辅助类
 */
public class AliPayHelper  {


    /**
     * Uses TextUtils.isEmpty, so both null and "" count as empty, while a string of spaces does
     * not.
     */
    public static boolean NULL(String value) {
        if (TextUtils.isEmpty(value)) {
            return true;
        }
        return false;
    }

    /**
     * 通过反射调用支付宝SDK授权，失败时返回只含错误码resultStatus的结果
     *
     * @param activity
     * @param authInfo
     */
    private static Map<String, String> authV2(final Activity activity, final String authInfo) {
        Map<String, String> result = new HashMap<>();

        String resultStatus = "";
        // Each catch below leaves its own code, -1 to -6, so the caller can tell which step
        // failed. For example, if the SDK class is absent, Class.forName throws
        // ClassNotFoundException and the result is {"resultStatus": "-5"}. An exception thrown
        // inside the SDK's own authV2 arrives wrapped as InvocationTargetException and gives "-3".
        try {
            Class<?> taskClass = Class.forName("com.alipay.sdk.app.AuthTask");
            Constructor<?> constructor = taskClass.getConstructor(Activity.class);
            Object taskObject = constructor.newInstance(activity);
            Method auth = taskObject.getClass().getMethod("authV2", String.class, boolean.class);
            // The SDK map is returned unchanged through an unchecked cast; if the SDK returns
            // null, doAuth sends "{}".
            return (Map<String, String>) auth.invoke(taskObject, authInfo, true);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            resultStatus = "-1";
        } catch (InstantiationException e) {
            e.printStackTrace();
            resultStatus = "-2";
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            resultStatus = "-3";
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            resultStatus = "-4";
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            resultStatus = "-5";
        } catch (NullPointerException e) {
            e.printStackTrace();
            resultStatus = "-6";
        }
        result.put("resultStatus", resultStatus);
        return result;
    }

    public static void doAuth(final Activity activity, final String authInfo, final AuthCallback callback) {

        // authV2 waits for the SDK to return its map, so the whole call and the reply to the page
        // run on a new thread, not the caller's.
        Runnable authRunnable = new Runnable() {
            @Override
            public void run() {
                Map<String, String> result = authV2(activity, authInfo);
                if (callback != null) {
                    // A null map still gets a reply to the page, as an empty JSON object, so the
                    // H5 side is not left waiting.
                    if (result == null) {
                        ((H5ResultCallback) callback).mzqJavascriptInterface.callBack2H5(((H5ResultCallback) callback).callbackId, "{}");
                    } else {
                        AuthResult authResult = new AuthResult(result, true);
                        // The reply is sent from the worker thread, not posted to the UI thread.
                        String json = JsonUtils.objToJson(authResult);
                        ((H5ResultCallback) callback).mzqJavascriptInterface.callBack2H5(((H5ResultCallback) callback).callbackId, json);
                    }
                }
            }
        };
        Thread authThread = new Thread(authRunnable);
        authThread.start();
    }

    /**
     * 调用支付宝支付
     *
     * @param activity
     * @param orderInfo
     */
    public static void doPay(final Activity activity, final String orderInfo, final PayResultCallback callback) {
        // A null or empty orderInfo starts no thread and fires no callback at all.
        if (!TextUtils.isEmpty(orderInfo)) {

            Thread payThread = new Thread(new Runnable() {
                @Override
                public void run() {

                    // If the activity is null or finishing, the start callback is skipped. The
                    // check after payV2 skips the result callback in the same way, so the
                    // caller may hear nothing.
                    if (activity != null && !activity.isFinishing()) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.postPayStart();
                            }
                        });
                    }
                    // Runs between the start and result callbacks on the worker thread and returns
                    // only when the SDK call ends or reflection fails.
                    final Map<String, String> payMap = payV2(activity, orderInfo);

                    if (activity != null && !activity.isFinishing()) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (payMap != null) {
                                    PayResult payResult = new PayResult(payMap);

                                    // A reflective failure also lands here: a missing PayTask
                                    // class gives "-5", which is not "9000" and so reaches
                                    // postPayError with code "-5".
                                    String resultStatus = payResult.getResultStatus();
                                    // 判断resultStatus 为9000则代表支付成功
                                    if (TextUtils.equals(resultStatus, "9000")) {
                                        callback.postPayFinish();
                                    } else {
                                        // 判断resultStatus 为非"9000"则按支付失败回调
                                        String resultMsg = payResult.getMemo();
                                        callback.postPayError(str(resultStatus), resultMsg);
                                    }
                                } else {
                                    // This path shares the code "-1" with an
                                    // IllegalAccessException in payV2; only the message tells them
                                    // apart.
                                    callback.postPayError(str("-1"), "result=null");
                                }
                            }
                        });
                    }
                }
            });
            // The thread takes the class's fully qualified name,
            // "com.telsaria.jtrw.manager.AliPayHelper", which makes it easy to find in thread
            // dumps.
            payThread.setName(getName(AliPayHelper.class));
            payThread.start();
        }
    }

    /**
     * Falls back to "thread-error" if getName throws, for example when clz is null.
     */
    public static String getName(Class<?> clz) {
        try {
            return "" + clz.getName();
        } catch (Exception e) {
            return "thread-error";
        }
    }

    /**
     * 通过反射调用支付宝SDK支付，失败时返回只含错误码resultStatus的结果
     *
     * @param activity
     * @param orderInfo
     */
    private static Map<String, String> payV2(final Activity activity, final String orderInfo) {
        // Mirrors authV2 with PayTask and payV2, using the same table of negative codes for each
        // reflective failure.
        Map<String, String> result = new HashMap<>();

        String resultStatus = "";
        try {
            Class<?> taskClass = Class.forName("com.alipay.sdk.app.PayTask");
            Constructor<?> constructor = taskClass.getConstructor(Activity.class);
            Object taskObject = constructor.newInstance(activity);
            Method pay = taskObject.getClass().getMethod("payV2", String.class, boolean.class);
            return (Map<String, String>) pay.invoke(taskObject, orderInfo, true);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            resultStatus = "-1";
        } catch (InstantiationException e) {
            e.printStackTrace();
            resultStatus = "-2";
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            resultStatus = "-3";
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            resultStatus = "-4";
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            resultStatus = "-5";
        } catch (NullPointerException e) {
            e.printStackTrace();
            resultStatus = "-6";
        }
        result.put("resultStatus", resultStatus);
        return result;

    }

    /**
     * Turns null or empty into "" so the error callback never gets a null code; str(null) gives ""
     * and str("-3") gives "-3".
     */
    public static String str(String str) {
        if (NULL(str)) {
            return "";
        }
        return str;

    }
}
