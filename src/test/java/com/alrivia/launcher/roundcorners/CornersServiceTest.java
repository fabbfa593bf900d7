/*
 * Checks where the rounded screen corners are drawn. CornersService adds one CornersView window
 * holding four CornerImageView children, changes that window's type when the above-status-bar
 * preference changes, and removes it on destroy. The home screen instead shows or hides its own
 * corners view from the rounded-corners preference. windows reads the views held by Robolectric's
 * window manager, so the service tests count CornersView windows there. The preference test
 * depends on the service reacting to a local broadcast whose action string is the preference key
 * itself.
 */
package com.alrivia.launcher.roundcorners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.alrivia.ios.launcher.R;
import com.alrivia.launcher.HomeWallpaperShadow;
import com.alrivia.launcher.MainLauncherActivity;
import com.alrivia.launcher.roundcorners.utils.CornersPrefs;
import com.alrivia.launcher.roundcorners.views.CornerImageView;
import com.alrivia.launcher.util.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

/** J13: below API 26 the corners are a system overlay of CornersService, from 26 on a view of the home screen. */
@RunWith(RobolectricTestRunner.class)
public class CornersServiceTest {

    /**
     * Robolectric's window manager shadow keeps each view added through addView and drops it on
     * removeView, so this list is the set of windows currently attached.
     */
    private List<View> windows() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    /** The service itself runs on any SDK; below API 26 the settings row starts it. */
    @Test
    public void startingServiceShowsFourCornersAndStoppingRemovesThem() {
        ServiceController<CornersService> controller = Robolectric.buildService(CornersService.class).create().startCommand(0, 1);
        // The main looper runs after the start command, so anything the service posts while adding
        // its window has run before the windows are read.
        ShadowLooper.idleMainLooper();

        List<View> corners = new ArrayList<>();
        for (View window : windows()) {
            if (window instanceof CornersView) corners.add(window);
        }
        // Exactly one CornersView is allowed; adding the window twice for one service would draw
        // the corners twice.
        assertEquals(1, corners.size());
        CornersView view = (CornersView) corners.get(0);
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) view.getLayoutParams();
        // By default the window is a system overlay that takes no touches, so taps pass through to
        // whatever lies below it.
        assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY, lp.type);
        assertTrue((lp.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
        assertEquals(4, view.getChildCount());
        for (int i = 0; i < 4; i++) {
            CornerImageView corner = (CornerImageView) view.getChildAt(i);
            assertEquals(View.VISIBLE, corner.getVisibility());
            // Each corner must be visible and unscaled, with scaleX exactly 1 and no tolerance.
            assertEquals(1f, corner.getScaleX(), 0f);
        }

        // After destroy and a looper run, no CornersView may remain among the attached windows.
        controller.destroy();
        ShadowLooper.idleMainLooper();
        for (View window : windows()) {
            assertTrue(!(window instanceof CornersView));
        }
    }

    @Test
    public void aboveStatusBarPreferenceMovesTheCornersWindow() {
        Robolectric.buildService(CornersService.class).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        Context context = RuntimeEnvironment.getApplication();
        // The preference is written before the broadcast. apply() updates the in-memory
        // preferences at once, so the service sees false when it reads them in its receiver.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(CornersPrefs.KEY_PREF_CORNERS_ABOVE_STATUS, false).apply();
        LocalBroadcastManager.getInstance(context)
                .sendBroadcast(new Intent(CornersPrefs.KEY_PREF_CORNERS_ABOVE_STATUS));
        // LocalBroadcastManager.sendBroadcast delivers on the main looper, so the looper has to
        // run before the window is checked.
        ShadowLooper.idleMainLooper();

        List<View> corners = new ArrayList<>();
        for (View window : windows()) {
            if (window instanceof CornersView) corners.add(window);
        }
        // There is still exactly one window, now of type TYPE_SYSTEM_ALERT, so the service
        // replaces or updates its window instead of adding a second one.
        assertEquals(1, corners.size());
        assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                ((WindowManager.LayoutParams) corners.get(0).getLayoutParams()).type);
    }

    @Test
    @Config(shadows = HomeWallpaperShadow.class)
    public void homeScreenShowsItsCornersWhileThePreferenceIsOn() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The home screen is given a small wallpaper bitmap before it is built.
        WallpaperManager.getInstance(context).setBitmap(Bitmap.createBitmap(90, 160, Bitmap.Config.ARGB_8888));
        AppPreferences.setRoundedCorners(context, true);

        ActivityController<MainLauncherActivity> controller = Robolectric.buildActivity(MainLauncherActivity.class).setup();
        ShadowLooper.idleMainLooper();
        View corners = controller.get().findViewById(R.id.rounded_corners_8);
        // With the preference on before the first start, the home screen's rounded_corners_8 view
        // must be visible as soon as setup and one looper run are done.
        assertEquals(View.VISIBLE, corners.getVisibility());

        // what the settings row pref_corners does from API 26 on
        controller.pause();
        // Both the corners preference and the style-changed flag are written while the activity is
        // paused. The check comes straight after resume, so the home screen has to apply the
        // change during resume itself.
        AppPreferences.setRoundedCorners(context, false);
        AppPreferences.setStyleChanged(context, true);
        controller.resume();
        assertEquals(View.GONE, corners.getVisibility());
    }
}
