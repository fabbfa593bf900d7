/*
 * Collects runtime permissions, then asks the system for screen capture consent and forwards the
 * outcome to MediaPermissionHolder. onCreate asks for storage permission, and for the microphone
 * when mic recording is enabled; if nothing is missing it goes straight to the capture prompt.
 * onRequestPermissionsResult aborts on a refusal that can still be re-asked, offers a settings
 * dialog on a permanent refusal, and only logs a microphone refusal. The capture result is handled
 * in onActivityResult, which hands the Intent or null to the holder and finishes. Local broadcasts
 * mark the start and end of the system permission dialog for another component.
 */
package com.library.controlcenter.util.record;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.library.controlcenter.R;
import com.library.controlcenter.util.AppPreferences;
import com.library.controlcenter.util.PermissionUtils;

public class RequestPermissionsActivity extends AppCompatActivity {
    // custom result code reported when the screen capture intent could not be started
    @SuppressWarnings("FieldCanBeLocal")
    private final int errorCode = 3;
    private static final int REQUEST_CODE_SCREEN_RECORDING = 1000;
    private static final int REQUEST_CODE_STORAGE = 444;
    private static final int REQUEST_CODE_PERMISSIONS = 2143;
    /**
     * Set when the settings dialog launches app settings, so its dismiss listener keeps this
     * screen open for the result.
     */
    private boolean openedStorageSettings;

    /**
     * The holder passes an application context, and starting an activity from a non-Activity
     * context needs FLAG_ACTIVITY_NEW_TASK; EXCLUDE_FROM_RECENTS keeps this screen out of the
     * recents list.
     */
    static void start(Context context) {
        Intent intent = new Intent(context, RequestPermissionsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(0, 0);
        // A recreated instance has saved state, so it does not start a second permission or
        // capture request while the first is pending.
        if (savedInstanceState == null && requestMissingPermissions()) {
            startScreenCapture();
        }
    }

    /**
     * The settings dialog's confirm button opens the app's settings for REQUEST_CODE_STORAGE; the
     * dialog is dismissed right after, and this screen must wait for that result.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        if (requestCode == REQUEST_CODE_STORAGE) openedStorageSettings = true;
        super.startActivityForResult(intent, requestCode, options);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_SCREEN_RECORDING) {
            // On RESULT_OK the holder keeps the cloned Intent to build projections
            // later without prompting again.
            if (Activity.RESULT_OK == resultCode) {
                MediaPermissionHolder
                        .getInstance()
                        .onPermissionResult(this, (Intent) data.clone());
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Toast.makeText(this, getString(R.string.app_name) + ": Recording denied."
                        , Toast.LENGTH_SHORT).show();
                MediaPermissionHolder.getInstance().onPermissionResult(this, null);
            } else if (errorCode == resultCode) {
                Toast.makeText(this
                        , getString(R.string.app_name) + ": Can't obtain recording permission."
                        , Toast.LENGTH_LONG).show();
                MediaPermissionHolder.getInstance().onPermissionResult(this, null);
            }
            finish();
        } else if (requestCode == REQUEST_CODE_STORAGE) {
            // Back from app settings: storage is checked again, because the user may have granted
            // it there.
            if (PermissionUtils.hasStoragePermission(this)) {
                startScreenCapture();
            } else {
                Toast.makeText(this, getString(R.string.app_name) + ": Permission denied."
                        , Toast.LENGTH_SHORT).show();
                MediaPermissionHolder.getInstance().onPermissionResult(this, null);
                finish();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Ends the requesting phase that requestMissingPermissions announced with the TIMED
        // broadcast.
        if (REQUEST_CODE_PERMISSIONS == requestCode) {
            // ControlService.BROADCAST_ACTION_REQUESTING_PERMISSION_END
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(
                    "ControlService.BROADCAST_ACTION_REQUESTING_PERMISSION_END"));
            boolean showSettingsDialog = false;
            boolean microphoneDenied = false;
            // A microphone refusal is only recorded. Any other refused permission either aborts at
            // once, when the system would still show the rationale, or marks the settings dialog.
            // Example: storage refused with "don't ask again" gives a false rationale check and
            // leads to the dialog.
            for (int i = 0; i < permissions.length; i++) {
                if (permissions[i].equals(Manifest.permission.RECORD_AUDIO)) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        microphoneDenied = true;
                    }
                    continue;
                }
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                        Toast.makeText(this, getString(R.string.app_name) + ": Permission denied."
                                , Toast.LENGTH_SHORT).show();
                        Log.e("PermReqActivity", "onRequestPermissionsResult: denied " + permissions[i]);
                        // The recording can't go on: the holder's callback gets a null grant.
                        MediaPermissionHolder.getInstance().onPermissionResult(this, null);
                        // The return stops the loop, so a later entry cannot still start capture.
                        finish();
                        return;
                    } else {
                        Log.e("PermReqActivity", "onRequestPermissionsResult: denied (no dialog) :" + permissions[i]);
                        showSettingsDialog = true;
                    }
                }
            }

            // The dialog's result arrives in onActivityResult with REQUEST_CODE_STORAGE;
            // dismissing it without opening the settings ends this screen.
            if (showSettingsDialog) {
                AlertDialog settingsDialog = PermissionUtils.PermissionDialogs.createPermissionDialog(this, REQUEST_CODE_STORAGE);
                settingsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // When the dismiss follows the confirm button, startActivityForResult has
                        // already set the flag and this screen waits for onActivityResult.
                        if (!openedStorageSettings) {
                            MediaPermissionHolder.getInstance().onPermissionResult(RequestPermissionsActivity.this, null);
                            finish();
                        }
                    }
                });
                settingsDialog.show();
            } else {
                // A microphone refusal does not block recording; capture still starts.
                if (microphoneDenied)
                    Log.d("PermReqActivity", "onRequestPermissionsResult: microphone permission is denied.");
                startScreenCapture();
            }
        }
    }

    // returns true when all required permissions are already granted
    private boolean requestMissingPermissions() {
        // The microphone is only requested when mic recording is enabled in preferences.
        @SuppressLint("InlinedApi")
        String[] requiredPermissions = AppPreferences.isMicRecordingEnabled(this) ?
                new String[]{Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE} :
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};

        String[] missingPermissions = PermissionUtils.getMissingPermissions(this, requiredPermissions);
        if (missingPermissions.length > 0) {
            // ControlService.BROADCAST_ACTION_REQUESTING_PERMISSION_TIMED
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(
                    "ControlService.BROADCAST_ACTION_REQUESTING_PERMISSION_TIMED"));
            ActivityCompat.requestPermissions(this, missingPermissions
                    , REQUEST_CODE_PERMISSIONS);
            // false tells onCreate to wait: capture then starts from onRequestPermissionsResult.
            return false;
        }
        return true;
    }

    /**
     * Shows the system capture consent; its answer arrives in onActivityResult under
     * REQUEST_CODE_SCREEN_RECORDING.
     */
    private void startScreenCapture() {
        MediaProjectionManager mediaProjectionManager = (MediaProjectionManager)
                getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        try {
            startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(),
                    REQUEST_CODE_SCREEN_RECORDING);
            overridePendingTransition(0, 0);
        } catch (RuntimeException e) {
            Crashlytics.logException(e);
            // A failure to launch goes through the same result path with errorCode, so the holder
            // gets null and the screen finishes.
            onActivityResult(REQUEST_CODE_SCREEN_RECORDING, errorCode, null);
        }
    }
}
