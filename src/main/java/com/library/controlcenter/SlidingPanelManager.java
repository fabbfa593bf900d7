/*
 * Carries out the quick-setting actions of a ControlCenterView panel and reports each resulting
 * state back to it. The constructor registers this object as the panel's action and apps listener,
 * then pushes the current rotation-lock and do-not-disturb states so the panel starts in sync.
 * Toggles change system settings directly: rotation through the accelerometer rotation setting,
 * do-not-disturb through the interruption filter on API 23+ or the ringer mode below it, and the
 * flashlight through the camera torch. App shortcuts only build an Intent and hand it to the
 * IntentCallback, which must be set before any open method runs.
 */
package com.library.controlcenter;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.library.controlcenter.otherapps.AppItem;
import com.library.controlcenter.service.ControlCenterView;
import com.library.controlcenter.util.IntentFactory;
import com.library.controlcenter.util.PermissionUtils;
import com.library.controlcenter.util.PreferenceStore;

import java.util.List;

public class SlidingPanelManager implements ControlCenterView.PanelActionListener, ControlCenterView
        .AppsListener {
    private ControlCenterView panel;
    private Context context;

    private String tag = "SlidingPanelManager";
    /**
     * Flashlight state is tracked here rather than read from the camera, so it starts false and
     * changes only through onFlashlightToggled.
     */
    private boolean flashlightOn = false;
    private IntentCallback callback;
    private AudioManager audioManager;
    /**
     * Holds the camera opened for the torch on pre-M devices so disableFlashlight can stop and
     * release it.
     */
    private Camera hardwareCamera;

    public void setCallback(IntentCallback callback) {
        this.callback = callback;
    }

    public SlidingPanelManager(Context context, ControlCenterView panel) {
        this.context = context;
        this.panel = panel;

        panel.setSlidingPanelActionListener(this);
        panel.setSlidingPanelAppsListener(this);

        init();
    }

    private void init() {
        audioManager = (AudioManager) context.getSystemService(Context
                .AUDIO_SERVICE);
        refreshScreenRotation();
        refreshDndStatus();
    }

    private void refreshDndStatus() {
        panel.setDndStatus(isDndActive());
    }

    /**
     * Uses the same branch as onDndToggled, so the state shown matches the mechanism the toggle
     * changes: the interruption filter on API 23+ and the ringer mode below it.
     */
    private boolean isDndActive() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return isInterruptionFilterNone();
        } else {
            return isRingerSilent();
        }
    }

    private boolean isRingerSilent() {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = audio.getRingerMode();
        if (ringerMode == AudioManager.RINGER_MODE_SILENT) {
            return true;
        } else {
            return false;
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean isInterruptionFilterNone() {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context
                .NOTIFICATION_SERVICE);
        int currentFilter = notificationManager.getCurrentInterruptionFilter();
        // Only the NONE filter counts as active, so priority-only or alarms-only filters report
        // false.
        if (currentFilter == NotificationManager.INTERRUPTION_FILTER_NONE) {
            return true;
        }
        return false;
    }

    private void refreshScreenRotation() {
        panel.setScreenRotationState(isRotationLocked());
    }

    @Override
    public void onDndToggled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            toggleDndMode();
        } else {
            toggleRingerMode();
        }
    }

    // since DND is only available for android 6+
    private void toggleRingerMode() {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audio != null) {
            int ringerMode = audio.getRingerMode();
            // Vibrate and normal both count as not silent, so either one switches to silent.
            // Leaving silent always sets normal, not a previous vibrate mode.
            if (ringerMode != AudioManager.RINGER_MODE_SILENT) {
                audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                panel.setDndStatus(true);
            } else {
                audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                panel.setDndStatus(false);
            }
        }

    }

    @TargetApi(Build.VERSION_CODES.M)
    private void toggleDndMode() {
        // Both permission checks return early with a toast, leaving the filter and the panel state
        // unchanged.
        if (!PermissionUtils.hasWriteSettingsPermission(context)) {
            Toast.makeText(context, "WRITE_SETTINGS permission required.",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context
                .NOTIFICATION_SERVICE);

        // Without notification-policy access, setInterruptionFilter throws a SecurityException, so
        // this check must come before the change.
        if (!notificationManager.isNotificationPolicyAccessGranted()) {
            Toast.makeText(context, "ACCESS_NOTIFICATION_POLICY permission required.",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        int currentFilter = notificationManager.getCurrentInterruptionFilter();
        // Any filter other than NONE, including priority-only, switches to NONE, and NONE switches
        // back to ALL.
        if (currentFilter != NotificationManager.INTERRUPTION_FILTER_NONE) {
            notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE);
            panel.setDndStatus(true);
        } else {
            notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
            panel.setDndStatus(false);
        }
    }

    @Override
    public void onRotationToggled() {
        // Writing Settings.System needs the WRITE_SETTINGS grant, so without it the method stops
        // after a toast and does not call putInt.
        if (!PermissionUtils.hasWriteSettingsPermission(context)) {
            Toast.makeText(context, "WRITE_SETTINGS permission required.",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // Flips the setting: when locked (any value but 1) it writes 1 to enable auto-rotation,
        // otherwise it writes 0.
        if (isRotationLocked()) {
            Settings.System.putInt(context.getContentResolver(), Settings.System
                    .ACCELEROMETER_ROTATION, 1);
        } else {
            Settings.System.putInt(context.getContentResolver(), Settings.System
                    .ACCELEROMETER_ROTATION, 0);
        }
        // Re-reads the setting instead of assuming the write took effect, so the panel shows what
        // the system holds.
        panel.setScreenRotationState(isRotationLocked());
    }

    // true while the accelerometer rotation setting is not 1
    public boolean isRotationLocked() {
        // A missing setting defaults to 0 and therefore reports as locked.
        int autoRotation = Settings.System.getInt(context.getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 0);
        if (autoRotation == 1) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onFlashlightToggled() {
        // Without the camera grant the tap is ignored silently: no toast, and the flag and panel
        // stay unchanged.
        if (!PermissionUtils.hasCameraPermission(context)) {
            return;
        }
        // The flag and the panel are updated whatever the camera call did, because both helpers
        // catch and log their own errors.
        if (!flashlightOn) {
            enableFlashlight();
            flashlightOn = true;
            panel.setFlashLightStatus(true);
        } else {
            disableFlashlight();
            flashlightOn = false;
            panel.setFlashLightStatus(false);
        }
    }

    /**
     * On API 23+ the torch is set on the first id from getCameraIdList. CameraAccessException and
     * IllegalArgumentException are caught and logged, so the call returns without throwing.
     */
    public void enableFlashlight() {
        Log.d(tag, "Enable flash light");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            CameraManager camManager;
            camManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            try {
                String[] cameraIds = camManager.getCameraIdList();
                if (cameraIds != null && cameraIds.length > 0) {
                    camManager.setTorchMode(cameraIds[0], true);
                }

            } catch (CameraAccessException | IllegalArgumentException e) {
                Log.e(tag, "camera: " + e.getMessage());
            }

        } else {
            // Below API 23 the torch needs an open camera in torch flash mode with a running
            // preview, and it stays lit while hardwareCamera is held.
            try {
                hardwareCamera = Camera.open();
                Camera.Parameters cameraParams = hardwareCamera.getParameters();
                cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                hardwareCamera.setParameters(cameraParams);
                hardwareCamera.startPreview();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Follows the same split as enableFlashlight: camera2 turns the torch off on the first camera
     * id, while the legacy path stops and releases the camera kept in hardwareCamera, if any.
     */
    private void disableFlashlight() {
        Log.d(tag, "disableFlashlight");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            CameraManager camManager;
            camManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            try {
                String[] cameraIds = camManager.getCameraIdList();
                if (cameraIds != null && cameraIds.length > 0) {
                    camManager.setTorchMode(cameraIds[0], false);
                }
            } catch (CameraAccessException | IllegalArgumentException ignored) {
            }
        } else {
            try {
                // release the camera opened by enableFlashlight()
                if (hardwareCamera != null) {
                    hardwareCamera.stopPreview();
                    hardwareCamera.release();
                    hardwareCamera = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Turns a position in the saved app list into a launch intent. FLAG_ACTIVITY_NEW_TASK is added
     * because starting an activity from a context that is not an Activity needs it.
     */
    private Intent createPremiumAppIntent(int id) {
        List<AppItem> selectedApps = PreferenceStore.getSelectedApps(context);
        PackageManager pm = context.getPackageManager();
        // id indexes the saved selected-apps list; an out-of-range id throws, and a package that
        // is gone or has no launch activity gives a null intent, which the callback ignores.
        Intent launchIntent = pm.getLaunchIntentForPackage(selectedApps.get(id).getPackageName());
        if (launchIntent == null) return null;
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        com.debug.log.Logger.log(launchIntent.getPackage());
        // openPremiumApp passes this intent to the callback, which starts the app.
        return launchIntent;
    }

    /**
     * Each open method builds one intent through IntentFactory and passes it to callback, so a
     * null callback throws NullPointerException.
     */
    @Override
    public void openStopwatch() {
        callback.onIntentReady(IntentFactory.createTimerIntent());
    }

    @Override
    public void openCalculator() {
        callback.onIntentReady(IntentFactory.createCalculatorIntent(context));
    }

    @Override
    public void openCamera() {
        callback.onIntentReady(IntentFactory.createStillImageCameraIntent());
    }

    @Override
    public void openCalendar() {
        callback.onIntentReady(IntentFactory.createCalendarTimeIntent());
    }

    @Override
    public void openSettings() {
        callback.onIntentReady(IntentFactory.createSettingsIntent());
    }

    @Override
    public void openNavigation() {
        callback.onIntentReady(IntentFactory.createMapsIntent());
    }

    @Override
    public void openAlarm() {
        callback.onIntentReady(IntentFactory.createAlarmIntent());
    }

    @Override
    public void openAppSettings() {
        callback.onIntentReady(IntentFactory.createLauncherIntent(context));
    }

    @Override
    public void openPremiumApp(int id) {
        callback.onIntentReady(createPremiumAppIntent(id));
    }

    /**
     * Receives every intent the panel's shortcut actions produce, and the implementer decides how
     * to start it.
     */
    public interface IntentCallback {
        void onIntentReady(Intent intent);
    }
}
