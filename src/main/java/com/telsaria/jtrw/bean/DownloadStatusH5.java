/*
 * Mutable status snapshot for the page's download callback; DownloadProgressCallBack writes its
 * fields and reads them back to build each JSON report.
 */
package com.telsaria.jtrw.bean;

/**
 * The download status last sent to the page: status "0" paused, "1" downloading, "2" done,
 * "3" failed.
 */
public class DownloadStatusH5 {
    private String status;
    private long currentProgress;
    private long totalProgress;
    /**
     * Set by DownloadProgressCallBack.onError; each downloadApp call starts a fresh object, which
     * resets it.
     */
    private String errorMsg;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public long getCurrentProgress() {
        return currentProgress;
    }

    public void setCurrentProgress(long currentProgress) {
        this.currentProgress = currentProgress;
    }

    public long getTotalProgress() {
        return totalProgress;
    }

    public void setTotalProgress(long totalProgress) {
        this.totalProgress = totalProgress;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
