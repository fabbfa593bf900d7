package com.library.controlcenter.service;

import static com.library.controlcenter.service.PanelHarness.idle;
import static com.library.controlcenter.service.PanelHarness.window;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * Drives the control center the way a user does: starts ControlService, finds its windows and
 * drags the thumb to open the panel. Used by the control center tests, with PanelHarness's
 * idle, window and snapshot.
 */
final class PanelDriver {

    final ServiceController<ControlService> controller;

    PanelDriver() {
        controller = Robolectric.buildService(ControlService.class).create().startCommand(0, 1);
        idle(500);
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

    private static void touch(View view, long time, int action, float y) {
        MotionEvent event = MotionEvent.obtain(time, time, action, 60, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
