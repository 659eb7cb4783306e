/*
 * Default privacy policy that allows phone-state reads; a host subclass overrides either method to
 * refuse access and supply its own value.
 */
package com.telsaria.jtrw.impl;

/**
 * 隐私配置：宿主 app 可继承它，决定 SDK 能否读取手机标识（IMEI），不能时由宿主提供该值。
 */
public class MzqPrivacyConfig {

    /**
     * 是否允许 SDK 读取手机状态（IMEI）
     */
    public boolean isCanUsePhoneState() {
        return true;
    }

    /**
     * 不允许读取时，由宿主提供的 IMEI
     */
    public String getDevImei() {
        return "";
    }
}
