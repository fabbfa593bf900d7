/*
 * Before each test, the holder's stored consent is cleared, a recording is requested with a
 * callback that collects every answer, and the permission screen is built from the intent the
 * holder started; its first request must be for storage. Each test then denies storage. With a
 * rationale to show, the callback gets one null and the screen finishes. Otherwise a dialog offers
 * the app settings: its confirm waits for the settings' answer and then asks for capture consent
 * without reporting, while its cancel reports one null.
 */
package com.library.controlcenter.util.record;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjection;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The storage step of the recording's permission screen: where the recording can't go on, the
 * holder's callback hears it once; the settings dialog's confirm waits for the settings' answer.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestPermissionsActivityTest {

    private Application app;
    /**
     * Collects every value the callback receives, so a size above one would show a repeated
     * report.
     */
    private final List<MediaProjection> answers = new ArrayList<>();
    private ActivityController<RequestPermissionsActivity> screen;
    private ShadowActivity.PermissionsRequest asked;

    @Before
    public void requestRecording() {
        app = RuntimeEnvironment.getApplication();
        // no consent kept from earlier recordings
        MediaPermissionHolder.getInstance().onPermissionResult(app, null);
        MediaPermissionHolder.getInstance().requestScreenRecordingPermission(app,
                new MediaPermissionHolder.ProjectionCallback() {
                    @Override
                    public void onProjectionReady(MediaProjection projection) {
                        answers.add(projection);
                    }
                });
        // The holder started the screen through the application; the test builds the activity from
        // that same intent.
        Intent start = shadowOf(app).getNextStartedActivity();
        screen = Robolectric.buildActivity(RequestPermissionsActivity.class, start).setup();
        // setup() runs the activity through onCreate, onStart and onResume, and the request it
        // makes there is read back through the shadow.
        asked = shadowOf(screen.get()).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
    }

    @Test
    public void deniedStorageReportsNoRecordingOnce() {
        // With a rationale to show, the denial ends the request at once instead of offering the
        // settings dialog.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        deny();
        assertEquals(1, answers.size());
        assertNull(answers.get(0));
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void settingsDialogWaitsForTheSettingsAnswer() {
        deny();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("settings dialog", dialog);
        assertTrue("nothing reported yet", answers.isEmpty());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the looper so work posted by the click has happened before the started activity is
        // read.
        ShadowLooper.idleMainLooper();
        ShadowActivity shadow = shadowOf(screen.get());
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertFalse("still waiting for the settings", screen.get().isFinishing());

        // the user allowed storage in the settings: the capture consent comes next
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A result code of 0 is RESULT_CANCELED, so the screen decides from the now granted
        // permission and not from the code.
        shadow.receiveResult(settings.intent, 0, null);
        assertNotNull("capture consent asked", shadow.getNextStartedActivityForResult());
        assertTrue(answers.isEmpty());
    }

    @Test
    public void settingsDialogCancelledReportsNoRecordingOnce() {
        deny();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, answers.size());
        assertNull(answers.get(0));
        assertTrue(screen.get().isFinishing());
    }

    /**
     * Answers the last request with one denial and runs the looper, so any dialog, finish or
     * callback posted from it has happened before the caller checks.
     */
    private void deny() {
        screen.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper();
    }
}
