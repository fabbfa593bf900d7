package com.alrivia.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Looper;

import java.io.IOException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowTelephony;

/**
 * Installs launchable apps into Robolectric's package manager and runs the home screen until its
 * app database is loaded. Test helper, not a test.
 */
final class TestApps {

    static final String DIALER = "com.test.dialer";
    static final String SMS = "com.test.sms";
    static final String BROWSER = "com.android.chrome";
    static final String MAIL = "com.google.android.gm";

    private TestApps() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static ShadowPackageManager packages() {
        return shadowOf(context().getPackageManager());
    }

    /** Installs a package with one MAIN/LAUNCHER activity "<pkg>.Main" labelled label. */
    static ComponentName install(String pkg, String label, int versionCode) {
        ComponentName component = new ComponentName(pkg, pkg + ".Main");
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = pkg;
        app.name = label;
        app.nonLocalizedLabel = label;
        app.flags = ApplicationInfo.FLAG_INSTALLED;
        app.enabled = true;
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = pkg;
        activity.name = component.getClassName();
        activity.nonLocalizedLabel = label;
        activity.applicationInfo = app;
        activity.enabled = true;
        activity.exported = true;
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        info.versionName = String.valueOf(versionCode);
        info.applicationInfo = app;
        packages().installPackage(info);
        packages().addOrUpdateActivity(activity);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages().addIntentFilterForActivity(component, launcher);
        return component;
    }

    /** The dock apps (phone, messages, browser, mail) and count other apps "com.test.appNN". */
    static void installDeviceApps(int count) {
        ComponentName dialer = install(DIALER, "Phone", 1);
        IntentFilter dial = new IntentFilter(Intent.ACTION_DIAL);
        dial.addCategory(Intent.CATEGORY_DEFAULT);
        packages().addIntentFilterForActivity(dialer, dial);
        install(SMS, "Messages", 1);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(SMS);
        install(BROWSER, "Chrome", 1);
        install(MAIL, "Gmail", 1);
        for (int i = 0; i < count; i++) {
            install(appPackage(i), "App " + (i < 10 ? "0" : "") + i, 1);
        }
    }

    static String appPackage(int i) {
        return "com.test.app" + (i < 10 ? "0" : "") + i;
    }

    /** A device has a wallpaper; Robolectric's has none until one is set. */
    static void setWallpaper() {
        Bitmap wallpaper = Bitmap.createBitmap(540, 960, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(wallpaper);
        Paint paint = new Paint();
        paint.setShader(new LinearGradient(0, 0, 0, 960, Color.rgb(40, 90, 160), Color.rgb(150, 60, 130),
                Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, 540, 960, paint);
        try {
            WallpaperManager.getInstance(context()).setBitmap(wallpaper);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static ActivityController<MainLauncherActivity> startHome() {
        setWallpaper();
        ActivityController<MainLauncherActivity> controller =
                Robolectric.buildActivity(MainLauncherActivity.class).setup();
        waitForHome(controller.get());
        return controller;
    }

    /** Runs the main looper until the loader has built or validated the database and the grid shows. */
    static void waitForHome(MainLauncherActivity activity) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (activity.appAdapter != null && activity.appAdapter.getItemCount() > 0) {
                break;
            }
            sleep();
        }
        idle(1000);
    }

    /** Lets the main looper run for ms of simulated time. */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
        ShadowLooper.idleMainLooper();
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
