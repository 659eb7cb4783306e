/*
 * Plain holder of a device id and an image id, with a getter for the id.
 */
package com.telsaria.jtrw.bean;

/**
 * 缓存及文件中保存的设备信息。
 */
public class DeviceDexInfo {
    public String deviceId;
    public String imageId;

    public String getDeviceId() {
        return deviceId;
    }
}
