/*
 * Robolectric tests that drive PinActivity, the settings screen, SecuredAppsActivity and the home
 * grid by clicking their views and catching the started intents with shadowOf. Digits are tapped
 * on the PIN buttons in groups. The first test checks that taps past four digits do not count
 * toward the repeat when a new PIN is recorded. The second goes from a premium purchase, through
 * setting a PIN and locking one app, to unlocking that app from the home screen.
 */
package com.alrivia.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.TextView;

import com.alrivia.ios.launcher.R;
import com.alrivia.launcher.appmanager.BlockState;
import com.alrivia.launcher.appmanager.database.IconOrderDatabase;
import com.alrivia.launcher.securedapps.PinActivity;
import com.alrivia.launcher.securedapps.SecuredAppsActivity;
import com.alrivia.launcher.ui.settings.LauncherSettingsActivity;
import com.alrivia.launcher.util.AppPreferences;
import com.alrivia.launcher.util.billing.BillingHelper;
import com.library.controlcenter.util.PreferenceStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J12: app lock for a premium user, from the PIN to a locked app on the home screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeWallpaperShadow.class)
public class AppLockTest {

    /**
     * Runs after every test, so ownership set with ownForTest does not carry into the next one.
     */
    @After
    public void emptyStore() {
        BillingHelper.clearForTest();
    }

    /**
     * Each digit indexes the button array, so it must be 0 to 9. TestApps.idle(1000) is called
     * once after the whole group, not per tap.
     */
    private static void enter(Activity pinScreen, int... digits) {
        int[] ids = {R.id.btnPin0, R.id.btnPin1, R.id.btnPin2, R.id.btnPin3, R.id.btnPin4,
                R.id.btnPin5, R.id.btnPin6, R.id.btnPin7, R.id.btnPin8, R.id.btnPin9};
        for (int digit : digits) {
            pinScreen.findViewById(ids[digit]).performClick();
        }
        TestApps.idle(1000);
    }

    @Test
    public void tapsPastTheFourthDigitDoNotReportThePinAgain() {
        Intent newPin = new Intent(PinActivity.ACTION_NEW_PIN);
        PinActivity record = Robolectric.buildActivity(PinActivity.class, newPin).setup().get();
        // 5678 is taken as the first entry and the screen asks for the repeat. The fifth tap, 9,
        // does not start the repeat, because the following 5678 alone confirms the PIN.
        enter(record, 5, 6, 7, 8, 9);
        TextView info = record.findViewById(R.id.txtPinInfo);
        assertEquals(record.getString(R.string.home_pin_repeat), info.getText().toString());
        enter(record, 5, 6, 7, 8);
        assertEquals("5678", AppPreferences.getPinNumber(TestApps.context()));
        assertTrue(record.isFinishing());
    }

    @Test
    public void lockedAppAsksForThePinAndOpensOnlyWithTheRightOne() {
        TestApps.installDeviceApps(3);
        String locked = TestApps.appPackage(1);

        // premium through the billing stand-in's purchase
        BillingHelper.ownForTest("premium");
        Robolectric.buildActivity(PremiumActivity.class).setup();
        TestApps.idle(100);
        assertTrue(PreferenceStore.isPremiumUser(TestApps.context()));

        // set password row
        LauncherSettingsActivity settings = Robolectric.buildActivity(LauncherSettingsActivity.class).setup().get();
        settings.findViewById(R.id.pref_set_password).performClick();
        // The settings row starts PinActivity with the new-PIN action, and the test builds that
        // activity itself from the caught intent.
        Intent newPin = shadowOf(settings).getNextStartedActivity();
        assertEquals("action.new.pin", newPin.getAction());
        PinActivity record = Robolectric.buildActivity(PinActivity.class, newPin).setup().get();
        // 1234 is the first entry, and the mismatching 1235 throws it away. The next 1234 is
        // therefore a first entry again, so the screen stays open until the fourth group repeats
        // it.
        enter(record, 1, 2, 3, 4);
        enter(record, 1, 2, 3, 5);
        enter(record, 1, 2, 3, 4);
        assertFalse(record.isFinishing());
        enter(record, 1, 2, 3, 4);
        assertEquals("1234", AppPreferences.getPinNumber(TestApps.context()));
        assertTrue(record.isFinishing());

        // protected apps row: switch the app on
        settings.findViewById(R.id.pref_protected_apps).performClick();
        Intent protectedApps = shadowOf(settings).getNextStartedActivity();
        assertEquals(new ComponentName(settings, SecuredAppsActivity.class), protectedApps.getComponent());
        SecuredAppsActivity secured = Robolectric.buildActivity(SecuredAppsActivity.class, protectedApps).setup().get();
        TestApps.idle(100);
        RecyclerView list = secured.findViewById(R.id.secured_apps_list);
        SwitchCompat lock = null;
        // The row is found by its visible title rather than its place in the list; clicking App 01
        // locks the package of appPackage(1), as the block-state check below shows.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if ("App 01".contentEquals(((TextView) row.findViewById(R.id.secured_app_title)).getText())) {
                lock = row.findViewById(R.id.secured_app_switch);
            }
        }
        assertNotNull(lock);
        assertFalse(lock.isChecked());
        lock.performClick();
        // The switch writes the lock to the icon database, read back here through a new instance.
        assertEquals(BlockState.BLOCKED, new IconOrderDatabase(secured).getBlockState(locked));

        // home screen: the tap asks for the PIN instead of opening the app
        MainLauncherActivity home = TestApps.startHome().get();
        // Tapping the locked app's grid cell starts PinActivity instead of the app.
        int position = home.appAdapter.findPosition(locked);
        home.pagingRecycler.findViewHolderForAdapterPosition(position).itemView.performClick();
        Intent askPin = shadowOf(home).getNextStartedActivity();
        assertEquals(new ComponentName(TestApps.context(), PinActivity.class), askPin.getComponent());

        PinActivity check = Robolectric.buildActivity(PinActivity.class, askPin).setup().get();
        // A wrong PIN, 4321, starts nothing and keeps the screen open. The right one then launches
        // the app's Main component and finishes.
        enter(check, 4, 3, 2, 1);
        assertNull(shadowOf(check).getNextStartedActivity());
        assertFalse(check.isFinishing());

        enter(check, 1, 2, 3, 4);
        Intent opened = shadowOf(check).getNextStartedActivity();
        assertEquals(new ComponentName(locked, locked + ".Main"), opened.getComponent());
        assertTrue(check.isFinishing());
    }
}
