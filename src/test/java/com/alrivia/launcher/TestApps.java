package com.alrivia.launcher;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alrivia.ios.launcher.R;
import com.alrivia.launcher.util.billing.BillingHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowTelephony;

/**
 * Installs launchable apps into Robolectric's package manager and runs the home screen until its
 * app database is loaded; also the looper, view and PNG helpers the launcher's tests share. Test
 * helper, not a test.
 */
public final class TestApps {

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
        return install(application(pkg, label), label, versionCode, String.valueOf(versionCode),
                Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
    }

    /**
     * Installs app's package with one activity "<pkg>.Main" labelled label, answering action (and
     * category unless it is null).
     */
    public static ComponentName install(ApplicationInfo app, String label, int versionCode,
                                        String versionName, String action, String category) {
        ComponentName component = new ComponentName(app.packageName, app.packageName + ".Main");
        ActivityInfo activity = activity(app, component.getClassName(), label);
        PackageInfo info = new PackageInfo();
        info.packageName = app.packageName;
        info.versionCode = versionCode;
        info.versionName = versionName;
        info.applicationInfo = app;
        packages().installPackage(info);
        packages().addOrUpdateActivity(activity);
        IntentFilter filter = new IntentFilter(action);
        if (category != null) {
            filter.addCategory(category);
        }
        packages().addIntentFilterForActivity(component, filter);
        return component;
    }

    /** An installed, enabled application labelled label. */
    public static ApplicationInfo application(String pkg, String label) {
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = pkg;
        app.name = label;
        app.nonLocalizedLabel = label;
        app.flags = ApplicationInfo.FLAG_INSTALLED;
        app.enabled = true;
        return app;
    }

    /** An enabled, exported component of app named name, labelled label. */
    public static ActivityInfo activity(ApplicationInfo app, String name, String label) {
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = app.packageName;
        activity.name = name;
        activity.nonLocalizedLabel = label;
        activity.applicationInfo = app;
        activity.enabled = true;
        activity.exported = true;
        return activity;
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

    /** A 108x192 wallpaper of one colour. */
    public static void setWallpaper(int color) throws IOException {
        Bitmap wallpaper = Bitmap.createBitmap(108, 192, Bitmap.Config.ARGB_8888);
        wallpaper.eraseColor(color);
        WallpaperManager.getInstance(context()).setBitmap(wallpaper);
    }

    static ActivityController<MainLauncherActivity> startHome() {
        setWallpaper();
        decodeAFileOnTheMainThread();
        ActivityController<MainLauncherActivity> controller =
                Robolectric.buildActivity(MainLauncherActivity.class).setup();
        waitForHome(controller.get());
        return controller;
    }

    /**
     * Test host only: Robolectric's native graphics fills its JNI class table on the first decode of
     * a file. Done by an icon loader thread (a cached icon) while other threads decode PNGs, it has
     * failed now and then and aborted the test JVM, so the first such decode is made here.
     */
    static void decodeAFileOnTheMainThread() {
        File file = new File(context().getCacheDir(), "first-decode.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        assertTrue(BitmapFactory.decodeFile(file.getPath()) != null);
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

    /**
     * Starts the home screen (wallpaper set by the caller) and runs the main looper until its grid
     * shows items; fails after 20 s.
     */
    public static ActivityController<MainLauncherActivity> startHomeUntilGrid() throws Exception {
        decodeAFileOnTheMainThread();
        ActivityController<MainLauncherActivity> controller =
                Robolectric.buildActivity(MainLauncherActivity.class).setup();
        final MainLauncherActivity home = controller.get();
        waitFor(() -> ((RecyclerView) home.findViewById(R.id.recyclerView)).getAdapter() != null
                && ((RecyclerView) home.findViewById(R.id.recyclerView)).getAdapter().getItemCount() > 0);
        return controller;
    }

    /** Premium as a user gets it: the billing stand-in's test purchase, granted by PremiumActivity. */
    public static void buyPremium() {
        BillingHelper.ownForTest("premium");
        Robolectric.buildActivity(PremiumActivity.class).setup();
        idle(100);
        BillingHelper.clearForTest();
    }

    /** Lets the main looper run for ms of simulated time. */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until condition holds (loaders run on background threads); fails after 20 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        idle(1000);
    }

    /** Writes the activity's window to /tmp/widgets/name.png. */
    public static void png(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        new File("/tmp/widgets").mkdirs();
        try (FileOutputStream out = new FileOutputStream("/tmp/widgets/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The first TextView under view (depth first) showing text, or null. */
    public static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
