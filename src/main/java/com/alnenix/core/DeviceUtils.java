/*
 * Static Android helpers for status bar styling, a persistent device identifier, package and
 * signature queries, and recent app usage. getDeviceId is the main flow. It reconciles three
 * sources: the IMEI, a JSON entry in SharedPreferences written by cacheDeviceId, and a Base64 file
 * on external storage written by saveDeviceInfo. It keeps the winner in the static deviceId, so
 * later calls skip the lookups once that value passes isValidDeviceId. saveDeviceInfo and the
 * file-reading branch of getDeviceId must agree on the path and on the two extra characters
 * inserted into the encoded text.
 */
package com.alnenix.core;

import android.app.Activity;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.telsaria.jtrw.bean.DeviceDexInfo;
import com.telsaria.jtrw.utils.JsonUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class DeviceUtils {

    /**
     * Applies the vendor-specific flag first, then on API 23 and later toggles the platform bit,
     * so dark=true asks for dark status bar icons. Below API 23 only the vendor path can have any
     * effect.
     */
    public static void setLightStatusBar(Window window, boolean dark) {
        setVendorLightStatusBar(window, dark);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decorView = window.getDecorView();
            // Reads the current flags and flips only this one bit, so other visibility flags the
            // app has set are kept.
            int vis = decorView.getSystemUiVisibility();
            if (dark) {
                vis |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                vis &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            decorView.setSystemUiVisibility(vis);
        }
    }

    // 魅族系统用meizuFlags，其他系统按MIUI 6及以上处理状态栏深色图标
    private static void setVendorLightStatusBar(Window window, boolean dark) {
        // When none of the three build strings match, control falls through to the system-property
        // branch below instead.
        if (Build.FINGERPRINT.contains("Flyme_OS_4") ||
                Build.VERSION.INCREMENTAL.contains("Flyme_OS_4") || Pattern.compile("Flyme OS [4|5]", Pattern.CASE_INSENSITIVE).matcher(Build.DISPLAY).find()) {
            try {
                WindowManager.LayoutParams lp = window.getAttributes();
                Field darkFlag = WindowManager.LayoutParams.class
                        .getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
                Field meizuFlags = WindowManager.LayoutParams.class
                        .getDeclaredField("meizuFlags");
                darkFlag.setAccessible(true);
                meizuFlags.setAccessible(true);
                // The flag constant is a static field, hence getInt(null). The per-window flags
                // live on the LayoutParams instance, which must be passed back through
                // setAttributes for the change to take effect.
                int bit = darkFlag.getInt(null);
                int value = meizuFlags.getInt(lp);
                if (dark) {
                    value |= bit;
                } else {
                    value &= ~bit;
                }
                meizuFlags.setInt(lp, value);
                window.setAttributes(lp);
            } catch (Exception e) {
            }
        } else {
            try {
                // SystemProperties is reached by reflection. A null property makes replaceAll
                // throw, and a non-numeric one makes parseInt throw. The outer catch swallows
                // both, so on such devices nothing changes.
                String version = (String) Class.forName("android.os.SystemProperties")
                        .getMethod("get", String.class).invoke(null, "ro.miui.ui.version.name");
                // Strips any v or V, so a value like "V12" parses as 12 and passes the v >= 6
                // check.
                int v = Integer.parseInt(version.replaceAll("[vV]", ""));
                if (v >= 6) {
                    try {
                        Class clazz = Class.forName("android.view.MiuiWindowManager$LayoutParams");
                        Field field = clazz.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
                        int darkModeFlag = field.getInt(clazz);
                        Class extraFlagClass = window.getClass();
                        Method extraFlagMethod = extraFlagClass.getMethod("setExtraFlags", new Class[]{int.class, int.class});
                        // The flag is always passed as the second argument. The first argument is
                        // the flag when dark is true and 0 when it is false.
                        extraFlagMethod.invoke(window, dark ? darkModeFlag : 0, darkModeFlag);
                    } catch (Exception e) {
                    }
                }
            } catch (Exception e) {
            }
        }
    }


    /**
     * Process-wide cache of the resolved identifier. getDeviceId reuses it without any lookup once
     * isValidDeviceId accepts it; after a failed resolution it holds "".
     */
    public static String deviceId;//设备唯一值

    //获取设备的deviceId
    public static String getDeviceId(Context context) {
        //检测权限
        PermissionManager.init();
        // Without phone-state permission the method returns "" at once and leaves the cached field
        // untouched.
        boolean hasPerPhone = AppUtils.hasPermissions(context, new String[]{"android.permission.READ_PHONE_STATE"});
        if (!hasPerPhone) {
            return "";
        }
        // On API 30 and later the identifier is always cleared to "" and no source is consulted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            deviceId = "";
        } else {
            // Resolves again only when the cached value is missing, "null" or one of the
            // placeholder strings.
            if (!isValidDeviceId(deviceId)) {
                // 检测imei
                String imei = null;
                try {
                    PermissionManager.init();
                    if (AppUtils.hasPermissions(context, new String[]{"android.permission.READ_PHONE_STATE"})) {
                        TelephonyManager mTelephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                        // imei stays null if the inner permission check fails or the lookup
                        // throws; null later fails isValidDeviceId.
                        imei = TelephonyUtils.getImei(context, mTelephony);
                    }
                } catch (Exception e) {
                    imei = null;
                }

                //读取SharedPreferences中缓存的设备信息
                String cacheId = "";
                try {
                    SharedPreferences spManager = context.getSharedPreferences("hnmzqjtrwtasksdk", Context.MODE_PRIVATE);
                    String infoStr = spManager.getString("mzq_deviceid_cache_key", null);
                    if (!TextUtils.isEmpty(infoStr)) {
                        // Maps the JSON written by cacheDeviceId onto DeviceDexInfo. Any parse
                        // failure is caught and leaves cacheId as "".
                        DeviceDexInfo deviceDexInfo = (DeviceDexInfo) JsonUtils.mapToBean(JsonUtils.getMap(infoStr), DeviceDexInfo.class);
                        if (deviceDexInfo != null) {
                            cacheId = deviceDexInfo.getDeviceId();
                        }
                    }

                } catch (Exception e) {

                }

                String fileId = "";
                //读取外部存储中保存的设备信息
                PermissionManager.init();
                boolean hasPerStorePhone = AppUtils.hasPermissions(context, PermissionConstants.STORAGE_PERMISSIONS_PHONE);
                if (hasPerStorePhone) {
                    String content = null;
                    try {
                        // The directory is the external storage root plus a name ending in
                        // Build.PRODUCT, and must match the path saveDeviceInfo writes.
                        content = AppUtils.readFileText(Environment.getExternalStorageDirectory() + File.separator + "mzqTask" + Build.PRODUCT + "/deviceinfoMzq.txt");
                    } catch (Exception e) {
                        content = null;
                    }

                    try {
                        if (AppUtils.isNotEmpty(content)) {
                            try {
                                //去掉写入时插入的两个字符，再做base64解码
                                StringBuffer stringBuffer = new StringBuffer(content);
                                // Undoes saveDeviceInfo, which inserted one character at index 2
                                // and then one at index 6 of the lengthened string. Removing index
                                // 2 first shifts the second one to index 5. For encoded "abcdef"
                                // the file holds "abNcdesf"; removing index 2 gives "abcdesf", and
                                // removing index 5 gives "abcdef".
                                stringBuffer.replace(2, 3, "");
                                stringBuffer.replace(5, 6, "");
                                String encoded = stringBuffer.toString();
                                // Any failure in trimming or decoding sets content to "", which
                                // then fails to map and leaves fileId empty.
                                content = new String(AppUtils.isNotEmpty(encoded) ? Base64.decode(encoded, Base64.DEFAULT) : null);
                            } catch (Exception e) {
                                content = "";
                            }
                        }
                        // Runs even when content is null or empty; a failed mapping is caught and
                        // leaves fileId as "".
                        DeviceDexInfo deviceDexInfo = (DeviceDexInfo) JsonUtils.mapToBean(JsonUtils.getMap(content), DeviceDexInfo.class);
                        if (deviceDexInfo != null) {
                            fileId = deviceDexInfo.getDeviceId();
                        }
                    } catch (Exception e) {
                        fileId = "";
                    }

                }

                // The cached value wins if valid, and is copied to the file when the file value is
                // not valid. Otherwise a valid file value wins and is copied to the cache.
                // Otherwise the IMEI is used and written out. Example: cache empty, file "A1",
                // IMEI "B2" gives "A1", which is cached and the file is not rewritten.
                if (TextUtils.isEmpty(cacheId)) {//缓存空判断
                    if (TextUtils.isEmpty(fileId)) {//文件空判断
                        if (isValidDeviceId(imei)) {//imei有效
                            cacheDeviceId(context, imei);//写入缓存
                            saveDeviceInfo(imei);
                            deviceId = imei;
                        }
                    } else {//文件有值，检测文件值是否有效
                        if (isValidDeviceId(fileId)) {
                            cacheDeviceId(context, fileId);
                            deviceId = fileId;
                        } else {//文件无效，以imei为值
                            cacheDeviceId(context, imei);//写入缓存
                            saveDeviceInfo(imei);
                            deviceId = imei;
                        }
                    }

                } else {//缓存有值，检测缓存值是否有效
                    if (isValidDeviceId(cacheId)) {//缓存有效，文件值无效时用缓存值写入文件
                        if (!isValidDeviceId(fileId)) {
                            saveDeviceInfo(cacheId);//缓存值填充磁盘
                        }
                        deviceId = cacheId;

                    } else {//缓存无效，文件值有效时以文件值为准，否则以imei为值并写入文件；结果写回缓存
                        if (!isValidDeviceId(fileId)) {
                            saveDeviceInfo(imei);
                        }
                        deviceId = isValidDeviceId(fileId) ? fileId : imei;
                        cacheDeviceId(context, deviceId);

                    }
                }

                // Last fallback: a still-invalid result becomes the IMEI, which may itself be null
                // or a placeholder.
                if (!isValidDeviceId(deviceId)) {//最终赋值前校验，无效时取imei
                    deviceId = imei;
                }
            }
            // Turns null and the literal "null" into "", so the method never returns null.
            if (TextUtils.isEmpty(deviceId) || "null".equals(deviceId)) {
                deviceId = "";
            }
        }

        return deviceId;
    }


    //获取当前应用程序的版本号
    public static int getVersionCode(Context ctx) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_CONFIGURATIONS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // packageInfo stays null if getPackageInfo throws.
        return packageInfo.versionCode;
    }

    //获取当前应用程序的版本名
    public static String getVersionName(Context ctx) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_CONFIGURATIONS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return packageInfo.versionName;
    }


    /**
     * 缓存deviceId
     *
     * @param deviceId 设备id
     */
    public static void cacheDeviceId(Context context, String deviceId) {
        try {
            // Each call pairs the id with a fresh value from AppUtils.generateImageId and
            // overwrites the single entry that getDeviceId reads back.
            String uniqueImageId = AppUtils.generateImageId();
            JSONObject json = new JSONObject();
            json.put("deviceId", deviceId);
            json.put("imageId", uniqueImageId);
            String jsonStr = json.toString();

            SharedPreferences spManager = context.getSharedPreferences("hnmzqjtrwtasksdk", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = spManager.edit();
            edit.putString("mzq_deviceid_cache_key", jsonStr);
            // apply makes the value visible to readers of these preferences at once but writes it
            // to disk asynchronously; any exception in building the JSON is swallowed.
            edit.apply();
        } catch (Exception e) {
        }
    }

    /**
     * 计算MD5摘要并转成16进制字符串
     *
     * @param data
     * @return
     * @throws NoSuchAlgorithmException
     */
    public static String toMd5Hex(byte[] data) throws NoSuchAlgorithmException {

        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(data);
        byte[] digest = md.digest();
        if (null != digest) {
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (int i = 0; i < digest.length; i++) {
                // Masking with 0xFF gives 0..255, and single hex digits get a leading zero, so
                // each byte yields exactly two lowercase characters. For example 0x0A becomes "0a"
                // and -1 becomes "ff"; a 16-byte MD5 digest gives 32 characters.
                String byteStr = Integer.toString(digest[i] & 0xFF, 16);
                if (byteStr.length() == 1) {
                    sb.append("0").append(byteStr);
                } else {
                    sb.append(byteStr);
                }
            }
            return sb.toString();
        }

        return null;
    }

    public static void setStatusBarColor(Activity activity, int statusBarColor) {
        // The reference is dereferenced immediately while the caller's parameter still holds the
        // activity, so get() returns it here.
        WeakReference<Activity> reference = new WeakReference<>(activity);
        Window window = reference.get().getWindow();
        // Translucent status must be cleared and system bar background drawing enabled for
        // setStatusBarColor to take effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // Alpha 0 makes applyAlpha return the color unchanged, so the color is applied as given.
        window.setStatusBarColor(applyAlpha(statusBarColor, 0));
    }

    /**
     * 获取状态栏高度
     *
     * @param context
     * @return
     */
    public static int getStatusBarHeight(Context context) {
        // Looks the platform dimension up by name; the returned size is in pixels.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return context.getResources().getDimensionPixelSize(resourceId);
    }

    /**
     * 混合颜色
     *
     * @param color 原始颜色
     * @param alpha 透明度 0 为不透明 255为全透明
     * @return 与背景色混合后的颜色
     */
    public static int applyAlpha(int color, int alpha) {
        //没有透明度直接返回本来的颜色值
        if (alpha == 0) return color;
        // Scales each channel by 1 - alpha/255 with rounding, blending toward black. For 0xFF8040
        // and alpha 128, a is about 0.498, giving red 127, green 64 and blue 32; alpha 255 gives
        // black.
        float a = 1 - alpha / 255f;
        int red = color >> 16 & 0xff;
        int green = color >> 8 & 0xff;
        int blue = color & 0xff;
        int red1 = (int) (red * a + 0.5);
        int green1 = (int) (green * a + 0.5);
        int blue1 = (int) (blue * a + 0.5);
        // The alpha byte is forced to 0xFF, so the input color's own alpha is dropped and the
        // result is opaque.
        return 0xff << 24 | red1 << 16 | green1 << 8 | blue1;
    }


    /**
     * Set on the first successful call and never reset, so later calls return this value whatever
     * pkg they pass.
     */
    public static String signatureMd5;//缓存的签名md5值，只计算一次

    //获取签名的md5值
    public static String getSignatureMd5(Context context, String pkg) {
        if (null != signatureMd5) return signatureMd5;
        try {
            // If pkg is null or empty, or the package is not found, signs stays null. signs[0]
            // then throws inside the outer try, the method returns null and the cache stays unset.
            Signature[] signs = null;
            // 获取包管理器
            if (null != pkg && 0 != pkg.length()) {
                try {
                    PackageInfo packageInfo = context.getPackageManager().getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
                    if (null != packageInfo) {
                        signs = packageInfo.signatures;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }

            //取第一个签名计算md5
            signatureMd5 = toMd5Hex(signs[0].toByteArray());
            return signatureMd5;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    //保存deviceInfo到文件
    public static boolean saveDeviceInfo(String deviceInfo) {
        StringBuffer sf = null;
        FileOutputStream fos = null;
        try {
            // Builds {"deviceId": value} as the plaintext. When deviceInfo is null, the key is
            // left out and the reader finds no id.
            JSONObject obj = new JSONObject();
            obj.put("deviceId", deviceInfo);
            sf = new StringBuffer();
            sf.append(obj.toString());

            //进行base64编码和内容篡改
            String encryptString = sf.toString();
            try {//写之前用base64编码
                if (AppUtils.isNotEmpty(encryptString)) {
                    // Base64.DEFAULT wraps lines and ends the text with a newline; the two inserts
                    // below land near the start, before any of these.
                    String strEncode = Base64.encodeToString(encryptString.getBytes("utf-8"), Base64.DEFAULT);//编码结果末尾多了回车换行符
                    StringBuffer stringBuffer = new StringBuffer(strEncode);//插入两个干扰字符
                    // Inserts at index 2, then at index 6 of the already-lengthened string;
                    // getDeviceId removes them at 2 and then 5.
                    stringBuffer.insert(2, "N");
                    stringBuffer.insert(6, "s");
                    encryptString = stringBuffer.toString();
                }

            } catch (UnsupportedEncodingException e) {
                encryptString = "";
            }

            sf.delete(0, sf.length());
            sf.append(encryptString);

            // Writes only when external storage is mounted; otherwise returns false without
            // touching the file.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                // The mkdirs result is not checked; if the directory cannot be made,
                // FileOutputStream throws and the method returns false.
                String path = Environment.getExternalStorageDirectory() + File.separator + "mzqTask" + Build.PRODUCT;
                File file = new File(path);
                if (!file.exists()) {
                    file.mkdirs();
                }
                fos = new FileOutputStream(path + "/deviceinfoMzq.txt");
                // The content is ASCII Base64 plus two letters, so the default charset of getBytes
                // does not change it.
                fos.write(sf.toString().getBytes());
                fos.close();
                return true;
            }
        } catch (Exception e) {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignored) {
                }
            }
        }
        return false;
    }


    public static String getAppName(Context context) {
        String name = "";
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            // Resolves the label through its resource id. If labelRes is 0, getString throws, the
            // Throwable is caught and "" is returned.
            int labelRes = packageInfo.applicationInfo.labelRes;
            name = context.getResources().getString(labelRes);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return name;
    }



    public static List<UsageRecord> getRecentUsageStats(Context context, long timeIntervalMs) {
        List<UsageRecord> recordList = new ArrayList<UsageRecord>();
        Log.i("kiqouwheq", "12312");
        try {
            long now = System.currentTimeMillis();
            UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);

            long beginTime = now - timeIntervalMs;
            // Queries the window from now minus timeIntervalMs up to now and lets the system pick
            // the bucket size.
            List<UsageStats> queryUsageStats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_BEST, beginTime, now);
            usageStatsManager.queryAndAggregateUsageStats(beginTime, now).entrySet().iterator();

            if (queryUsageStats != null && queryUsageStats.size() > 0) {
                // The TreeMap is only filled, never read for output, so records keep the order the
                // system returned. Each UsageStats yields one record, so a package can appear more
                // than once.
                TreeMap<Long, UsageStats> treeMapQueryUsageStats = new TreeMap<Long, UsageStats>();
                for (UsageStats usageStats : queryUsageStats) {
                    treeMapQueryUsageStats.put(usageStats.getLastTimeUsed(), usageStats);
                    if (treeMapQueryUsageStats.isEmpty() == true) {
                        return recordList;
                    }
                    UsageRecord usageRecord = new UsageRecord();
                    usageRecord.packageName = usageStats.getPackageName();
                    usageRecord.totalTimeInForeground = usageStats.getTotalTimeInForeground();
                    usageRecord.lastTimeUsed = usageStats.getLastTimeUsed();
                    recordList.add(usageRecord);
                }
            }
        } catch (Throwable e) {
            // On any failure the records gathered so far are returned, so the result is never
            // null.
            e.printStackTrace();
        }

        return recordList;
    }


    public static boolean isPackageInstalled(Context context, String pkgName) {
        if (pkgName != null && !"".equals(pkgName)) {
            try {
                // GET_UNINSTALLED_PACKAGES also matches apps uninstalled with their data kept;
                // only NameNotFoundException maps to false.
                context.getPackageManager()
                        .getApplicationInfo(pkgName,
                                PackageManager.GET_UNINSTALLED_PACKAGES);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        } else {
            return false;
        }
    }

    //辨别deviceId是否有效
    public static boolean isValidDeviceId(String deviceId) {
        // Rejects empty, the literal "null" and a fixed set of placeholder strings; any other
        // string, however short, counts as valid.
        if (!TextUtils.isEmpty(deviceId) && !"null".equals(deviceId) &&
                !"000000000000000".equals(deviceId) && !"00000000".equals(deviceId) && !"80F28490".equals(deviceId) &&
                !"111111111111111".equals(deviceId)

        ) {
            return true;
        }
        return false;
    }

    public static void launchApp(Context context, String packageName) {
        try {
            // Any exception is swallowed, including one when the package has no launch intent.
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            context.startActivity(intent);
        } catch (Exception e) {
        }

    }
}
