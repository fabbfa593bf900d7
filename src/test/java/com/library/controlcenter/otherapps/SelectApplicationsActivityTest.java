/*
 * Drives the app-picking flow end to end under Robolectric. It installs five launchable fake apps
 * in the shadow package manager, grants overlay permission and premium, starts ControlService and
 * drags the thumb to open the panel. It then taps the add button of each row in
 * SelectApplicationsActivity's list and checks that the fifth pick is refused, that
 * PreferenceStore keeps the first four in tap order, and that the panel's four slots show icons.
 * Finally it checks that a slot click starts exactly one activity and that the panel window is
 * removed. The helpers read the shared `app` field, so it must be set before any install call.
 */
package com.library.controlcenter.otherapps;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.alrivia.launcher.TestApps;
import com.library.controlcenter.R;
import com.library.controlcenter.service.ControlCenterView;
import com.library.controlcenter.service.ControlService;
import com.library.controlcenter.service.OverlayControlView;
import com.library.controlcenter.util.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SelectApplicationsActivityTest {

    /**
     * Five names so that the fifth tap goes past the four-slot limit; pkg maps each name to a
     * package, for example "Bravo" to "com.example.bravo".
     */
    private static final String[] APPS = {"Alpha", "Bravo", "Charlie", "Delta", "Echo"};

    /**
     * Assigned at the start of the test; install reads it for the package manager.
     */
    private Application app;

    /**
     * J24: a premium user picks apps; at most four are saved, the open panel picks them up at
     * once, and a tap on a slot starts its app (once).
     */
    @Test
    public void chosenAppsReachThePanel() {
        app = RuntimeEnvironment.getApplication();
        for (String name : APPS) install(name);
        // Granted before the service starts, because without overlay permission the service stops
        // itself and shows no thumb.
        ShadowSettings.setCanDrawOverlays(true);
        TestApps.buyPremium();

        Robolectric.buildService(ControlService.class).create().startCommand(0, 1);
        // Runs 500 ms of main-looper work so the thumb window is attached before openPanel looks
        // it up.
        idle(500);
        ControlCenterView panel = openPanel();
        // Baseline with nothing chosen yet: the first slot is hidden, which the later VISIBLE
        // checks compare against.
        assertEquals(View.GONE, panel.findViewById(R.id.premiumButton1).getVisibility());

        RecyclerView list = Robolectric.buildActivity(SelectApplicationsActivity.class).setup().get()
                .findViewById(R.id.apps_recyclerView);
        // Lets queued main-looper work run before tapAction lays out the list and searches its
        // rows.
        idle(100);
        for (String name : APPS) tapAction(list, name);
        // The latest toast comes from the fifth tap, the one past the limit.
        assertEquals("Only 4 apps allowed", ShadowToast.getTextOfLatestToast());

        List<AppItem> saved = PreferenceStore.getSelectedApps(app);
        assertEquals(4, saved.size());
        // Order follows tap order: index 0 is com.example.alpha and index 3 is com.example.delta;
        // Echo is not saved.
        for (int i = 0; i < 4; i++) assertEquals(pkg(APPS[i]), saved.get(i).getPackageName());

        // the panel follows the broadcast
        idle(100);
        // Slot ids in order; each one must now be visible and carry a drawable.
        int[] buttons = {R.id.premiumButton1, R.id.premiumButton2, R.id.premiumButton3, R.id.premiumButton4};
        for (int id : buttons) {
            assertEquals(View.VISIBLE, panel.findViewById(id).getVisibility());
            assertNotNull(((android.widget.ImageView) panel.findViewById(id)).getDrawable());
        }

        // a slot starts its app once and the panel collapses
        shadowOf(app).clearNextStartedActivities();
        panel.findViewById(R.id.premiumButton2).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(pkg("Bravo"), started.getComponent().getPackageName());
        // A second poll that returns null shows the click started exactly one activity.
        assertNull("started once", shadowOf(app).getNextStartedActivity());
        // Two seconds of looper time let the collapse finish before the panel window is expected
        // to be gone.
        idle(2000);
        assertNull(window(ControlCenterView.class));
    }

    private static String pkg(String name) {
        return "com.example." + name.toLowerCase();
    }

    /**
     * Registers a package with a label, a launcher activity and an opaque icon whose color comes
     * from the name's hash.
     */
    private void install(String name) {
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg(name);
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg(name);
        info.applicationInfo.nonLocalizedLabel = name;
        info.applicationInfo.name = name;
        packages.installPackage(info);
        // The launcher activity is the package plus ".Main", for example com.example.alpha.Main.
        ComponentName main = new ComponentName(pkg(name), pkg(name) + ".Main");
        packages.addActivityIfNotPresent(main);
        // MAIN plus LAUNCHER lets queries for launchable apps find the activity.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, filter);
        // ORing in 0xFF000000 forces the alpha byte to full, so the icon is opaque whatever the
        // hash is.
        packages.setApplicationIcon(pkg(name), new ColorDrawable(0xFF000000 | name.hashCode()));
    }

    /** Taps the add/remove button of the app's row. */
    private static void tapAction(RecyclerView list, String name) {
        // Measures and lays out the list on every call so the RecyclerView creates and binds its
        // rows; the tall exact height lets the rows be laid out together.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView label = row.findViewById(R.id.appName_text);
            // Rows without a label view are skipped; contentEquals compares the String with the
            // CharSequence text as it is.
            if (label != null && name.contentEquals(label.getText())) {
                row.findViewById(R.id.otherApps_actionButton).performClick();
                // Lets the click's posted work run, such as saving or the toast, before the next
                // tap.
                idle(100);
                return;
            }
        }
        throw new AssertionError("no row for " + name);
    }

    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T window(Class<T> type) {
        // Returns the first attached window root of the requested type, or null; the isInstance
        // check guards the unchecked cast.
        for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (type.isInstance(view)) return (T) view;
        }
        return null;
    }

    /**
     * Synthesizes a swipe on the thumb at x 60: down 10 px above the display's bottom, then a move
     * and an up at y 0, 50 ms apart. It then idles 2 s and returns the panel window, or null if
     * none is attached.
     */
    private static ControlCenterView openPanel() {
        OverlayControlView thumb = window(OverlayControlView.class);
        int height = thumb.getDisplayHeight();
        long t = android.os.SystemClock.uptimeMillis();
        int[] actions = {android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_MOVE,
                android.view.MotionEvent.ACTION_UP};
        // For example, on an 800 px display the finger goes down at 790 and lifts at 0.
        float[] ys = {height - 10, 0, 0};
        for (int i = 0; i < 3; i++) {
            android.view.MotionEvent e = android.view.MotionEvent.obtain(t, t + 50 * i, actions[i], 60, ys[i], 0);
            thumb.dispatchTouchEvent(e);
            // Returns each obtained event to the pool once it has been dispatched.
            e.recycle();
        }
        idle(2000);
        return window(ControlCenterView.class);
    }
}
