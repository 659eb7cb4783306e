/*
 * Pushes a download progress snapshot to the web page. Starting from the holder's state callback,
 * it reaches the owning TaskRunner's listener and treats it as the JavaScript interface's
 * DownloadProgressCallBack. It then sends the stored currentProgress, totalProgress and errorMsg,
 * with status 0, to the page function named by downloadFuncName.
 */
package com.alnenix.core;

import com.telsaria.jtrw.mzqjtrw.manager.MzqJavascriptInterface;

import org.json.JSONObject;

public class ProgressReportTask implements Runnable {
    public final TaskHolder holder;
    public ProgressReportTask(final TaskHolder holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        DownloadHandle handle = holder.stateCallback;
        if (handle != null) {
            // The casts require stateCallback to be a TaskRunner.DownloadListener2 and its
            // runner's listener to be a DownloadProgressCallBack; any other type throws
            // ClassCastException.
            TaskCallback callback = ((TaskRunner.DownloadListener2)handle).taskRunner.listener;
            if (callback != null) {
                MzqJavascriptInterface.DownloadProgressCallBack progressCallBack = (MzqJavascriptInterface.DownloadProgressCallBack)callback;
                if(progressCallBack.javascriptInterface.mDownloadStatusH5!=null){
                    // The stored status is set to 0 before the snapshot is built, so the status
                    // object and the JSON that is sent agree.
                    progressCallBack.javascriptInterface.mDownloadStatusH5.setStatus("0");
                    try {
                        JSONObject downloadInfo = new JSONObject();
                        downloadInfo.put("currentProgress",progressCallBack.javascriptInterface.mDownloadStatusH5.getCurrentProgress());
                        downloadInfo.put("totalProgress",progressCallBack.javascriptInterface.mDownloadStatusH5.getTotalProgress());
                        downloadInfo.put("status","0");
                        downloadInfo.put("errorMsg",progressCallBack.javascriptInterface.mDownloadStatusH5.getErrorMsg());
                        progressCallBack.javascriptInterface.callBack2H5(progressCallBack.javascriptInterface.downloadFuncName,
                                downloadInfo.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        }
    }
}
