/*
 * Context wrapper for a Toast whose getApplicationContext returns a WindowContextWrapper around
 * the real application context. That wrapper answers WINDOW_SERVICE with a new
 * WindowManagerWrapper on each call and takes every other service from the real context. The
 * window manager wrapper forwards each overridden call unchanged except addView, which swallows
 * failures.
 */
package com.alnenix.core;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

public final class ToastContextWrapper extends ContextWrapper {
    public static final int defaultFlags = 0;

    public Toast toast;

    public ToastContextWrapper(Context base, Toast toast) {
        super(base);
        this.toast = toast;
    }

    @Override
    public Context getApplicationContext() {
        // Wraps a new instance on each call, so two calls never return the same object.
        return new WindowContextWrapper(getBaseContext().getApplicationContext());
    }

    public final class WindowContextWrapper extends ContextWrapper {
        public WindowContextWrapper(Context context) {
            super(context);
        }

        @Override
        public Object getSystemService(String name) {
            if (Context.WINDOW_SERVICE.equals(name)) {
                return new WindowManagerWrapper((WindowManager) getBaseContext().getSystemService(name));
            }
            return super.getSystemService(name);
        }
    }

    public final class WindowManagerWrapper implements WindowManager {
        public final WindowManager windowManager;

        public WindowManagerWrapper(WindowManager windowManager) {
            this.windowManager = windowManager;
        }

        @Override
        public Display getDefaultDisplay() {
            return windowManager.getDefaultDisplay();
        }

        @Override
        public void removeViewImmediate(View view) {
            windowManager.removeViewImmediate(view);
        }

        @Override
        public void addView(View view, ViewGroup.LayoutParams params) {
            try {
                // Any Throwable from adding the view is dropped, including BadTokenException when
                // the window token is no longer valid. The toast then simply does not appear, and
                // the caller does not crash.
                windowManager.addView(view, params);
            } catch (BadTokenException e) {
                // 窗口令牌失效时忽略
            } catch (Throwable ignored) {
            }
        }

        @Override
        public void updateViewLayout(View view, ViewGroup.LayoutParams params) {
            windowManager.updateViewLayout(view, params);
        }

        @Override
        public void removeView(View view) {
            windowManager.removeView(view);
        }

        @Override
        public void requestAppKeyboardShortcuts(KeyboardShortcutsReceiver receiver, int deviceId) {
            windowManager.requestAppKeyboardShortcuts(receiver, deviceId);
        }

        @Override
        public android.graphics.Region getCurrentImeTouchRegion() {
            return windowManager.getCurrentImeTouchRegion();
        }
    }
}
