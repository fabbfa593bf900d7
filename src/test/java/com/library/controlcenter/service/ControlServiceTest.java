/*
 * Exercises the control-center overlay under Robolectric with native graphics, so that drawing
 * produces real pixels. setUp grants overlay, camera and storage permissions and
 * notification-policy access, and adds camera "0" before each test. PanelDriver builds the service
 * and opens the panel, and PanelHarness finds windows, idles the looper and takes snapshots. The
 * main test opens the panel once and walks through every tile, slider and shortcut, reopening the
 * panel whenever an action collapses it. The other tests cover self-stop without overlay
 * permission, the thumb's scale after a quick hide and show, chevron drawing, the screenshot
 * matrix on rotation, and ClippedView clip paths.
 */
package com.library.controlcenter.service;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.provider.AlarmClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.library.controlcenter.R;
import com.library.controlcenter.views.ClippedView;
import com.library.controlcenter.views.ControlCenterAppIcon;
import com.library.controlcenter.views.DragOutThumb;
import com.library.controlcenter.views.RotationAwareImageView;
import com.library.controlcenter.views.ToolbarStateView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ControlServiceTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The Do Not Disturb tile can change the interruption filter only while
        // notification-policy access is granted.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .setNotificationPolicyAccessGranted(true);
        // Camera "0" is the id whose torch mode the flashlight assertions read.
        CameraManager cameraManager = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        ((ShadowCameraManager) Shadow.extract(cameraManager)).addCamera("0",
                org.robolectric.shadows.ShadowCameraCharacteristics.newCameraCharacteristics());
    }

    /** A calculator app on the device, which the calculator shortcut finds by its category. */
    private void installCalculator() throws Exception {
        // The calculator shortcut resolves an implicit intent, and DEFAULT is the category such
        // resolution requires alongside APP_CALCULATOR.
        ComponentName calculator = new ComponentName("com.example.calc", "com.example.calc.Main");
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.addActivityIfNotPresent(calculator);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_APP_CALCULATOR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(calculator, filter);
    }

    /** J17: thumb, drag open, every tile and shortcut, Back collapses; a free user sees the ad. */
    @Test
    public void controlCenterOpensAndEveryTileActs() throws Exception {
        installCalculator();
        PanelDriver driver = new PanelDriver();
        OverlayControlView thumb = PanelHarness.window(OverlayControlView.class);
        assertNotNull("thumb window", thumb);
        assertEquals(View.VISIBLE, thumb.findViewById(R.id.viewThumb).getVisibility());
        assertNull("panel closed", PanelHarness.window(ControlCenterView.class));

        ControlCenterView panel = driver.open();
        assertNotNull("panel opened", panel);
        PanelHarness.snapshot("panel");

        // free user: the ad card is filled and shown
        TextView adTitle = panel.findViewById(R.id.native_ad_title);
        assertEquals(View.VISIBLE, panel.findViewById(R.id.nativeAdView).getVisibility());
        // No premium purchase happens in this test, so the free-user ad card must be filled.
        assertEquals("Sponsored app", adTitle.getText().toString());

        // Wi-Fi
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        boolean wifiBefore = wifi.isWifiEnabled();
        panel.findViewById(R.id.control_round_wifi).performClick();
        PanelHarness.idle(100);
        // The click flips the radio at once, but the toggle's own state follows only after the
        // state-change broadcast below.
        assertEquals(!wifiBefore, wifi.isWifiEnabled());
        // the system reports the radio's new state; the toggle follows it
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        PanelHarness.idle(100);
        assertEquals(!wifiBefore, ((ToolbarStateView) panel.findViewById(R.id.control_round_wifi)).getState());

        // Bluetooth
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        boolean btBefore = bluetooth.isEnabled();
        panel.findViewById(R.id.control_round_bluetooth).performClick();
        assertEquals(!btBefore, bluetooth.isEnabled());

        // airplane opens the wireless settings
        ShadowApplication shadowApp = shadowOf(app);
        panel.findViewById(R.id.control_round_airplane).performClick();
        // Airplane mode cannot be set directly, so the tile opens the wireless settings, which may
        // collapse the panel; hence the reopen.
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowApp.getNextStartedActivity().getAction());
        reopenIfClosed(driver);
        // Fetched again because reopening may attach a new panel view.
        panel = PanelHarness.window(ControlCenterView.class);

        // auto brightness toggles on and off again
        View auto = panel.findViewById(R.id.control_round_autobrightness);
        // Two clicks: the first switches to automatic and the second back to manual, and the
        // tile's state follows each time.
        auto.performClick();
        PanelHarness.idle(100);
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC,
                Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
        assertTrue(((ToolbarStateView) auto).getState());
        auto.performClick();
        PanelHarness.idle(100);
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL,
                Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
        assertFalse(((ToolbarStateView) auto).getState());

        // brightness slider: the user drags it to the top -> full brightness, manual mode
        drag(panel.findViewById(R.id.control_brightness));
        // 255 is the top of the brightness range. Dragging the slider also has to leave the mode
        // manual.
        assertEquals(255, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL,
                Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1));

        // volume slider sets the ring volume
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Starting at 1 means that reaching the maximum proves the slider wrote the volume.
        audio.setStreamVolume(AudioManager.STREAM_RING, 1, 0);
        drag(panel.findViewById(R.id.control_volume));
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_RING), audio.getStreamVolume(AudioManager.STREAM_RING));

        // rotation lock
        int rotation = Settings.System.getInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        panel.findViewById(R.id.control_rotate).performClick();
        // Flips the setting: 1 becomes 0, and anything else, including the missing default 0,
        // becomes 1.
        assertEquals(rotation == 1 ? 0 : 1,
                Settings.System.getInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, -1));

        // Do Not Disturb
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        panel.findViewById(R.id.control_disturb).performClick();
        assertEquals(NotificationManager.INTERRUPTION_FILTER_NONE, notifications.getCurrentInterruptionFilter());
        // A second click restores INTERRUPTION_FILTER_ALL, so the tile toggles and does not only
        // set.
        panel.findViewById(R.id.control_disturb).performClick();
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, notifications.getCurrentInterruptionFilter());

        // flashlight
        CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        panel.findViewById(R.id.control_flashlight).performClick();
        assertTrue(((ShadowCameraManager) Shadow.extract(cameras)).getTorchMode("0"));
        panel.findViewById(R.id.control_flashlight).performClick();
        assertFalse(((ShadowCameraManager) Shadow.extract(cameras)).getTorchMode("0"));

        // shortcuts start their intents (and collapse the panel)
        assertShortcut(driver, R.id.control_stopwatch, AlarmClock.ACTION_SET_TIMER);
        assertShortcut(driver, R.id.control_camera, MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
        assertShortcut(driver, R.id.control_alarm, AlarmClock.ACTION_SET_ALARM);
        // Calendar and navigation both start ACTION_VIEW intents; only the action is compared.
        assertShortcut(driver, R.id.control_calendar, Intent.ACTION_VIEW);
        assertShortcut(driver, R.id.control_navigation, Intent.ACTION_VIEW);
        // Resolves only because installCalculator registered a matching activity.
        assertShortcut(driver, R.id.control_calculator, Intent.ACTION_MAIN);
        assertShortcut(driver, R.id.control_settings, Settings.ACTION_SETTINGS);

        // the settings button opens this app's settings
        panel = driver.open();
        panel.findViewById(R.id.settings_button).performClick();
        Intent settings = shadowApp.getNextStartedActivity();
        assertEquals(app.getPackageName(), settings.getComponent().getPackageName());
        assertEquals("com.alrivia.launcher.ui.settings.LauncherSettingsActivity", settings.getComponent().getClassName());
        PanelHarness.idle(2000);
        assertNull("settings collapsed the panel", PanelHarness.window(ControlCenterView.class));

        // Back collapses
        panel = driver.open();
        // Sends a full down and up pair, as a real Back press does.
        panel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        panel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        PanelHarness.idle(2000);
        assertNull("Back collapsed the panel", PanelHarness.window(ControlCenterView.class));
        // Collapsing removes only the panel; the thumb window stays.
        assertNotNull(PanelHarness.window(OverlayControlView.class));
    }

    /** Without overlay permission the service stops itself and shows nothing. */
    @Test
    public void withoutOverlayPermissionTheServiceStopsItself() {
        // Must come before PanelDriver, which starts the service.
        ShadowSettings.setCanDrawOverlays(false);
        PanelDriver driver = new PanelDriver();
        assertTrue(shadowOf(driver.controller.get()).isStoppedBySelf());
        assertNull(PanelHarness.window(OverlayControlView.class));
    }

    /** J17: the thumb hidden with its shrink animation comes back full size when shown at once. */
    @Test
    public void thumbHiddenAnimatedShowsFullSizeWhenShownAgain() {
        new PanelDriver();
        OverlayControlView thumb = PanelHarness.window(OverlayControlView.class);
        // Idles 1 s so the shrink animation runs before the immediate show; scale must then be
        // back to exactly 1, with a delta of 0.
        thumb.host.setOverlayState(0, true);
        PanelHarness.idle(1000);
        thumb.host.setOverlayState(1, false);
        PanelHarness.idle(100);
        assertEquals(1f, thumb.getDragThumb().getScaleX(), 0f);
        assertEquals(1f, thumb.getDragThumb().getScaleY(), 0f);
    }

    /** J17: the panel's chevron stays hidden early in the drag and is drawn once it is open. */
    @Test
    public void dragChevronIsHiddenEarlyInTheDrag() {
        ControlCenterView panel = new PanelDriver().open();
        DragOutThumb chevron = panel.findViewById(R.id.viewDragThumb);
        // At half progress nothing may be drawn: zero opaque pixels. At full progress some pixels
        // are drawn.
        chevron.setProgress(0.5f);
        assertEquals(0, opaquePixels(chevron));
        chevron.setProgress(1f);
        assertTrue(opaquePixels(chevron) > 0);
    }

    /**
     * Draws the view into an ARGB_8888 bitmap and counts pixels with alpha above 0. The view must
     * be laid out, because createBitmap rejects a zero width or height.
     */
    private static int opaquePixels(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int count = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if (Color.alpha(bitmap.getPixel(x, y)) > 0) count++;
            }
        }
        return count;
    }

    /** J17: a screenshot shown behind the panel turns with the display. */
    @Test
    public void screenshotBehindThePanelFollowsTheDisplayRotation() {
        ControlCenterView panel = new PanelDriver().open();
        // A 100 by 200 portrait bitmap given as if it were the captured screenshot.
        panel.onScreenshotCaptured(Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888));
        RotationAwareImageView background = null;
        for (RotationAwareImageView view : PanelHarness.views(panel, RotationAwareImageView.class)) {
            // Keeps the last image view that has a drawable and MATRIX scaling, which the test
            // takes as the background.
            if (view.getDrawable() != null && view.getScaleType() == ImageView.ScaleType.MATRIX) background = view;
        }
        assertNotNull(background);
        float[] before = new float[9];
        background.getImageMatrix().getValues(before);
        // Without rotation the matrix has no skew.
        assertEquals(0f, before[Matrix.MSKEW_X], 0f);

        shadowOf(background.getDisplay()).setRotation(Surface.ROTATION_90);
        // Re-measures at the same size; the test relies on measuring to make the view rebuild its
        // matrix for the new rotation.
        background.measure(View.MeasureSpec.makeMeasureSpec(background.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(background.getHeight(), View.MeasureSpec.EXACTLY));
        float[] after = new float[9];
        background.getImageMatrix().getValues(after);
        assertTrue("a quarter turn swaps the axes", after[Matrix.MSKEW_X] != 0f);
        // A 90° rotation has cos 0 and sin ±1, so the scale-X entry drops to about 0 while the
        // skew-X entry carries the scale.
        assertEquals(0f, after[Matrix.MSCALE_X], 1e-4f);
    }

    /**
     * J17: a ClippedView punches its listed sibling icons out of its fill. Right after a layout it
     * draws before them, and it shifts each icon's path by the icon's position itself.
     */
    @Test
    public void iconGivesClippedViewItsShapeBeforeItDraws() {
        FrameLayout parent = new FrameLayout(app);
        // The fill lists control_rotate through clipViewIds. It is 200 by 200, with a 40 by 40
        // icon of that id placed at (60, 60).
        ClippedView fill = new ClippedView(app, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.clipViewIds, "control_rotate").build());
        parent.addView(fill, new FrameLayout.LayoutParams(200, 200));
        ControlCenterAppIcon icon = new ControlCenterAppIcon(app, Robolectric.buildAttributeSet().build());
        icon.setId(R.id.control_rotate);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(40, 40);
        params.leftMargin = 60;
        params.topMargin = 60;
        parent.addView(icon, params);
        parent.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, 200, 200);

        // Asked for right after layout and before any draw, the path must already exist.
        Path path = icon.getClipPath(fill);
        assertNotNull("the icon has not drawn yet", path);
        RectF bounds = new RectF();
        path.computeBounds(bounds, true);
        // Bounds of (0, 0, 40, 40) show the path is in the icon's own coordinates and is not
        // shifted by the 60 px margins.
        assertEquals(new RectF(0, 0, 40, 40), bounds);
    }

    private void reopenIfClosed(PanelDriver driver) {
        // Gives any collapse 2 s to finish before checking whether the panel is still attached.
        PanelHarness.idle(2000);
        if (PanelHarness.window(ControlCenterView.class) == null) driver.open();
    }

    private void assertShortcut(PanelDriver driver, int id, String action) {
        ControlCenterView panel = PanelHarness.window(ControlCenterView.class);
        if (panel == null) panel = driver.open();
        panel.findViewById(id).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        // On failure the message names the resource, for example "control_alarm started nothing";
        // a null action skips the action check.
        assertNotNull(app.getResources().getResourceEntryName(id) + " started nothing", started);
        if (action != null) assertEquals(action, started.getAction());
        // An activity started from outside an Activity needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        PanelHarness.idle(2000);
        assertNull("shortcut collapsed the panel", PanelHarness.window(ControlCenterView.class));
    }

    /** A finger drags the vertical bar from its bottom to its top. */
    private static void drag(View bar) {
        long t = SystemClock.uptimeMillis();
        int h = bar.getHeight();
        assertTrue("bar laid out", h > 0);
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, h - 1, 0);
        MotionEvent move = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, h / 2f, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 0, 0);
        bar.dispatchTouchEvent(down);
        bar.dispatchTouchEvent(move);
        bar.dispatchTouchEvent(up);
        PanelHarness.idle(100);
    }
}
