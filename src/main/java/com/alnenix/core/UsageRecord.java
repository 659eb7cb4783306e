/*
 * Plain value holder for one package's usage figures, returned to the page as part of a JSON
 * array.
 */
package com.alnenix.core;

/**
 * One app's usage in the queried interval, as DeviceUtils.getRecentUsageStats reports it.
 */
public class UsageRecord {
    public String packageName;
    // 前台总时长 (ms)
    public long totalTimeInForeground;
    // 最后使用时间 (ms since epoch)
    public long lastTimeUsed;
}
