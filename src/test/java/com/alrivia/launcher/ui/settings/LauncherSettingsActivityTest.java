/*
 * Exercises LauncherSettingsActivity row by row under Robolectric with native graphics. It covers
 * premium gating, switches that store preferences and start or stop services, the default-launcher
 * check, the rate and feedback dialog, the remote-config promotion rows, and the wallpaper path
 * from the gallery pick through UCrop and the background blur to the home screen. start, click and
 * toggle each drain the main looper after their action, so every assertion sees the effects of
 * posted work. A receiver registered in setUp counts the local MainActivity.KILL broadcasts that
 * some switches send to close the home screen. Started and stopped activities and services are
 * read from Robolectric's shadow queues, where each read uses up one entry.
 */
package com.alrivia.launcher.ui.settings;

import static com.alrivia.launcher.TestApps.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.alrivia.ios.launcher.R;
import com.alrivia.launcher.HomeWallpaperShadow;
import com.alrivia.launcher.MainLauncherActivity;
import com.alrivia.launcher.PremiumActivity;
import com.alrivia.launcher.TestApps;
import com.alrivia.launcher.roundcorners.CornersService;
import com.alrivia.launcher.securedapps.PinActivity;
import com.alrivia.launcher.securedapps.SecuredAppsActivity;
import com.alrivia.launcher.util.AppPreferences;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.library.controlcenter.notifications.MusicNotificationService;
import com.library.controlcenter.service.ControlService;
import com.library.controlcenter.util.PreferenceStore;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

/** J2 settings hub rows, J3 default launcher, J14 rate dialog and J10's photo path. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherSettingsActivityTest {

    private Application app;
    /**
     * Counts MainActivity.KILL broadcasts. JUnit makes a fresh test instance for each test, so the
     * count starts at 0 in every test.
     */
    private int killBroadcasts;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                killBroadcasts++;
            }
        }, new IntentFilter("MainActivity.KILL"));
    }

    private LauncherSettingsActivity start() {
        LauncherSettingsActivity activity =
                Robolectric.buildActivity(LauncherSettingsActivity.class).setup().get();
        // The looper is drained after setup, so work posted in onCreate or onResume, such as
        // filling rows, has run before a test looks at the screen.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static void click(Activity activity, int rowId) {
        activity.findViewById(rowId).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void toggle(Activity activity, int rowId) {
        // Rows are included layouts that share the switch id preference_switch, so the switch is
        // looked up inside the row. A click on the row alone would go to its own listener instead.
        activity.findViewById(rowId).findViewById(R.id.preference_switch).performClick();
        ShadowLooper.idleMainLooper();
    }

    private String nextStarted(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Returns null both when nothing was started and when the started intent has no component,
        // as an implicit VIEW intent does. A test that needs the action or data reads the intent
        // itself.
        return intent == null || intent.getComponent() == null ? null
                : intent.getComponent().getClassName();
    }

    private void grantNotificationAccess() {
        // Notification access counts as granted once MusicNotificationService's flattened
        // component name is listed in the enabled_notification_listeners secure setting.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, MusicNotificationService.class).flattenToString());
    }

    @Test
    public void freeUserRowsLeadToPremiumAndShowVersion() {
        LauncherSettingsActivity activity = start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pref_premium).getVisibility());
        assertEquals("Version: 1.1",
                ((TextView) activity.findViewById(R.id.version_settings)).getText().toString());
        // For a free user each gated row opens PremiumActivity. nextStarted uses up one queued
        // start per click, so a row that started two activities would push the next row's
        // comparison off.
        for (int row : new int[]{R.id.pref_premium, R.id.pref_style, R.id.pref_protected_apps,
                R.id.pref_set_password}) {
            click(activity, row);
            assertEquals(PremiumActivity.class.getName(), nextStarted(activity));
        }
        // The debug row must be absent from the layout altogether, not just hidden.
        assertNull(activity.findViewById(R.id.pref_debug));
    }

    @Test
    public void premiumUserGetsStyleProtectedAppsAndPassword() {
        // Premium is granted before the activity is built, so the rows are set up for a premium
        // user from the start.
        TestApps.buyPremium();
        LauncherSettingsActivity activity = start();
        assertEquals(View.GONE, activity.findViewById(R.id.pref_premium).getVisibility());

        click(activity, R.id.pref_style);
        android.support.v7.app.AlertDialog dialog =
                (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Clicking list position 1 of the style dialog must store style 1 and raise the
        // style-changed flag that tells the home screen to rebuild.
        dialog.getListView().performItemClick(null, 1, 1);
        assertEquals(1, AppPreferences.getLauncherStyle(app));
        assertTrue(AppPreferences.isStyleChanged(app));

        click(activity, R.id.pref_protected_apps);
        assertEquals(SecuredAppsActivity.class.getName(), nextStarted(activity));
        click(activity, R.id.pref_set_password);
        Intent pin = shadowOf(activity).getNextStartedActivity();
        assertEquals(PinActivity.class.getName(), pin.getComponent().getClassName());
        // The PIN screen is told through its action to create a new PIN rather than check one.
        assertEquals("action.new.pin", pin.getAction());
    }

    @Test
    public void switchesStoreTheirSettingAndCloseTheHomeScreen() {
        grantNotificationAccess();
        LauncherSettingsActivity activity = start();

        toggle(activity, R.id.pref_badges);
        assertTrue(AppPreferences.isNotificationBadges(app));
        toggle(activity, R.id.pref_icons_size);
        assertTrue(AppPreferences.isIconSize(app));
        // The badges and icon-size switches each send one KILL broadcast, giving 2. The count is
        // checked before the vibration toggle, so that toggle is not covered by it.
        assertEquals(2, killBroadcasts);
        // The starting vibration value is read rather than assumed, so the check proves a flip
        // whatever default the store has.
        boolean vibration = PreferenceStore.isVibration(app);
        toggle(activity, R.id.pref_vibrations);
        assertEquals(!vibration, PreferenceStore.isVibration(app));

        // Corners on API 26+: stored, and the home screen redraws on resume, on and off.
        toggle(activity, R.id.pref_corners);
        assertTrue(AppPreferences.isRoundedCorners(app));
        // The style-changed flag is cleared between the two corner toggles, so the last assertion
        // shows that turning corners off raises it again.
        AppPreferences.setStyleChanged(app, false);
        toggle(activity, R.id.pref_corners);
        assertFalse(AppPreferences.isRoundedCorners(app));
        assertTrue(AppPreferences.isStyleChanged(app));
    }

    @Test
    public void badgesWithoutNotificationAccessAskForItFirst() {
        LauncherSettingsActivity activity = start();
        toggle(activity, R.id.pref_badges);
        // Without notification access the badge switch stores nothing and sends no KILL broadcast;
        // it shows a dialog asking for access instead.
        assertFalse(AppPreferences.isNotificationBadges(app));
        android.support.v7.app.AlertDialog ask =
                (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertEquals(0, killBroadcasts);

        ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The positive button opens the listener settings for a result. Access is granted there
        // and the result comes back canceled, so the activity has to re-check access before it
        // stores badges and checks the switch.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        grantNotificationAccess();
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertTrue(AppPreferences.isNotificationBadges(app));
        assertTrue(((android.widget.Switch) activity.findViewById(R.id.pref_badges)
                .findViewById(R.id.preference_switch)).isChecked());
        // The looper runs before the count, since LocalBroadcastManager delivers on the main
        // looper; exactly one KILL broadcast must follow the late grant.
        ShadowLooper.idleMainLooper();
        assertEquals(1, killBroadcasts);
    }

    @Test
    public void controlCenterOffKeepsTheServiceWhileTheNotificationPanelIsOn() {
        // The overlay permission is granted, so turning control center on starts ControlService.
        ShadowSettings.setCanDrawOverlays(true);
        LauncherSettingsActivity activity = start();
        toggle(activity, R.id.pref_control_center);
        assertTrue(PreferenceStore.isControlPanel(app));
        assertEquals(ControlService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        // With the notification panel on, turning control center off must leave ControlService
        // running, so no stop is queued.
        PreferenceStore.setNotificationPanel(app, true);
        toggle(activity, R.id.pref_control_center);
        assertFalse(PreferenceStore.isControlPanel(app));
        assertNull(shadowOf(app).getNextStoppedService());

        // With the panel off, control center is toggled back on and then off, and only that last
        // toggle queues a stop of ControlService.
        PreferenceStore.setNotificationPanel(app, false);
        toggle(activity, R.id.pref_control_center);
        toggle(activity, R.id.pref_control_center);
        assertEquals(ControlService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void notificationPanelStartsTheServiceAndTellsIt() {
        ShadowSettings.setCanDrawOverlays(true);
        grantNotificationAccess();
        // A one-element array lets the anonymous receiver count into a local variable, which must
        // be effectively final.
        final int[] toggles = new int[1];
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                toggles[0]++;
            }
        }, new IntentFilter("ControlService.BROADCAST_ACTION_TOGGLE_NOTIFICATION_BAR"));
        // Control center is off, so the panel switch is the only reason for the service to run;
        // turning the panel off is then expected to stop it.
        PreferenceStore.setControlPanel(app, false);
        LauncherSettingsActivity activity = start();
        toggle(activity, R.id.pref_notifications_panel);
        assertTrue(PreferenceStore.isNotificationPanel(app));
        assertEquals(ControlService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        toggle(activity, R.id.pref_notifications_panel);
        assertFalse(PreferenceStore.isNotificationPanel(app));
        assertEquals(ControlService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Each panel toggle, on and off, sends one toggle-notification-bar broadcast to the
        // service, 2 in all.
        assertEquals(2, toggles[0]);
    }

    /** The host is SDK 35: the row's version check reads 25 only while the switch is toggled. */
    @Test
    public void cornersBelowApi26RunTheCornersService() {
        ShadowSettings.setCanDrawOverlays(true);
        LauncherSettingsActivity activity = start();
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is patched only around the two toggles. The activity was built at the host's
        // real level, so only the row's click handler sees 25.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        try {
            toggle(activity, R.id.pref_corners);
            assertEquals(CornersService.class.getName(),
                    shadowOf(app).getNextStartedService().getComponent().getClassName());
            toggle(activity, R.id.pref_corners);
            assertEquals(CornersService.class.getName(),
                    shadowOf(app).getNextStoppedService().getComponent().getClassName());
        } finally {
            // The real SDK level is restored in finally, so later tests see it even when an
            // assertion above fails.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // After toggling on and then off, the stored corners preference ends false.
        assertFalse(AppPreferences.isRoundedCorners(app));
    }

    @Test
    public void otherAppsRowComesFromRemoteConfig() {
        Map<String, Object> config = new HashMap<>();
        config.put("option2txt", "Our dialer");
        config.put("option2url", "com.example.dialer");
        // Only option2 gets defaults, so row 1 is expected hidden, while row 2 shows option2txt
        // and opens the store page for option2url with a referrer parameter.
        FirebaseRemoteConfig.getInstance().setDefaults(config);
        LauncherSettingsActivity activity = start();

        assertEquals(View.GONE, activity.findViewById(R.id.other_apps_1).getVisibility());
        View row = activity.findViewById(R.id.other_apps_2);
        assertEquals("Our dialer",
                ((TextView) row.findViewById(R.id.preference_title)).getText().toString());
        row.performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.example.dialer&referrer=utm_source%3Dfeatures",
                store.getDataString());
    }

    @Test
    public void setLauncherRaisesTheHomeChooserUnlessAlreadyDefault() {
        LauncherSettingsActivity activity = start();
        ComponentName dummy = new ComponentName(app, DummyLauncherActivity.class);
        // With no preferred home activity, the row starts a MAIN/HOME intent.
        // DummyLauncherActivity must keep its default enabled state, so the row does not toggle
        // that component to raise the chooser.
        click(activity, R.id.pref_set_launcher);
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                app.getPackageManager().getComponentEnabledSetting(dummy));

        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        // Registering MainLauncherActivity as the preferred HOME activity makes the app the
        // default. The row then starts nothing and only shows a toast.
        app.getPackageManager().addPreferredActivity(filter, IntentFilter.MATCH_CATEGORY_EMPTY, null,
                new ComponentName(app, "com.alrivia.launcher.MainLauncherActivity"));
        click(activity, R.id.pref_set_launcher);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("IOS Launcher is default. Use home button.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rateOpensTheWebStorePageWithoutAStoreAppAndFeedbackOpensMail() {
        // With checkActivities(true), Robolectric's startActivity throws ActivityNotFoundException
        // for any intent no installed activity resolves. Only an https browser and a mailto
        // handler are added, so the rate button can succeed only with the web page, not a store
        // app.
        shadowOf(app).checkActivities(true);
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter sendTo = new IntentFilter(Intent.ACTION_SENDTO);
        sendTo.addCategory(Intent.CATEGORY_DEFAULT);
        sendTo.addDataScheme("mailto");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, sendTo);

        LauncherSettingsActivity activity = start();
        click(activity, R.id.pref_rate);
        RateDialogFragment rate = (RateDialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag("missiles");
        Dialog dialog = rate.getDialog();
        assertTrue(dialog.isShowing());

        dialog.findViewById(R.id.rate_button).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(),
                shadowOf(activity).getNextStartedActivity().getDataString());
        // Resolution checking is switched off before the feedback tap, so the chooser intent is
        // recorded whether or not it resolves.
        shadowOf(app).checkActivities(false);
        dialog.findViewById(R.id.feedback_text).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a mailto intent whose address is followed by a subject query
        // parameter.
        Intent feedback = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(feedback.getDataString().startsWith("mailto:feedback@mail.example?subject="));
    }

    @Test
    @Config(shadows = HomeWallpaperShadow.class)
    public void photoIsCroppedToTheScreenBlurredAndSet() throws Exception {
        // The storage permission is granted up front so that the gallery option goes straight to
        // the pick intent.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LauncherSettingsActivity activity = start();
        click(activity, R.id.pref_wallpaper);
        Dialog chooser = ShadowDialog.getLatestDialog();
        // The chooser gets 100 ms of looper time before its rows are searched. findText returns
        // the label's TextView, and the click goes to its parent, the row that holds the handler.
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        ((View) findText(chooser.getWindow().getDecorView(), "Photo from gallery").getParent())
                .performClick();
        ShadowLooper.idleMainLooper();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        // A landscape photo: a red band in the middle of a blue picture.
        Bitmap photo = Bitmap.createBitmap(1200, 600, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        canvas.drawColor(Color.BLUE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        // The photo is a 1200x600 blue image with a red band from x 500 to 700. The band spans the
        // centre at x 600, so a centred crop has red in its middle and blue near its edges.
        canvas.drawRect(500, 0, 700, 600, red);
        File photoFile = new File(app.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photoFile)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The pick result hands back a file URI to the photo, and the activity is expected to
        // start UCrop with it next.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(photoFile)));

        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(UCropActivity.class.getName(), crop.getComponent().getClassName());
        // UCropActivity really runs with the crop intent and its Done action is tapped. Its result
        // intent is then passed back to the settings activity as the crop result.
        UCropActivity cropActivity = Robolectric.buildActivity(UCropActivity.class, crop).setup().get();
        findText(cropActivity.getWindow().getDecorView(), "Done").performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(cropActivity).getResultCode());
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK,
                shadowOf(cropActivity).getResultIntent());

        // Cropped to the screen's ratio from the photo's middle.
        android.graphics.Point screen = new android.graphics.Point();
        activity.getWindowManager().getDefaultDisplay().getRealSize(screen);
        Uri cropped = com.yalantis.ucrop.UCrop.getOutput(shadowOf(cropActivity).getResultIntent());
        Bitmap result;
        try (java.io.InputStream in = new java.io.FileInputStream(cropped.getPath())) {
            result = BitmapFactory.decodeStream(in);
        }
        // Taking a 9:16 screen as an example, the crop of the 600-high photo is at most about
        // 337x600 and centred at x 600, so it spans about x 431 to 769. That puts red in its
        // middle and blue at x 2. The ratio must match the screen's within 0.01, and the height
        // may not exceed the screen.
        assertEquals((float) screen.x / screen.y, (float) result.getWidth() / result.getHeight(), 0.01f);
        assertTrue(result.getHeight() <= screen.y);
        int middle = result.getPixel(result.getWidth() / 2, result.getHeight() / 2);
        int edge = result.getPixel(2, result.getHeight() / 2);
        assertTrue(Color.red(middle) > 200 && Color.blue(middle) < 60);
        assertTrue(Color.blue(edge) > 200 && Color.red(edge) < 60);
        // The system wallpaper must have the same width as the cropped file, tying what was set to
        // the crop output.
        Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertEquals(result.getWidth(), wallpaper.getWidth());

        // The blur runs in the background and stores the blurred copy.
        File blurred = new File(android.os.Environment.getExternalStorageDirectory(), "ioslock/blurred.jpg");
        // The stored key is AppPreferences's class name followed by the blurred-wallpaper suffix.
        String blurredKey = AppPreferences.class.getName() + ".preferences_key.blurred_wallpaper_image";
        // The loop polls up to 200 times at 25 ms, about 5 s, and runs the main looper each time
        // until the blur stores the file's URI. It ends early once the value appears.
        for (int i = 0; i < 200 && AppPreferences.getString(app, blurredKey, null) == null; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(Uri.fromFile(blurred).toString(), AppPreferences.getString(app, blurredKey, null));
        // Blurred: the red band and the blue sides bleed into each other.
        Bitmap blur = BitmapFactory.decodeFile(blurred.getPath());
        int blurMiddle = blur.getPixel(blur.getWidth() / 2, blur.getHeight() / 2);
        int blurEdge = blur.getPixel(0, blur.getHeight() / 2);
        // Blue showing in the band's middle and red at the edge prove that the two areas mixed;
        // the sharp crop had less than 60 blue in its middle.
        assertTrue(Color.blue(blurMiddle) > 30 && Color.red(blurEdge) > 15);

        // The home screen shows it.
        MainLauncherActivity home = TestApps.startHomeUntilGrid().get();
        // startHomeUntilGrid waits until the home grid has items. The background ImageView must
        // then hold a bitmap that sameAs finds equal in size, config and pixels to the wallpaper
        // just set.
        Bitmap background = ((android.graphics.drawable.BitmapDrawable)
                ((android.widget.ImageView) home.findViewById(R.id.background)).getDrawable()).getBitmap();
        assertTrue(background.sameAs(wallpaper));
    }
}
