/*
 * Plain mutable holder for one download's saved progress: its location, its remote identity and
 * its byte counts so far and in total.
 */
package com.alnenix.core;

/**
 * The saved progress of a resumable download. savePath and fileName name its temp file;
 * groupId is the page's requestCode.
 */
public class ProgressRecord {
    /**
     * Matches TaskHolder.id, the hash of url, dir and file name.
     */
    public int id;
    public int groupId;
    public String url;
    public String etag;
    public String savePath;
    public String fileName;
    public long totalBytes;
    public long downloadedBytes;
}
