/*
 * Shows three toggles, for write-settings access, notification-listener access and the camera,
 * each checked at start according to the current state. Turning a toggle on asks for its
 * permission only if it is missing: write-settings and notification access open system screens for
 * a result (123 and 124), and the camera uses a runtime request (125). Each result refreshes its
 * own toggle and then shows the finish layout once all three are granted. Tapping the finish view
 * closes the activity.
 */
package com.alrivia.launcher.ui.settings;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;

import com.library.controlcenter.notifications.MusicNotificationService;
import com.library.controlcenter.util.PermissionUtils;
import com.alrivia.ios.launcher.R;
import com.alrivia.launcher.ui.view.CustomPreferenceView;

/**
 * Asks the user for the permissions the control center needs.
 */

public class ControlCenterPermissionsRequestActivity extends Activity implements CustomPreferenceView.PreferenceListener {

    private CustomPreferenceView notificationPref, writeSettingsPref, cameraPref;
    private View finishView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        writeSettingsPref = findViewById(R.id.tutorial_writeSettings);
        notificationPref = findViewById(R.id.tutorial_notifications);
        cameraPref = findViewById(R.id.tutorial_camera);
        finishView = findViewById(R.id.tutorial_finish);

        finishView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        writeSettingsPref.setOnPreferenceListener(this);
        notificationPref.setOnPreferenceListener(this);
        cameraPref.setOnPreferenceListener(this);

        // updateFinishLayout is not called here; it runs only from the two result callbacks.
        writeSettingsPref.setChecked(PermissionUtils.hasWriteSettingsPermission(this));
        notificationPref.setChecked(PermissionUtils.isNotificationListenerEnabled(this, MusicNotificationService.class));
        cameraPref.setChecked(PermissionUtils.hasCameraPermission(this));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // These codes match the ones passed in onPreferenceToggled.
        switch (requestCode) {
            case 123: // write settings
                writeSettingsPref.setChecked(PermissionUtils.hasWriteSettingsPermission(this));
                break;
            case 124: // notification listener
                notificationPref.setChecked(PermissionUtils.isNotificationListenerEnabled(this, MusicNotificationService.class));
                break;
        }

        // This runs for every request code, so coming back from either settings screen rechecks
        // all three permissions.
        updateFinishLayout();
    }

    private void updateFinishLayout() {
        // This checks the live permission state, not the toggles, and stops at the first one
        // missing.
        if (PermissionUtils.hasCameraPermission(this)
                && PermissionUtils.isNotificationListenerEnabled(this, MusicNotificationService.class)
                && PermissionUtils.hasWriteSettingsPermission(this)) {
            // Nothing here hides the layout again once it is shown.
            findViewById(R.id.tutorial_finish_layout).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 125: // camera
                // The state is queried again rather than read from grantResults.
                cameraPref.setChecked(PermissionUtils.hasCameraPermission(this));
                break;
        }

        updateFinishLayout();
    }

    @Override
    public void onPreferenceToggled(CustomPreferenceView pref, boolean toggled) {
        // Turning a toggle off does nothing; no permission is revoked.
        if (!toggled) {
            return;
        }

        if (pref == writeSettingsPref) {
            if (!PermissionUtils.hasWriteSettingsPermission(this)) {
                startActivityForResult(PermissionUtils.createWriteSettingsIntent(this), 123);
            }
        } else if (pref == notificationPref) {
            if (!PermissionUtils.isNotificationListenerEnabled(this, MusicNotificationService.class)) {
                // When the user comes back, onActivityResult runs with 124 and refreshes this
                // toggle.
                startActivityForResult(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"), 124);
            }
        } else if (pref == cameraPref) {
            if (!PermissionUtils.hasCameraPermission(this)) {
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.CAMERA }, 125);
            }
        }
    }
}
