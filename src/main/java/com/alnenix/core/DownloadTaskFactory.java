/*
 * Builds a TaskRunner that downloads an APK from a URL into an mzq_app_tmp folder under the app's
 * external cache folder. The file is named after the last path segment of the URL.
 */
package com.alnenix.core;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.util.Date;

public class DownloadTaskFactory {

    public static boolean enabled;

    public static TaskRunner createTask(Context context, String url, int requestCode) {

        Context appContext = context.getApplicationContext();

        String name = url;

        if (!TextUtils.isEmpty(name)) {
            // The text after the last separator becomes the name, e.g. "a/b/setup.apk" gives
            // "setup.apk".
            int index = name.lastIndexOf(File.separator);
            if (index != -1) {
                name = name.substring(index + 1);
            }
        }

        if (TextUtils.isEmpty(name)) {
            // A URL ending in a separator leaves an empty name, so the current date string plus
            // ".apk" is used.
            name = new Date().toString() + ".apk";
        }

        String dir = appContext.getExternalCacheDir().getAbsolutePath() + File.separator + "mzq_app_tmp" + File.separator;

        if (!TextUtils.isEmpty(name)) {
            // ".apk" is appended unless already present, e.g. "setup" becomes "setup.apk".
            if (!name.endsWith(".apk")) {
                name = name + ".apk";
            }
        } else {
            name = null;
        }

        return new TaskRunner(url, dir, name, requestCode);

    }
}
