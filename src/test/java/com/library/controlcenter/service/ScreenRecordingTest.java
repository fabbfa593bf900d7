package com.library.controlcenter.service;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Environment;

import com.alrivia.launcher.TestApps;
import com.library.controlcenter.R;
import com.library.controlcenter.util.record.RequestPermissionsActivity;
import com.library.controlcenter.util.record.ScreenRecorder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreenRecordingTest {

    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(zone);
    }

    /**
     * J20 (premium): the record tile asks for storage and the capture consent, records to an MP4
     * in Movies/ControlCenter with the recording notification, and stops from the notification:
     * its path is toasted. Robolectric has no screen encoder: its MediaRecorder runs the
     * recorder's states without writing frames, the consent's projection is a stand-in binder the
     * way the system's consent screen hands one back, and its MediaScannerConnection never
     * connects, so the scan is not seen here. The recording is made in the afternoon (a time zone
     * picked for it): its name carries the 24-hour time, so it can't take a morning recording's
     * name; when it stops, its recorder is released.
     */
    @Test
    public void recordTileRecordsTheScreenToAnMp4() throws Exception {
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        int offset = 15 - utcHour > 14 ? 15 - utcHour - 24 : 15 - utcHour;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.US, "GMT%+d", offset)));
        Application app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        TestApps.buyPremium();
        PanelDriver driver = new PanelDriver();
        ControlCenterView panel = driver.open();

        // the tile asks for the permissions first
        panel.findViewById(R.id.control_settings).performClick();
        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals(RequestPermissionsActivity.class.getName(), request.getComponent().getClassName());

        ActivityController<RequestPermissionsActivity> permissions =
                Robolectric.buildActivity(RequestPermissionsActivity.class, request).setup();
        ShadowActivity shadowActivity = shadowOf(permissions.get());
        ShadowActivity.PermissionsRequest asked = shadowActivity.getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);

        // the user allows storage, then the capture consent is asked
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permissions.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult consent = shadowActivity.getNextStartedActivityForResult();
        assertNotNull("capture consent asked", consent);

        // the user consents: the result carries the projection
        shadowActivity.receiveResult(consent.intent, Activity.RESULT_OK, consentResult());
        assertTrue(permissions.get().isFinishing());
        PanelHarness.idle(500);

        // recording: MP4 in Movies/ControlCenter, notification with its stop action, active tile
        ControlService service = driver.controller.get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull("recording notification", notification);
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Control Panel is recording",
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertNull("the panel collapsed for the recording", PanelHarness.window(ControlCenterView.class));
        ScreenRecorder recorder = ReflectionHelpers.getField(panel, "screenRecorder");
        MediaRecorder mediaRecorder = ReflectionHelpers.getField(recorder, "mediaRecorder");

        // stop from the notification
        notification.contentIntent.send();
        PanelHarness.idle(500);
        assertTrue(shadowOf(service).isForegroundStopped());
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.startsWith("Video @ "));
        String output = toast.substring("Video @ ".length());
        File movies = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "ControlCenter");
        assertEquals(movies.getAbsolutePath(), new File(output).getParent());
        assertTrue(output, new File(output).getName().matches(".+ \\d{4}-\\d\\d-\\d\\d 1[56]_\\d\\d_\\d\\d\\.mp4"));
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(mediaRecorder).getState());
    }

    /** A projection taken back (null) leaves the recorder without one, not with the stopped one. */
    @Test
    public void withdrawnProjectionIsNotKept() {
        Application app = RuntimeEnvironment.getApplication();
        MediaProjectionManager manager = (MediaProjectionManager) app.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        ScreenRecorder recorder = new ScreenRecorder(app).setRecordingListener(path -> { });
        recorder.setMediaProjection(manager.getMediaProjection(Activity.RESULT_OK, consentResult()));
        assertTrue(recorder.isReadyForVideo());

        recorder.setMediaProjection(null);
        assertTrue(recorder.hasNoProjection());
        assertFalse(recorder.isReadyForVideo());
    }

    /** The consent screen's result: the projection's binder under EXTRA_MEDIA_PROJECTION. */
    private static Intent consentResult() {
        final Binder binder = new Binder();
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(
                IMediaProjection.class.getClassLoader(), new Class<?>[]{IMediaProjection.class},
                (proxy, method, args) -> answer(binder, method, args));
        binder.attachInterface(projection, IMediaProjection.class.getName());
        Intent data = new Intent();
        data.putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
        return data;
    }

    private static Object answer(Binder binder, Method method, Object[] args) {
        switch (method.getName()) {
            case "asBinder": return binder;
            case "isValid":
            case "canProjectVideo": return true;
            case "applyVirtualDisplayFlags": return args[0];
            case "hashCode": return System.identityHashCode(binder);
            case "equals": return args[0] == binder;
            case "toString": return "projection";
        }
        Class<?> type = method.getReturnType();
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        return null;
    }
}
