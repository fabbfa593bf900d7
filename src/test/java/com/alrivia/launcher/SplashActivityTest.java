/*
 * Drives the app's launcher-icon activity under Robolectric and checks its policy gate. On a first
 * start it shows the accept button and the policy text; accepting stores the acceptance and starts
 * the settings screen. A later start hides the button and moves on by itself once the main looper
 * has run. launch finds the activity through the package manager's MAIN/LAUNCHER query instead of
 * naming it, so these tests also pin the manifest's launcher entry to a SplashActivity. Both
 * launches in the first test read the same application preferences, and that shared state is what
 * lets the second start skip the policy.
 */
package com.alrivia.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;

import com.alrivia.ios.launcher.R;
import com.alrivia.launcher.ui.settings.LauncherSettingsActivity;
import com.alrivia.launcher.util.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

/** J1: the launcher icon's SplashActivity asks once for the policy, then opens the settings. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private SplashActivity launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        // Exactly one activity of this package may answer MAIN/LAUNCHER, so a second launcher
        // entry in the manifest fails here before any view is checked.
        assertEquals(1, found.size());
        // The class named by the manifest is loaded and narrowed to SplashActivity, so an entry
        // pointing at any other class fails with ClassCastException; setup() takes it through
        // create, start and resume.
        Class<?> type = Class.forName(found.get(0).activityInfo.name);
        return (SplashActivity) Robolectric.buildActivity(type.asSubclass(SplashActivity.class))
                .setup().get();
    }

    @Test
    public void firstStartAcceptsThePolicyThenALaterStartGoesStraightOn() throws Exception {
        SplashActivity first = launch();
        View accept = first.findViewById(R.id.acceptButton);
        assertEquals(View.VISIBLE, accept.getVisibility());
        assertEquals(View.VISIBLE, first.findViewById(R.id.policy_text).getVisibility());
        // Clicking accept is expected to do three things at once: store the flag, start the
        // settings screen and finish the splash.
        accept.performClick();
        assertTrue(AppPreferences.isTermsAccepted(app));
        assertEquals(LauncherSettingsActivity.class.getName(),
                shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        assertTrue(first.isFinishing());

        SplashActivity later = launch();
        assertEquals(View.GONE, later.findViewById(R.id.acceptButton).getVisibility());
        // The later start is checked only after 200 ms of simulated main-looper time, so a forward
        // posted on the looper with a delay up to that long still passes.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(LauncherSettingsActivity.class.getName(),
                shadowOf(later).getNextStartedActivity().getComponent().getClassName());
        assertTrue(later.isFinishing());
    }

    @Test
    public void policyTextOpensThePolicyWithoutAccepting() throws Exception {
        SplashActivity splash = launch();
        // Tapping the policy text is expected to start a VIEW intent for the policy page and leave
        // the acceptance flag false; only the accept button may store it.
        splash.findViewById(R.id.policy_text).performClick();
        Intent view = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://policy.example/privacy", view.getDataString());
        assertFalse(AppPreferences.isTermsAccepted(app));
    }
}
