/*
 * Static helpers that the rest of the SDK calls directly; they keep no state of their own.
 * Networking goes through request, which POSTs JSON synchronously and sorts the answer by status
 * into a RequestCallback. reportError and reportCrash reuse it through postReport on ThreadUtils'
 * executor. For downloads, connect follows redirects with a fresh engine per hop, and the
 * temp-path and rename helpers turn a finished ".temp" file into the final one. Image helpers name
 * cache files with hashKey and keep them in an "images" folder under the cache directory.
 */
package com.alnenix.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import com.telsaria.jtrw.user.UserInfo;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * One utility class for the SDK: strings, toasts, permissions, requests and error reports, files
 * of the download queue, and the image cache.
 */
public class AppUtils {

    public static boolean isNotEmpty(String value) {
        // An empty string counts as empty; a string of spaces does not.
        return value != null && value.length() > 0;
    }

    public static boolean isValidUrl(String url) {
        return isNotEmpty(url) && (url.startsWith("http://") || url.startsWith("https://"));
    }

    public static void showToast(Context context, String msg) {
        showToast(context, msg, Toast.LENGTH_SHORT);
    }

    /**
     * Shows the toast on the main thread. Its view's context is replaced by a ToastContextWrapper,
     * so a failing addView (BadTokenException) is dropped instead of crashing.
     */
    public static void showToast(final Context context, final String msg, final int duration) {
        // The toast is built inside the post, on the main thread, so callers on any thread can use
        // this.
        new Handler(Looper.getMainLooper()).post(() -> {
            Toast toast = Toast.makeText(context, msg, duration);
            View view = toast.getView();
            if (view != null) {
                try {
                    // Reflection on View's private field. If the field is missing or blocked, the
                    // exception is printed and the toast is shown without the wrapper.
                    Field field = View.class.getDeclaredField("mContext");
                    field.setAccessible(true);
                    field.set(view, new ToastContextWrapper(view.getContext(), toast));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            toast.show();
        });
    }

    /**
     * The platform user id stored by init ("" before it).
     */
    public static String getMzqId(Context context) {
        return UserInfo.getInstance().getUserId(context);
    }

    public static boolean hasPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            // Checked against this process's pid and uid. An empty array yields true.
            if (context.checkPermission(permission, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * The answer arrives in the activity's onRequestPermissionsResult. Below API 23 permissions are
     * granted at install, so there is nothing to ask.
     */
    public static void requestPermissions(Activity activity, int requestCode, String[] permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(permissions, requestCode);
        }
    }

    public static void openAppSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.getPackageName()));
        // NEW_TASK is needed because the context may not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static String readFileText(String path) throws IOException {
        // readText closes the stream, also when reading fails.
        return readText(new FileInputStream(path));
    }

    /**
     * A fresh unique id.
     */
    public static String generateImageId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Leaves an empty file at the path, with its parent folders made.
     */
    public static void prepareFile(File file) {
        try {
            File parent = file.getParentFile();
            // getParentFile is null for a bare file name; mkdirs is skipped in that case.
            if (parent != null) {
                parent.mkdirs();
            }
            // The delete comes first because createNewFile does nothing when the file exists,
            // which would leave old content in place.
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
        } catch (IOException e) {
            // Failures are only printed, so the caller cannot tell whether the file now exists.
            e.printStackTrace();
        }
    }

    /**
     * POSTs params as JSON, synchronously on the caller's (worker) thread. 200 goes to onSuccess,
     * other 2xx/3xx to onResult, 4xx/5xx to onError with an IOException naming the status, and a
     * network failure to onError with code -1.
     */
    public static void request(Context context, Map<String, Object> params, String url, RequestCallback callback) {
        HttpURLConnection connection = null;
        int code;
        String message;
        String body;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            // The 15 s limit applies to connecting and to each read. A timeout is an IOException
            // and reaches onError with -1.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(new JSONObject(params).toString().getBytes("UTF-8"));
            // The body is fully written and closed before getResponseCode, which sends the request
            // and reads the status.
            out.close();
            code = connection.getResponseCode();
            message = connection.getResponseMessage();
            // From status 400 up, the body comes from the error stream. readText turns a missing
            // stream into "".
            body = readText(code >= 400 ? connection.getErrorStream() : connection.getInputStream());
        } catch (IOException e) {
            // Any IOException ends here with code -1 and an empty body, whether it came from
            // connecting, writing or reading. No other callback runs.
            callback.onError(-1, e.getMessage(), "", e);
            return;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Example: 204 and 302 go to onResult, and 404 goes to onError with an exception reading
        // "HTTP 404 Not Found".
        if (code == 200) {
            callback.onSuccess(code, body);
        } else if (code < 400) {
            callback.onResult(code, message, body);
        } else {
            callback.onError(code, message, body, new IOException("HTTP " + code + " " + message));
        }
    }

    /**
     * Adds the params to the url as an encoded query (?k=v&...).
     */
    public static String appendParams(String url, Map<String, Object> params) {
        StringBuilder builder = new StringBuilder(url);
        try {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                // The separator depends on whether the builder already holds a "?". For example,
                // "a?x=1" plus {k: "b c"} gives "a?x=1&k=b+c".
                builder.append(builder.indexOf("?") < 0 ? "?" : "&")
                        .append(URLEncoder.encode(entry.getKey(), "UTF-8")).append("=")
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return builder.toString();
    }

    /**
     * Sends an error report to the gateway in the background.
     */
    public static void reportError(final Context context, String code, String msg) {
        // The ids are read now, on the caller's thread; only the network call is deferred.
        final Map<String, Object> params = new HashMap<>();
        params.put("errorCode", code);
        params.put("errorMsg", msg);
        params.put("appId", UserInfo.getInstance().getAppId(context));
        params.put("thirdUserId", UserInfo.getInstance().getThirdUserId(context));
        params.put("userId", UserInfo.getInstance().getUserId(context));
        ThreadUtils.execute(() -> postReport(params));
    }

    /**
     * Sends a crash report on a worker and waits for it (at most 5 s): the process is about to die,
     * and the caller may be the main thread.
     */
    public static void reportCrash(Context context, final Map<String, Object> map) {
        // submit is used instead of execute so that there is a Future to wait on.
        Future<?> future = ThreadUtils.executor.submit(() -> postReport(map));
        try {
            // A timeout or failure is only printed. The report may still be running when this
            // method returns.
            future.get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void postReport(Map<String, Object> params) {
        // The context is null, which request never reads. All outcomes are ignored, so each report
        // is tried once with no retry.
        request(null, params, UrlBuilder.buildUrl("/api/gateway/error/save"), new RequestCallback() {
            @Override
            public void onSuccess(int what, String body) {
            }

            @Override
            public void onError(int responseCode, String message, String errBody, Exception exception) {
            }

            @Override
            public void onResult(int responseCode, String message, String body) {
            }
        });
    }

    /**
     * Reads a stream as UTF-8 text and closes it; "" for none.
     */
    static String readText(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            // Bytes are decoded once, at the end, so a multibyte character split across two
            // 4096-byte reads stays whole.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Connects the prepared engine and follows redirects (each to a new engine for the new
     * task.url); returns the engine that holds the final answer. A redirect without Location,
     * or more than 5 in a row, is refused.
     */
    public static DownloadEngine connect(DownloadEngine engine, TaskHolder task) throws IOException, IllegalAccessException {
        HttpConnectionImpl http = (HttpConnectionImpl) engine;
        // Connects the first engine; the loop below repeats this for each hop.
        http.connection.connect();
        int code = http.getResponseCode();
        int redirects = 0;
        // Only these five statuses are followed. 304 and every other status are returned as they
        // are.
        while (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
            String location = http.connection.getHeaderField("Location");
            // The counter goes up before the check, so the sixth redirect in a row throws. A
            // missing Location throws at once.
            if (location == null || ++redirects > 5) {
                throw new IllegalAccessException("Redirect not followed: " + code + " " + location);
            }
            // Location is resolved against the current url, so relative paths work. task.url is
            // changed in place, so later progress records store the final url.
            task.url = new URL(new URL(task.url), location).toString();
            // Each hop gets a new engine because a URLConnection serves one request. prepare sets
            // the Range header again from task.downloadedBytes.
            http = (HttpConnectionImpl) DownloadComponents.shared.getEngine();
            http.prepare(task);
            http.connection.connect();
            code = http.getResponseCode();
        }
        return http;
    }

    public static String getFilePath(String dir, String name) {
        return new File(dir, name).getPath();
    }

    /**
     * Where a download is written until it completes: the file path plus ".temp".
     */
    public static String getTempFilePath(String dir, String name) {
        return getFilePath(dir, name) + ".temp";
    }

    /**
     * Moves from onto to, replacing any file there.
     */
    public static void renameFile(String from, String to) throws IOException {
        File target = new File(to);
        // Any existing target is deleted first. If that delete or the rename fails, an IOException
        // is thrown, and by then the old target may already be gone.
        if ((target.exists() && !target.delete()) || !new File(from).renameTo(target)) {
            throw new IOException("Cannot rename " + from + " to " + to);
        }
    }

    // 图片地址的 md5 摘要，作缓存文件名和内存缓存 key
    public static String hashKey(String key) {
        try {
            return DeviceUtils.toMd5Hex(key.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            // The checked exception is rethrown unchecked, so callers need not handle it.
            throw new IllegalStateException(e);
        }
    }

    // 图片磁盘缓存目录（应用缓存目录下）
    public static File getCacheDir(Context context) {
        File dir = new File(context.getCacheDir(), "images");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    // 磁盘缓存中有该文件且不为空
    public static boolean isCached(Context context, String name) {
        // length() is 0 for a missing file, so a missing file and an empty one both count as not
        // cached.
        return new File(getCacheDir(context), name).length() > 0;
    }

    /**
     * Saves the bitmap as a JPEG in the app's pictures folder and asks the media scanner to add
     * it; returns its path, or null when there is no pictures folder or the bitmap can't be
     * written.
     */
    public static String saveBitmap(Context context, Bitmap bitmap) throws IOException {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            return null;
        }
        // createTempFile picks a unique "IMG_…jpg" name in the folder. The file is kept, not
        // deleted on exit.
        File file = File.createTempFile("IMG_", ".jpg", dir);
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                return null;
            }
        }
        // Sent only after the stream has closed, so the scanner sees the complete file.
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        return file.getAbsolutePath();
    }
}
