/*
 * Floating overlay started from a Service that shows a title with an optional time row. The user
 * can drag it vertically and tap it to bring the app's task back to the front. The constructor
 * inflates the view and prepares overlay layout parameters but does not add the view to the window
 * manager; touch handling then updates those same parameters in place. A tap counts only when the
 * up position equals the down position and clickEnabled is set.
 */
package com.alnenix.core;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telsaria.jtrw.mzqjtrw.R;

import java.util.List;

/**
 * 悬浮按钮: 可拖动. 回到前台
 */
public class TaskFloatView implements View.OnTouchListener {
    public Context context;
    public WindowManager windowManager;
    public WindowManager.LayoutParams layoutParams;

    //UI
    public View floatView;
    public RelativeLayout timeLayout;
    public TextView titleView;
    public TextView timeView;
    public ImageView arrowBackView;

    //状态栏高度
    public int statusBarHeight = 0;
    // 手机按下时的屏幕坐标
    public float downRawX;
    /**
     * Both the down and current Y values have the status bar height subtracted, so they share one
     * origin below the status bar.
     */
    public float downRawY;
    // 手机当时所处的屏幕坐标
    public float rawX;
    public float rawY;
    // 开始触摸时的 悬浮控件的y坐标
    public float touchOffsetY;

    // 是否启动任务
    public boolean hasLaunchedTask;

    // 是否可点击进入APP前台
    public boolean clickEnabled;

    public TaskFloatView(Service service) {
        context = service;
        initView();
    }

    /**
     * 设置标题 和 时间
     */
    public void setTitleAndTime(String title, String time) {
        titleView.setText(title);
        // With no time text, the whole time row and the back arrow are hidden, so only the title
        // shows; a later call with a time shows them again.
        if (AppUtils.isNotEmpty(time)) {
            timeView.setText(time);
            timeLayout.setVisibility(View.VISIBLE);
            timeView.setVisibility(View.VISIBLE);
            arrowBackView.setVisibility(View.VISIBLE);
        } else {
            timeLayout.setVisibility(View.GONE);
            timeView.setVisibility(View.GONE);
            hideArrow();
        }
    }

    /**
     * 隐藏 > 箭头
     */
    public void hideArrow() {
        arrowBackView.setVisibility(View.GONE);
    }

    /**
     * 初始化View
     */
    public final void initView() {
        hasLaunchedTask = false;
        // 设置布局
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // Without an inflater the method returns early, leaving the views, window manager and
        // layout parameters null.
        if (layoutInflater == null) return;
        statusBarHeight = DeviceUtils.getStatusBarHeight(context);
        floatView = layoutInflater.inflate(R.layout.mzq_task_layout_task_float, null);
        floatView.setOnTouchListener(this);
        timeLayout = floatView.findViewById(R.id.rl_time);
        titleView = floatView.findViewById(R.id.tv_title);
        timeView = floatView.findViewById(R.id.tv_time);
        arrowBackView = floatView.findViewById(R.id.iv_arrow_back);
        LinearLayout linearLayout = floatView.findViewById(R.id.rl_float);

        //Setting layout of task bar
        layoutParams = new WindowManager.LayoutParams();
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // From Android O on, app overlays must use TYPE_APPLICATION_OVERLAY; older releases take
        // TYPE_SYSTEM_ALERT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // Top-left gravity makes layoutParams.x and y offsets from the screen's top-left corner,
        // which the drag code relies on.
        layoutParams.gravity = Gravity.START | Gravity.TOP;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
    }

    // OnTouchListener 必须写的方法
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            // 触摸屏幕时刻
            case MotionEvent.ACTION_DOWN:
                // 获取相对View的坐标，即以此View左上角为原点
                touchOffsetY = event.getY();
                downRawX = event.getRawX();
                downRawY = event.getRawY() - statusBarHeight;
                rawX = event.getRawX();
                rawY = event.getRawY() - statusBarHeight;
                break;
            // 触摸并移动时刻
            case MotionEvent.ACTION_MOVE:
                // 获取相对手机屏幕的坐标，即以屏幕左上角为原点
                rawX = event.getRawX();
                rawY = event.getRawY() - statusBarHeight;
                int y = (int) (rawY - touchOffsetY);
                // The window may not go within 100 dp of the top. At density 3.0 the limit is
                // (int) 300.5 = 300 px, so y must exceed 300 to move; otherwise the old y stays. x
                // is never changed, so dragging is vertical only.
                int threshold = (int) (context.getResources().getDisplayMetrics().density * 100 + 0.5f);
                if (y > threshold) layoutParams.y = y;
                windowManager.updateViewLayout(floatView, layoutParams);
                break;
            // 触摸后松手时刻
            case MotionEvent.ACTION_UP:
                // Any movement between down and up cancels the tap, because the float positions
                // are compared exactly.
                if (downRawX != rawX || downRawY != rawY) break;
                if (!clickEnabled) break;
                //返回应用到前台
                Context context = this.context;
                ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                assert activityManager != null;
                // Scans up to 100 running tasks for one whose top activity belongs to this
                // package.
                List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(100);
                for (ActivityManager.RunningTaskInfo task : runningTaskInfos) {
                    assert task.topActivity != null;
                    if (task.topActivity.getPackageName().equals(context.getPackageName())) {
                        // The first matching task is moved to the front at once, then a
                        // ForegroundTaskRunnable gets this view, the manager and the task on a new
                        // thread.
                        activityManager.moveTaskToFront(task.id, 0);
                        Thread thread = new Thread(new ForegroundTaskRunnable(this, context, activityManager, task));
                        thread.start();
                        break;
                    }
                }
                // Set after every accepted tap, even when no task matched.
                hasLaunchedTask = true;

                break;
        }
        // Consuming every event, including ACTION_DOWN, is what keeps the later ACTION_MOVE and
        // ACTION_UP events coming to this listener.
        return true;
    }

    /**
     * 查看应用是否在前台
     */
    public boolean isAppInForeground(Context context) {
        // Returns true only when a running process with this app's process name has foreground
        // importance.
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        assert am != null;
        List<ActivityManager.RunningAppProcessInfo> processInfoList = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo info : processInfoList) {
            if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && info.processName.equals(context.getApplicationInfo().processName)) {
                return true;
            }
        }
        return false;
    }
}
