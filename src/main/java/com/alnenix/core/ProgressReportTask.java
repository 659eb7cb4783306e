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
            TaskCallback callback = ((TaskRunner.DownloadListener2)handle).taskRunner.listener;
            if (callback != null) {
                MzqJavascriptInterface.DownloadProgressCallBack callBack = (MzqJavascriptInterface.DownloadProgressCallBack)callback;
                if(callBack.javascriptInterface.mDownloadStatusH5!=null){
                    callBack.javascriptInterface.mDownloadStatusH5.setStatus("0");
                    try {
                        JSONObject downloadInfo = new JSONObject();
                        downloadInfo.put("currentProgress",callBack.javascriptInterface.mDownloadStatusH5.getCurrentProgress());
                        downloadInfo.put("totalProgress",callBack.javascriptInterface.mDownloadStatusH5.getTotalProgress());
                        downloadInfo.put("status","0");
                        downloadInfo.put("errorMsg",callBack.javascriptInterface.mDownloadStatusH5.getErrorMsg());
                        callBack.javascriptInterface.callBack2H5(callBack.javascriptInterface.downloadFuncName,
                                downloadInfo.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        }
    }
}
