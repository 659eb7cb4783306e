/*
 * Runnable for a pool thread that writes a bitmap through AppUtils.saveBitmap and reports the
 * outcome to an optional listener. A null or empty path counts as failure, and a null listener
 * simply skips the callbacks.
 */
package com.alnenix.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.telsaria.jtrw.impl.OnSaveImageListener;

/**
 * 耗时任务-保存图片
 */
public class SaveImageTask implements Runnable {
    public final Context context;
    public final Bitmap bitmap;
    public final OnSaveImageListener listener;

    public SaveImageTask(Context context, Bitmap bitmap, OnSaveImageListener listener) {
        this.context = context;
        this.bitmap = bitmap;
        this.listener = listener;
    }

    // 线程池对新任务的执行
    @Override
    public void run() {
        // 保存文件, 回调结果
        try {
            String path = AppUtils.saveBitmap(context, bitmap);
            // 执行下载回调
            if (!TextUtils.isEmpty(path)) {
                // 成功回调
                if (listener != null) listener.onSaveSuccess(path);
            } else {
                if (listener != null) listener.onSaveFailure("path=null");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Concatenating with an empty string passes the text "null" instead of a null
            // reference when the exception has no message.
            if (listener != null) listener.onSaveFailure("" + e.getMessage());
        }
    }
}
