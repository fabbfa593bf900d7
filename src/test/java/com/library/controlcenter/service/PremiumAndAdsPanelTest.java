/*
 * Robolectric tests of ControlCenterView around premium and its ad card. PanelDriver starts
 * ControlService and drags the overlay thumb up to open the panel, and setUp grants the overlay
 * permission before that. A purchase is made by owning premium in BillingHelper's test store and
 * setting up PremiumActivity, then idling 500 ms. emptyStore clears that store after each test, so
 * ownership does not reach the next one.
 */
package com.library.controlcenter.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.alrivia.launcher.PremiumActivity;
import com.alrivia.launcher.util.billing.BillingHelper;
import com.library.controlcenter.R;
import com.library.controlcenter.otherapps.AppItem;
import com.library.controlcenter.util.PreferenceStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

import java.util.Collections;

/** A purchase reaching a running control center (J11), and the panel's ad card (J16). */
@RunWith(RobolectricTestRunner.class)
public class PremiumAndAdsPanelTest {

    @Before
    public void setUp() {
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void emptyStore() {
        BillingHelper.clearForTest();
    }

    @Test
    public void purchaseSwitchesTheOpenControlCenterToPremium() {
        // The panel opens before any purchase, so the ad view is present.
        ControlCenterView panel = new PanelDriver().open();
        assertNotNull(panel.findViewById(R.id.nativeAdView));

        BillingHelper.ownForTest("premium");
        Robolectric.buildActivity(PremiumActivity.class).setup();
        PanelHarness.idle(500);

        // findViewById returns null, so the ad view is gone from the hierarchy, not only hidden.
        assertNull(panel.findViewById(R.id.nativeAdView));
    }

    /** J17: a premium app slot whose app has no launcher activity opens nothing and collapses. */
    @Test
    public void premiumAppWithoutLauncherActivityOpensNothing() {
        // The purchase comes before the panel opens, so its premium slots are set up.
        BillingHelper.ownForTest("premium");
        Robolectric.buildActivity(PremiumActivity.class).setup();
        PanelHarness.idle(500);
        // The package is installed with no activities, so it has no launcher activity to start.
        PackageInfo service = new PackageInfo();
        service.packageName = "com.example.service";
        service.applicationInfo = new ApplicationInfo();
        service.applicationInfo.packageName = service.packageName;
        shadowOf(PanelHarness.app().getPackageManager()).installPackage(service);
        shadowOf(PanelHarness.app().getPackageManager()).setApplicationIcon(service.packageName,
                new ColorDrawable(Color.GREEN));
        // A single selected app fills the first premium slot.
        PreferenceStore.setSelectedApps(PanelHarness.app(),
                Collections.singletonList(new AppItem("Service", service.packageName)));

        ControlCenterView panel = new PanelDriver().open();
        View slot = panel.findViewById(R.id.premiumButton1);
        assertEquals(View.VISIBLE, slot.getVisibility());
        slot.performClick();
        PanelHarness.idle(2000);
        // A click that started nothing leaves no started activity to return.
        assertNull(shadowOf(PanelHarness.app()).getNextStartedActivity());
        assertNull("the panel collapsed", PanelHarness.window(ControlCenterView.class));
    }

    /**
     * A Back key up closes the panel; 2 s of idling lets it finish before the window check.
     */
    private static void close(ControlCenterView panel) {
        panel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        PanelHarness.idle(2000);
        assertNull(PanelHarness.window(ControlCenterView.class));
    }

    /**
     * A panel closed with Back before the ad's one-second delay is over does not show the ad once
     * closed; the ad shows again on the opening the ads count allows.
     */
    @Test
    public void adDueAfterThePanelClosedStaysHiddenAndShowsOnALaterOpening() {
        // The thumb is dragged here by hand rather than with driver.open(), so idling stops at 400
        // ms, before the ad's one-second delay is over.
        PanelDriver driver = new PanelDriver();
        OverlayControlView thumb = PanelHarness.window(OverlayControlView.class);
        int height = thumb.getDisplayHeight();
        long t = SystemClock.uptimeMillis();
        thumb.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 60, height - 10, 0));
        thumb.dispatchTouchEvent(MotionEvent.obtain(t + 50, t + 50, MotionEvent.ACTION_MOVE, 60, height / 2, 0));
        thumb.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 100, MotionEvent.ACTION_MOVE, 60, 0, 0));
        thumb.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 150, MotionEvent.ACTION_UP, 60, 0, 0));
        PanelHarness.idle(400);
        ControlCenterView panel = PanelHarness.window(ControlCenterView.class);
        View ad = panel.findViewById(R.id.nativeAdView);
        close(panel);
        // close idles 2 s, well past the delay, yet the ad of the closed panel stays GONE.
        assertEquals(View.GONE, ad.getVisibility());

        // that opening's ad reset the count: two openings without an ad, then one with
        close(driver.open());
        close(driver.open());
        panel = driver.open();
        // The third opening after the reset is the one the ads count allows.
        assertEquals(View.VISIBLE, panel.findViewById(R.id.nativeAdView).getVisibility());
    }
}
