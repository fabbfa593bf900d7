/*
 * Robolectric tests for the promo that sits between the dock's phone icon and the phone app, and
 * for the interstitial ad on the settings screen. tapPhone clicks the dialer's dock cell and
 * returns the intent the home screen started, so each tap can be checked for whether it opened the
 * promo or the phone. The interstitial test only looks for the shown message in the log under the
 * InterstitialAd tag.
 */
package com.alrivia.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.alrivia.ios.launcher.R;
import com.alrivia.launcher.ads.DialerAdActivity;
import com.alrivia.launcher.ui.settings.LauncherSettingsActivity;
import com.alrivia.launcher.util.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** J16: the dialer promo in place of the phone app on the home screen, and the settings' interstitial. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeWallpaperShadow.class)
public class DialerPromoTest {

    private static Intent tapPhone(MainLauncherActivity home) {
        // The dialer is looked up by package in the dock adapter rather than by a fixed slot.
        int position = home.footerAdapter.findPosition(TestApps.DIALER);
        RecyclerView.ViewHolder holder = home.footerRecycler.findViewHolderForAdapterPosition(position);
        holder.itemView.performClick();
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void phoneTapShowsPromoThatInstallsOpensThePhoneAndTurnsItselfOff() {
        TestApps.installDeviceApps(2);
        ComponentName phone = new ComponentName(TestApps.DIALER, TestApps.DIALER + ".Main");
        MainLauncherActivity home = TestApps.startHome().get();

        Intent promo = tapPhone(home);
        // While the promo is enabled, the tap starts DialerAdActivity and not the phone.
        assertEquals(new ComponentName(home, DialerAdActivity.class), promo.getComponent());

        DialerAdActivity ad = Robolectric.buildActivity(DialerAdActivity.class, promo).setup().get();
        TestApps.idle(500);
        // Remote Config's dialer_url is empty, so the store page is the fallback package's
        ad.findViewById(R.id.dialer_install_button).performClick();
        Intent store = shadowOf(ad).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.example.dialer&referrer=utm_source%3Dlauncher", store.getDataString());
        // Install opens the store page but leaves the promo open; Not now then starts the phone
        // and finishes the promo.
        assertFalse(ad.isFinishing());

        ad.findViewById(R.id.dialer_not_now_button).performClick();
        assertEquals(phone, shadowOf(ad).getNextStartedActivity().getComponent());
        assertTrue(ad.isFinishing());

        // the checkbox turns the promo off: the next tap opens the phone app
        DialerAdActivity again = Robolectric.buildActivity(DialerAdActivity.class, tapPhone(home)).setup().get();
        // Ticking the checkbox before closing turns the setting off, so the later tapPhone goes
        // straight to the phone component.
        again.findViewById(R.id.turn_off_checkbox).performClick();
        again.findViewById(R.id.close_button).performClick();
        assertEquals(phone, shadowOf(again).getNextStartedActivity().getComponent());
        assertFalse(AppPreferences.isDialerAdEnabled(home));
        assertEquals(phone, tapPhone(home).getComponent());
    }

    @Test
    public void settingsScreenLoadsAndShowsTheInterstitial() {
        Robolectric.buildActivity(LauncherSettingsActivity.class).setup();
        TestApps.idle(500);

        boolean shown = false;
        // Every entry under the tag is scanned, since the message that matters need not be the
        // last one logged.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("InterstitialAd")) {
            shown |= item.msg.contains("YOUR_ADMOB_AD_UNIT_ID shown");
        }
        assertTrue(shown);
    }
}
