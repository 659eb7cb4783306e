/*
 * Singleton cache of user and partner account data, each field backed by a key in the private
 * SharedPreferences file named by NAME_DATA. Getters load a stored value into its field when the
 * field is missing, and setters update the field, then write it back with apply. Most getters
 * treat null as missing, but the four task URL getters reload whenever AppUtils.isValidUrl rejects
 * the cached value. setOaId filters out placeholder identifiers before saving and copies the first
 * OAID into the cached OAID.
 */
package com.telsaria.jtrw.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.telsaria.jtrw.utils.JsonUtils;
import com.alnenix.core.AppUtils;

/*
 * 功能描述：
 *
 * 1. 封装用户信息，简化值的获取
 *
 */
public class UserInfo {

    /**
     * Volatile so that the double-checked creation in getInstance hands other threads a fully
     * built object.
     */
    public static volatile UserInfo mUserInfo;
    /**
     * The one preferences file that every getter and both saveUserInfo overloads use.
     */
    private static final String NAME_DATA = "hnmzqjtrwtasksdk";
    private static final String KEY_USER_ID = "userid";
    // 用户id
    public String userId;
    // 合作方生成的三方用户唯一标识
    public String thirdUserId;
    // 联盟id
    public String appId;
    // 联盟key
    public String appSecret;
    // oaId
    public String oaId;
    // oaId-缓存
    public String cacheOaId;
    // 谷歌广告标识
    public String gaId;
    // 用户微信头像
    public String headPortrait;
    // 用户昵称
    public String nickName;
    // 微信绑定的appId
    public String wxAppId;
    // 完成任务地址
    public String doTaskUrl;
    // 我的任务地址
    public String myMissionUrl;
    // 我的提现地址
    public String myOrderUrl;
    // 公共任务地址
    public String publicTaskUrl;
    // 是否允许开启前台Service常驻通知
    public boolean enabledForegroundService = true;
    /**
     * Starts true, which getAgreePrivacyStrategy keeps only while nothing is stored.
     */
    public boolean agreePrivacyStrategy = true;

    public String getCacheOaid(Context context) {
        // The stored default is null, so while nothing is saved each call reads storage again.
        if (null == cacheOaId) {
            cacheOaId = context.getSharedPreferences(NAME_DATA, Context.MODE_PRIVATE).getString("cacheOaId", null);
        }
        return cacheOaId;
    }

    public String getDoTaskUrl(Context context) {
        // Reloads whenever the cached value fails the URL check, giving "" when nothing is stored;
        // if the stored value is also invalid, every call reads storage again.
        if (!AppUtils.isValidUrl(doTaskUrl)) {
            doTaskUrl = context.getSharedPreferences(NAME_DATA, Context.MODE_PRIVATE).getString("doTaskUrl", "");
        }

        return doTaskUrl;
    }

    public String getMyMissionUrl(Context context) {
        // Same rule as getDoTaskUrl, under key myMissionUrl.
        if (!AppUtils.isValidUrl(myMissionUrl)) {
            myMissionUrl = context.getSharedPreferences(NAME_DATA, Context.MODE_PRIVATE).getString("myMissionUrl", "");
        }

        return myMissionUrl;
    }

    public String getMyOrderUrl(Context context) {
        // Same rule as getDoTaskUrl, under key myOrderUrl.
        if (!AppUtils.isValidUrl(myOrderUrl)) {
            myOrderUrl = context.getSharedPreferences(NAME_DATA, Context.MODE_PRIVATE).getString("myOrderUrl", "");
        }

        return myOrderUrl;
    }

    public String getPublicTaskUrl(Context context) {
        // Same rule as getDoTaskUrl, under key publicTaskUrl.
        if (!AppUtils.isValidUrl(publicTaskUrl)) {
            publicTaskUrl = context.getSharedPreferences(NAME_DATA, Context.MODE_PRIVATE).getString("publicTaskUrl", "");
        }

        return publicTaskUrl;
    }

    public boolean getEnabledForegroundService() {
        return enabledForegroundService;
    }

    public String getUserId(Context context) {
        // A missing key yields "", which is non-null, so later calls use the field without reading
        // storage.
        if (userId == null) {
            userId = context.getSharedPreferences(NAME_DATA, Context.MODE_PRIVATE).getString(KEY_USER_ID, "");
        }

        return userId;
    }

    public String getAppId(Context context) {
        if (appId == null) {
            // Stored under key "appid", matching setAppId.
            appId = context.getSharedPreferences(NAME_DATA, Context.MODE_PRIVATE).getString("appid", "");
        }
        return appId;
    }

    public String getAppSecret(Context context) {
        if (appSecret == null) {
            // Stored under key "appkey", not the field's name; setAppSecret writes the same key.
            appSecret = context.getSharedPreferences(NAME_DATA, Context.MODE_PRIVATE).getString("appkey", "");
        }
        return appSecret;
    }

    public String getOaId(Context context) {

        if (null == oaId) {
            // Like cacheOaId, the default is null, so an absent OAID makes each call read storage
            // again.
            oaId = context.getSharedPreferences(NAME_DATA, Context.MODE_PRIVATE).getString("oaid", null);
        }
        return oaId;
    }

    /**
     * 获取微信用户头像相关地址
     */
    public String getHeadPortrait(Context context) {
        // Loaded once; the "" default stops further reads even when nothing is stored.
        if (null == this.headPortrait){
            this.headPortrait = context.getSharedPreferences(NAME_DATA, Context.MODE_PRIVATE).getString("headPortrait", "");
        }
        return headPortrait;
    }

    /**
     * 获取微信用户昵称
     */
    public String getNickName(Context context) {
        if (null == this.nickName){
            this.nickName = context.getSharedPreferences(NAME_DATA, Context.MODE_PRIVATE).getString("nickName", "");
        }
        return nickName;
    }

    /**
     * 获取微信AppId
     */
    public String getWxAppId(Context context) {
        if (null == this.wxAppId){
            this.wxAppId = context.getSharedPreferences(NAME_DATA, Context.MODE_PRIVATE).getString("wxAppId", "");
        }
        return wxAppId;
    }

    /**
     * 获取合作方的唯一标识
     */
    public String getThirdUserId(Context context) {
        if (null == this.thirdUserId){
            this.thirdUserId = context.getSharedPreferences(NAME_DATA, Context.MODE_PRIVATE).getString("thirdUserId", "");
        }
        return thirdUserId;
    }

    /**
     *  获取谷歌广告标识
     * @return gaId
     */
    public String getGaId(Context context) {
        if (null == this.gaId){
            // Stored under key "gaid", matching setGaId.
            this.gaId = context.getSharedPreferences(NAME_DATA, Context.MODE_PRIVATE).getString("gaid", "");
        }
        return gaId;
    }

    /**
     * 获取是否隐私授权
     */
    public boolean getAgreePrivacyStrategy(Context context) {
        // The stored value decides; a never-saved key keeps the field's value.
        agreePrivacyStrategy = context.getSharedPreferences(NAME_DATA, Context.MODE_PRIVATE).getBoolean("agreePrivacyStrategy", agreePrivacyStrategy);
        return agreePrivacyStrategy;
    }

    /**
     * 允许开启前台Service常驻通知
     */
    public void setEnabledForegroundService(boolean enabledForegroundService) {
        // Memory only: unlike the other setters, this value is never written to storage.
        this.enabledForegroundService = enabledForegroundService;
    }

    /**
     * 单例获取用户信息
     *
     * @return UserInfo 用户信息
     */
    public static UserInfo getInstance() {
        // Double-checked locking; the lock is taken only while the instance is still null.
        if (mUserInfo == null) {
            synchronized (UserInfo.class) {
                if (mUserInfo == null) {
                    mUserInfo = new UserInfo();
                }
            }
        }
        return mUserInfo;
    }

    public static String toJson() {
        // Fields not yet loaded by a getter are passed with their in-memory values.
        return JsonUtils.objToJson(UserInfo.getInstance());
    }

    public void setCacheOaId(Context context, String cacheOaId) {
        // Memory changes first; with a null context saveUserInfo returns early, so the new value
        // is held in memory but never stored.
        this.cacheOaId = cacheOaId;

        saveUserInfo(context, "cacheOaId", cacheOaId);
    }

    public void setDoTaskUrl(Context context, String doTaskUrl) {
        this.doTaskUrl = doTaskUrl;

        saveUserInfo(context, "doTaskUrl", doTaskUrl);
    }

    public void setMyMissionUrl(Context context, String myMissionUrl) {
        this.myMissionUrl = myMissionUrl;

        saveUserInfo(context, "myMissionUrl", myMissionUrl);
    }

    public void setMyOrderUrl(Context context, String myOrderUrl) {
        this.myOrderUrl = myOrderUrl;

        saveUserInfo(context, "myOrderUrl", myOrderUrl);
    }

    public void setPublicTaskUrl(Context context, String publicTaskUrl) {
        this.publicTaskUrl = publicTaskUrl;

        saveUserInfo(context, "publicTaskUrl", publicTaskUrl);
    }

    public void setUserId(Context context, String userId) {
        this.userId = userId;

        // Written under KEY_USER_ID, the key getUserId reads.
        saveUserInfo(context, KEY_USER_ID, userId);
    }

    public void setAppId(Context context, String appId) {
        this.appId = appId;

        saveUserInfo(context, "appid", appId);
    }

    public void setAppSecret(Context context, String appSecret) {
        this.appSecret = appSecret;

        // Written under "appkey", the key getAppSecret reads.
        saveUserInfo(context, "appkey", appSecret);
    }

    public void setOaId(Context context, String oaId) {
        // Null or empty input skips the filter and is stored as given.
        if (!TextUtils.isEmpty(oaId)) {
            // 无效的标识值
            String[] disable = new String[]{"865407010000009",
                    "865407010000009",
                    "02:00:00:00:00:00",
                    "00:00:00:00:00:00",
                    "null", "", "000000000000000", "00000000",
                    "80F28490", "111111111111111",
                    "00000000-0000-0000-0000-000000000000",
                    "00000000000000000000000000000000",};

            boolean success = true;
            // An exact match with any listed placeholder rejects the id.
            for (String str : disable) {
                if (str.equals(oaId)) {
                    success = false;
                    break;
                }
            }
            if (success) {
                // Any id containing eight zeros in a row is also rejected, e.g. "ab00000000cd", as
                // are "NO" and "no".
                if (oaId.indexOf("00000000") != -1) {
                    success = false;
                }
                if ("NO".equals(oaId) || "no".equals(oaId)) {
                    success = false;
                }
            }

            if (!success) {
                // Rejected ids are stored as empty strings, not null.
                oaId = "";
            }
        }

        this.oaId = oaId;

        saveUserInfo(context, "oaid", oaId);

        // The cached OAID is set only while it reads as null, so the first stored OAID, even an
        // empty one, stays after later calls.
        if (getCacheOaid(context) == null) {
            setCacheOaId(context, oaId);
        }
    }

    /**
     * 保存到 SharedPreferences
     *
     * @param key     键
     * @param value   值
     */
    public void saveUserInfo(final Context context, final String key, final String value) {
        // A null context skips the write silently, leaving only the in-memory field changed.
        if (context == null) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences(NAME_DATA, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        // apply updates the in-memory preferences at once and writes to disk in the background
        // without reporting failure.
        editor.apply();
    }
    /**
     * Boolean variant, used for the privacy-agreement flag.
     */
    public void saveUserInfo(final Context context, final String key, final boolean value) {
        if (context == null) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences(NAME_DATA, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * 是否允许隐私授权
     */
    public void setAgreePrivacyStrategy(Context context, boolean agreePrivacyStrategy) {
        this.agreePrivacyStrategy = agreePrivacyStrategy ;

        // Saved under the same key that getAgreePrivacyStrategy reads, so the next read returns
        // this value.
        saveUserInfo(context, "agreePrivacyStrategy", agreePrivacyStrategy);
    }
    /**
     * 设置谷歌广告标识
     * @param gaId 谷歌广告标识
     */
    public void setGaId(Context context, String gaId) {
        this.gaId = gaId;

        // Written under "gaid", the key getGaId reads.
        saveUserInfo(context, "gaid", gaId);
    }

    /**
     * 设置用户头像
     * @param headPortrait 头像相关地址
     */
    public void setHeadPortrait(Context context, String headPortrait) {
        this.headPortrait = headPortrait;

        // Written under "headPortrait", the key getHeadPortrait reads.
        saveUserInfo(context, "headPortrait", headPortrait);
    }

    /**
     * 设置用户昵称
     * @param nickName 用户昵称
     */
    public void setNickName(Context context, String nickName) {
        this.nickName = nickName;

        // Written under "nickName", the key getNickName reads.
        saveUserInfo(context, "nickName", nickName);
    }

    /**
     * 设置微信APPID,区分用户绑定微信账号
     * @param wxAppId 微信AppId
     */
    public void setWxAppId(Context context, String wxAppId) {
        this.wxAppId = wxAppId;

        // Written under "wxAppId", the key getWxAppId reads.
        saveUserInfo(context, "wxAppId", wxAppId);
    }

    /**
     * 设置合作方的用户标识
     * @param thirdUserId 合作方的用户标识
     */
    public void setThirdUserId(Context context, String thirdUserId) {
        this.thirdUserId = thirdUserId;

        // Written under "thirdUserId", the key getThirdUserId reads.
        saveUserInfo(context, "thirdUserId", thirdUserId);
    }
}
