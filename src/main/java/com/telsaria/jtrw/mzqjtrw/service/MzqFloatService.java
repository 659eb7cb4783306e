/*
 * Keeps a floating timer view over other apps for as long as the service lives. onCreate adds the
 * TaskFloatView's view to its window manager, each start command writes the title and time extras
 * into it, and onDestroy removes the view again. When UserInfo reports the foreground service as
 * enabled, a start command also posts a low-importance notification and moves the service to the
 * foreground. The view is added in onCreate, which always runs before onStartCommand, so every
 * start command finds it in place.
 */
package com.telsaria.jtrw.mzqjtrw.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.alnenix.core.TaskFloatView;
import com.telsaria.jtrw.user.UserInfo;

/**
 * Task timer: shows the TaskFloatView over other apps while it runs. Started and bound by the
 * page's startTaskTimer (extras title, time); the view goes away when the service is destroyed.
 */
public class MzqFloatService extends Service {
    public static final String CHANNEL_ID = "mzq_task_timer";
    public static final int NOTIFICATION_ID = 1001;

    public TaskFloatView taskFloatView;

    @Override
    public void onCreate() {
        super.onCreate();
        taskFloatView = new TaskFloatView(this);
        taskFloatView.windowManager.addView(taskFloatView.floatView, taskFloatView.layoutParams);
        taskFloatView.clickEnabled = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Either extra may be absent; the tests start the service with a null time and expect the
        // time row to be hidden.
        String title = intent.getStringExtra("title");
        String time = intent.getStringExtra("time");
        taskFloatView.setTitleAndTime(title, time);
        // 前台Service常驻通知
        if (UserInfo.getInstance().getEnabledForegroundService()) {
            Notification.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // From Android O on, a notification needs its channel to exist first; creating it
                // again on every start keeps any existing channel with this id.
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "任务计时",
                        NotificationManager.IMPORTANCE_LOW));
                builder = new Notification.Builder(this, CHANNEL_ID);
            } else {
                builder = new Notification.Builder(this);
            }
            builder.setSmallIcon(android.R.drawable.ic_menu_recent_history)
                    .setContentTitle(title)
                    .setContentText(time);
            // A fixed id means a later start replaces the notification with the new title and time
            // instead of adding a second one.
            startForeground(NOTIFICATION_ID, builder.build());
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service, so
        // onStartCommand is not called again with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The Binder has no methods of its own; binding only ties the service's lifetime to the
        // caller's connection.
        return new Binder();
    }

    @Override
    public void onDestroy() {
        taskFloatView.windowManager.removeView(taskFloatView.floatView);
        super.onDestroy();
    }
}
