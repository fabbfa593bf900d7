/*
 * Walks ControlCenterPermissionsRequestActivity through its three grant flows: write settings,
 * notification listener access and the camera. It checks that the finish area stays hidden until
 * all three hold. Each step toggles a row's switch, reads the intent or permission request the
 * activity raised, grants that permission through Robolectric's app ops, secure settings or
 * permission state, and then sends the result back. Two of the three results come back as
 * RESULT_CANCELED, so the activity has to re-check the real grant state rather than trust the
 * result code.
 */
package com.alrivia.launcher.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Process;
import android.provider.Settings;
import android.view.View;

import com.alrivia.ios.launcher.R;
import com.library.controlcenter.notifications.MusicNotificationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J15: the wizard toggles each permission's grant flow and shows Finish once all three hold. */
@RunWith(RobolectricTestRunner.class)
public class ControlCenterPermissionsRequestActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each row is found by its own id, and its switch by preference_switch inside that row, since
     * several rows use that same switch id.
     */
    private static void toggle(Activity activity, int rowId) {
        activity.findViewById(rowId).findViewById(R.id.preference_switch).performClick();
    }

    @Test
    public void grantingAllThreeShowsTheFinishArea() {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Write-settings is set to MODE_ERRORED before the activity is built, so the activity
        // starts with that permission missing.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                app.getPackageName(), AppOpsManager.MODE_ERRORED);
        ControlCenterPermissionsRequestActivity activity =
                Robolectric.buildActivity(ControlCenterPermissionsRequestActivity.class).setup().get();
        View finishLayout = activity.findViewById(R.id.tutorial_finish_layout);
        assertEquals(View.GONE, finishLayout.getVisibility());

        toggle(activity, R.id.tutorial_writeSettings);
        Intent writeSettings = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(appOps).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // The result is RESULT_CANCELED, so the activity can see the grant only by querying app
        // ops again. With one of three granted, the finish area stays gone.
        shadowOf(activity).receiveResult(writeSettings, Activity.RESULT_CANCELED, null);
        assertEquals(View.GONE, finishLayout.getVisibility());

        toggle(activity, R.id.tutorial_notifications);
        Intent access = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", access.getAction());
        // Notification access counts as granted once the service's flattened component name
        // appears in the enabled_notification_listeners secure setting.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, MusicNotificationService.class).flattenToString());
        shadowOf(activity).receiveResult(access, Activity.RESULT_CANCELED, null);
        assertEquals(View.GONE, finishLayout.getVisibility());

        toggle(activity, R.id.tutorial_camera);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.CAMERA, asked[0]);
        // The camera permission is granted in the shadow before the callback is delivered, so the
        // activity sees it both in the results array and through a permission check.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(125, asked,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The third grant is the one that brings up the finish area.
        assertEquals(View.VISIBLE, finishLayout.getVisibility());

        // Tapping finish closes the wizard.
        activity.findViewById(R.id.tutorial_finish).performClick();
        assertEquals(true, activity.isFinishing());
    }
}
