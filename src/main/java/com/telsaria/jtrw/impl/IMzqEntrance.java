/*
 * Fluent configuration and entry API of the SDK. The setters return the entrance, so calls chain.
 * The load methods deliver their results through the IApiDataCallBack registered here, and the
 * open methods show the task pages.
 */
package com.telsaria.jtrw.impl;

import com.telsaria.jtrw.mzqjtrw.impl.IApiDataCallBack;

/**
 * SDK 入口：宿主 app 通过它配置、加载数据和打开任务页面（MzqTaskManager 实现）。
 */
public interface IMzqEntrance {

    IMzqEntrance agreePrivacyStrategy(boolean isAgree);

    /**
     * The config set here is what TelephonyUtils consults before reading the IMEI.
     */
    IMzqEntrance setPrivacyConfig(MzqPrivacyConfig privacyConfig);

    /**
     * Chooses the X5 core instead of the system WebView; it must be set before a page opens.
     */
    IMzqEntrance enabledX5Core(boolean enabled);

    String getMzqId();

    IMzqEntrance setApiDataCallBackListener(IApiDataCallBack iApiDataCallBack);

    void release();

    IMzqEntrance setAppId(String appId);

    IMzqEntrance setAppSecret(String appSecret);

    IMzqEntrance setGaid(String gaid);

    IMzqEntrance setHeadPortrait(String headPortrait);

    IMzqEntrance setNickName(String nickName);

    IMzqEntrance setOaId(String oaId);

    IMzqEntrance setPageSize(int size);

    IMzqEntrance setRunInUiThread(boolean runInUiThread);

    IMzqEntrance setTaskCollectionId(int collectionId);

    IMzqEntrance setTaskOldFlag(int oldFlag);

    IMzqEntrance setTaskOrderType(String orderType);

    IMzqEntrance setTaskPlatformId(int platformId);

    IMzqEntrance setTaskSortStyle(int sortStyle);

    IMzqEntrance setTaskSubmitStatus(int submitStatus);

    IMzqEntrance setUserId(String thirdUserId);

    IMzqEntrance setWxAppId(String wxAppId);

    IMzqEntrance setForegroundService(boolean enabledForegroundService);

    IMzqEntrance setPage(int page);

    void loadApplyingTask();

    void loadMyTaskRecode();

    void loadTaskList();

    void loadCollectionList();

    void openTask();

    void openMyTask();

    void openTaskDetails(String taskUrl);

    void releaseTask();

    void openMyReleaseTask();
}
