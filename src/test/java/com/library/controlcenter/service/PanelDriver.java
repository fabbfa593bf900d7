package com.library.controlcenter.service;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * Drives the control center the way a user does: starts ControlService, finds its windows and
 * drags the thumb to open the panel. Used by the control center tests.
 */
final class PanelDriver {

    final ServiceController<ControlService> controller;

    PanelDriver() {
        controller = Robolectric.buildService(ControlService.class).create().startCommand(0, 1);
        idle(500);
    }

    static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T window(Class<T> type) {
        for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (type.isInstance(view)) return (T) view;
        }
        return null;
    }

    /**
     * Drags the thumb from the bottom edge to the top of the screen and lets the panel settle.
     */
    ControlCenterView open() {
        OverlayControlView thumb = window(OverlayControlView.class);
        int height = thumb.getDisplayHeight();
        long t = SystemClock.uptimeMillis();
        touch(thumb, t, MotionEvent.ACTION_DOWN, height - 10);
        touch(thumb, t + 50, MotionEvent.ACTION_MOVE, height / 2);
        touch(thumb, t + 100, MotionEvent.ACTION_MOVE, 0);
        touch(thumb, t + 150, MotionEvent.ACTION_UP, 0);
        idle(2000);
        return window(ControlCenterView.class);
    }

    /**
     * With -Dpng=path/prefix, writes each window to path/prefix-name-N.png (to look at the panel).
     */
    static void snapshot(String name) throws java.io.IOException {
        String prefix = System.getProperty("png");
        if (prefix == null) return;
        java.util.List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        for (int i = 0; i < windows.size(); i++) {
            View root = windows.get(i);
            if (root.getWidth() <= 0 || root.getHeight() <= 0) continue;
            android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(root.getWidth(),
                    root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
            root.draw(new android.graphics.Canvas(bitmap));
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(prefix + "-" + name + "-" + i + ".png")) {
                bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    private static void touch(View view, long time, int action, float y) {
        MotionEvent event = MotionEvent.obtain(time, time, action, 60, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
