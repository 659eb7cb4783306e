/*
 * Captures an uncaught exception and builds a plain-text report from the app version, every static
 * field of android.os.Build and the stack trace. The report goes to AppUtils.reportCrash, and the
 * exception is then passed on to defaultHandler. The shared instance, context and defaultHandler
 * are public fields, and they must be filled in before a crash arrives. deviceInfo lives across
 * calls, so each new crash overwrites its keys rather than clearing them.
 */
package com.alnenix.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class CrashReporter implements Thread.UncaughtExceptionHandler {
    public Context context;
    public Map<String, String> deviceInfo = new HashMap<>();
    public Thread.UncaughtExceptionHandler defaultHandler;
    public static CrashReporter instance = new CrashReporter();

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        e.getLocalizedMessage();
        Context context = this.context;
        if (context != null) {
            context = context.getApplicationContext();
            try {
                PackageInfo packageInfo = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
                if (packageInfo != null) {
                    String versionName = packageInfo.versionName;
                    // A missing versionName is stored as the literal text null, so the entry is
                    // always present.
                    if (null == versionName) {
                        versionName = "null";
                    }

                    String versionCode = packageInfo.versionCode + "";
                    deviceInfo.put("versionName", versionName);
                    deviceInfo.put("versionCode", versionCode);
                }
            } catch (PackageManager.NameNotFoundException ignored) {
            }

            // Reflects over Build's declared fields, so MODEL becomes an entry MODEL=<device
            // model>. A field that is not static, or whose value is null, throws and is skipped by
            // the catch.
            Field[] declaredFields = Build.class.getDeclaredFields();
            for (Field field : declaredFields) {
                try {
                    field.setAccessible(true);
                    deviceInfo.put(field.getName(), field.get(null).toString());
                } catch (Exception ignored) {

                }
            }
        }

        StringBuffer sb = new StringBuffer();
        // HashMap iteration order is unspecified, so the key=value lines come out in no fixed
        // order.
        for (Map.Entry<String, String> entry : deviceInfo.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            sb.append(key + "=" + value + "\n");
        }

        Writer writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        e.printStackTrace(printWriter);
        // printStackTrace already prints the Caused by chain, so each cause is then appended again
        // as its own trace.
        Throwable cause = e.getCause();
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }

        printWriter.close();
        String result = writer.toString();
        sb.append(result);
        // The report is sent only when a context exists. Any exception here is swallowed so that
        // the default handler below still runs.
        try {
            Context reportContext = this.context;
            String info = sb.toString();
            String msg = e.getMessage();
            if (!TextUtils.isEmpty(info) && reportContext != null) {
                Context appContext = reportContext.getApplicationContext();
                HashMap<String, Object> map = new HashMap<>();
                map.put("errorMsg", info);
                map.put("errorCode", "10000");
                map.put("crashType", msg);
                AppUtils.reportCrash(appContext, map);
            }
        } catch (Exception ignored) {
        }
        defaultHandler.uncaughtException(t, e);
    }
}
