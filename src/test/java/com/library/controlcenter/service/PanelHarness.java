package com.library.controlcenter.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.library.controlcenter.notifications.MusicNotificationService;
import com.library.controlcenter.util.PreferenceStore;
import com.library.controlcenter.weather.WeatherService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * What the system does around the notification panel in these tests: runs the notification
 * listener and the weather service and binds them, starts ControlService with the overlay
 * permission, and drags the panel's handle as a finger would.
 */
final class PanelHarness {

    private PanelHarness() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        idle(1000);
    }

    static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** Creates the service and hands its binder to binds of the given intent, as the system would. */
    static <S extends Service> S bindable(Class<S> type, Intent intent) {
        // as on a device, unbinding does not report a disconnection (that is for a crashed service)
        shadowOf(app()).setUnbindServiceCallsOnServiceDisconnected(false);
        S service = Robolectric.buildService(type, intent).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service.onBind(intent));
        return service;
    }

    /** The notification listener as the system runs it once notification access is granted. */
    static MusicNotificationService notificationListener() {
        MusicNotificationService listener = bindable(MusicNotificationService.class,
                new Intent(app(), MusicNotificationService.class).setAction("NotificationService.DIRECT_BIND"));
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new android.content.ComponentName(app(), MusicNotificationService.class);
        ActivityManager activityManager = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(activityManager).setServices(Collections.singletonList(running));
        return listener;
    }

    static WeatherService weatherService() {
        return bindable(WeatherService.class, new Intent(app(), WeatherService.class));
    }

    private static ServiceController<ControlService> controlService;

    /** Starts ControlService with only the notification panel enabled. */
    static void startControlService() {
        ShadowSettings.setCanDrawOverlays(true);
        PreferenceStore.setNotificationPanel(app(), true);
        PreferenceStore.setControlPanel(app(), false);
        controlService = Robolectric.buildService(ControlService.class).create().startCommand(0, 1);
        idle();
    }

    /**
     * Destroys the started ControlService, which releases its panel; the panel's receivers sit in
     * LocalBroadcastManager, which outlives a test.
     */
    static void stopControlService() {
        if (controlService != null) {
            controlService.destroy();
            controlService = null;
        }
    }

    static <T> T window(Class<T> type) {
        for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (type.isInstance(view)) return type.cast(view);
        }
        return null;
    }

    /** Drags the handle from the top of the screen to the bottom and lets go. */
    static NotificationView openPanel() {
        DragHandleView handle = window(DragHandleView.class);
        int bottom = handle.getDisplayHeight();
        long down = SystemClock.uptimeMillis();
        touch(handle, down, MotionEvent.ACTION_DOWN, 5);
        for (int y = 50; y < bottom; y += 50) {
            touch(handle, down, MotionEvent.ACTION_MOVE, y);
        }
        touch(handle, down, MotionEvent.ACTION_MOVE, bottom);
        touch(handle, down, MotionEvent.ACTION_UP, bottom);
        idle();
        return window(NotificationView.class);
    }

    private static void touch(View view, long downTime, int action, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, 100, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
    }

    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(root, type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    /** The texts of the visible TextViews under root, in layout order. */
    static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        for (TextView view : views(root, TextView.class)) {
            texts.add(view.getText().toString());
        }
        return texts;
    }

    static TextView text(View root, String text) {
        for (TextView view : views(root, TextView.class)) {
            if (text.contentEquals(view.getText())) return view;
        }
        return null;
    }

    /** The list row (item view) showing the text. */
    static View row(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), text) != null) return list.getChildAt(i);
        }
        return null;
    }

    /** With -Dpng=prefix, writes the window to prefix-name.png (to look at what the page shows). */
    static void png(View window, String name) throws IOException {
        String prefix = System.getProperty("png");
        if (prefix == null || window.getWidth() <= 0 || window.getHeight() <= 0) return;
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(prefix + "-" + name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** With -Dpng=prefix, writes each window to prefix-name-N.png (to look at the panel). */
    static void snapshot(String name) throws IOException {
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        for (int i = 0; i < windows.size(); i++) {
            png(windows.get(i), name + "-" + i);
        }
    }
}
