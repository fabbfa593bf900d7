/*
 * Owns the app's two overlays: a ControlPanelManager for the notification panel and a
 * ControlServiceBridge for the sidebar, created or updated on each start command according to
 * saved preferences. A local receiver registered in onCreate toggles the notification panel. From
 * Android M up to but not including O, it also hides both overlays during a permission request,
 * optionally re-showing them after a delay. Releasable listeners added by other components are all
 * released in onDestroy. Two public methods enter and leave the foreground with an ongoing
 * recording notification.
 */
package com.library.controlcenter.service;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;
import android.util.Log;
import android.widget.Toast;

import com.library.controlcenter.R;
import com.library.controlcenter.util.PermissionUtils;
import com.library.controlcenter.util.PreferenceStore;
import com.library.controlcenter.util.record.MediaPermissionHolder;

import java.util.List;

public class ControlService extends Service {

    private static final String TAG = "ControlService";
    private static final String BROADCAST_ACTION_TOGGLE_NOTIFICATION_BAR =
            "ControlService.BROADCAST_ACTION_TOGGLE_NOTIFICATION_BAR";
    private static final String BROADCAST_ACTION_REQUESTING_PERMISSION =
            "ControlService.BROADCAST_ACTION_REQUESTING_PERMISSION";
    private static final String BROADCAST_ACTION_REQUESTING_PERMISSION_TIMED =
            "ControlService.BROADCAST_ACTION_REQUESTING_PERMISSION_TIMED";
    private static final String BROADCAST_ACTION_REQUESTING_PERMISSION_END =
            "ControlService.BROADCAST_ACTION_REQUESTING_PERMISSION_END";
    private static final String BROADCAST_STOP_RECORDING = "ControlService.BROADCAST_STOP_RECORDING";

    private ControlServiceBridge sidebarOverlay;
    private ControlPanelManager notificationBarOverlay;
    private ScreenRecordingNotifications recordingNotifier;

    /**
     * An ArraySet, so a listener added twice is held once and addListener reports false the second
     * time; onDestroy releases and clears them all.
     */
    private final ArraySet<Releasable> listeners =
            new ArraySet<>();
    private MediaPermissionHolder screenRecorder;

    /**
     * The no-argument Handler binds to the looper of the thread constructing the service, and it
     * carries the delayed re-show posted by the receiver.
     */
    private Handler handler = new Handler();
    private Runnable showOverlaysTask = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(this);
            setOverlaysVisible(true);
        }
    };

    public ControlService() {
        // The screen recording holder is only fetched on Lollipop and later; below that the field
        // stays null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            screenRecorder = MediaPermissionHolder.getInstance();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // prepare filter:
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BROADCAST_ACTION_TOGGLE_NOTIFICATION_BAR);
        // The three permission actions are registered only from Android M up to but not including
        // O, so on other versions those broadcasts never reach the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                intentFilter.addAction(BROADCAST_ACTION_REQUESTING_PERMISSION);
                intentFilter.addAction(BROADCAST_ACTION_REQUESTING_PERMISSION_TIMED);
                intentFilter.addAction(BROADCAST_ACTION_REQUESTING_PERMISSION_END);
            }
        }

        // register the receiver:
        LocalBroadcastManager.getInstance(this).registerReceiver(toggleReceiver, intentFilter);
    }

    /**
     * Initialized as a field, so it already exists when onCreate registers it; onDestroy sets it
     * to null after unregistering.
     */
    private BroadcastReceiver toggleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            com.debug.log.Logger.log("BROADCAST_ACTION_TOGGLE_NOTIFICATION_BAR");

            if (BROADCAST_ACTION_TOGGLE_NOTIFICATION_BAR.equals(intent.getAction())) {
                // The saved preference decides the outcome: enabled with no overlay creates and
                // shows one, disabled with an overlay destroys it, and the other two cases change
                // nothing.
                if (PreferenceStore.isNotificationPanel(ControlService.this)) {
                    // panel is enabled, show it if missing
                    if (notificationBarOverlay == null) {
                        notificationBarOverlay = new ControlPanelManager(ControlService.this);
                        try {
                            // Showing needs the draw-overlay permission; a SecurityException here
                            // becomes a short toast.
                            notificationBarOverlay.setOverlayState(1, false);
                        } catch (SecurityException e) {
                            Toast.makeText(context, "Missing DRAW OVERLAY permission.",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    // panel is disabled, remove it.
                    if (notificationBarOverlay != null) {
                        notificationBarOverlay.destroy();
                        notificationBarOverlay = null;
                    }
                }

            } else if (BROADCAST_ACTION_REQUESTING_PERMISSION.equals(intent.getAction())) {
                setOverlaysVisible(false);
            } else if (BROADCAST_ACTION_REQUESTING_PERMISSION_TIMED.equals(intent.getAction())) {
                // Hiding comes before posting because setOverlaysVisible clears any pending
                // showOverlaysTask. The new 30,000 ms re-show survives and brings the overlays
                // back unless END or another show or hide arrives first.
                setOverlaysVisible(false);
                handler.postDelayed(showOverlaysTask, 30 * 1000L);
            } else if (BROADCAST_ACTION_REQUESTING_PERMISSION_END.equals(intent.getAction())) {
                setOverlaysVisible(true);
            }
        }
    };

    @Override
    public void onDestroy() {
        // Listeners are released before the set is cleared, and the pending re-show is cancelled
        // so it cannot run on a destroyed service.
        for (Releasable listener : listeners) {
            listener.release();
        }
        listeners.clear();
        handler.removeCallbacks(showOverlaysTask);
        super.onDestroy();

        if (sidebarOverlay != null)
            sidebarOverlay.destroy();
        if (notificationBarOverlay != null)
            notificationBarOverlay.destroy();

        if (toggleReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(toggleReceiver);
            toggleReceiver = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without the draw-overlay permission the service stops itself and returns
        // START_NOT_STICKY, so the system does not recreate it.
        if (!PermissionUtils.hasOverlayPermission(this)) {
            Log.e(TAG, "onStartCommand: missing overlay permission");
            Toast.makeText(this, getString(R.string.app_name)
                    + ": No DRAW OVERLAY permission.", Toast.LENGTH_SHORT).show();
            stopSelf();
            return Service.START_NOT_STICKY;
        }

        // Brings the notification panel in line with the preference: create it when enabled and
        // absent, detach and drop it when disabled, otherwise reattach its drag handle.
        if (notificationBarOverlay == null) {
            if (PreferenceStore.isNotificationPanel(this)) {
                notificationBarOverlay = new ControlPanelManager(this);
                notificationBarOverlay.setOverlayState(1, false);
            }
        } else {
            if (!PreferenceStore.isNotificationPanel(this)) {
                notificationBarOverlay.detach();
                notificationBarOverlay = null;
            } else {
                notificationBarOverlay.attachDragHandle();
            }
        }

        // The sidebar is only created here when its preference is on; an existing sidebar is
        // re-shown and finalizeRelease is called without checking the preference.
        if (sidebarOverlay == null) {
            if (PreferenceStore.isControlPanel(this)) {
                sidebarOverlay = new ControlServiceBridge(this);
                sidebarOverlay.setOverlayState(1, false);
            }
        } else {
            setOverlaysVisible(true);
            sidebarOverlay.finalizeRelease();
        }

        // START_STICKY asks the system to recreate the service after it is killed, calling
        // onStartCommand again.
        return Service.START_STICKY;
    }

    /**
     * Only showing checks the permission; a SecurityException from that check or from the overlays
     * becomes a long toast. Each overlay gets its state set before its visibility. The pending
     * showOverlaysTask is cancelled whether or not showing succeeded.
     */
    private void setOverlaysVisible(boolean visible) {
        try {
            if (visible) {
                if (!PermissionUtils.hasOverlayPermission(this)) {
                    throw new SecurityException("No overlay permission");
                }

                Log.e(TAG, "setOverlaysVisible: showing overlays");
                if (notificationBarOverlay != null) {
                    notificationBarOverlay.setOverlayState(1, true);
                    notificationBarOverlay.setVisible(true);
                }
                if (sidebarOverlay != null) {
                    sidebarOverlay.setOverlayState(1, true);
                    sidebarOverlay.setVisible(true);
                }

            } else {
                Log.e(TAG, "setOverlaysVisible: hiding overlays");
                if (notificationBarOverlay != null) {
                    notificationBarOverlay.setOverlayState(0, true);
                    notificationBarOverlay.setVisible(false);
                }
                if (sidebarOverlay != null) {
                    sidebarOverlay.setOverlayState(0, true);
                    sidebarOverlay.setVisible(false);
                }
            }
        } catch (SecurityException e) {
            Toast.makeText(this, "Missing DRAW_OVERLAY permission.", Toast.LENGTH_LONG).show();
        }
        handler.removeCallbacks(showOverlaysTask);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Scans the running services reported by ActivityManager for this class's name; a null list or
     * no match gives false.
     */
    public static boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> runningServices
                = manager.getRunningServices(Integer.MAX_VALUE);
        if (runningServices != null) {
            for (ActivityManager.RunningServiceInfo service : runningServices) {
                if (ControlService.class.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    public void showRecordingNotification() {
        final String channel = "com.lomo.controlcenter.ScreenRecording";
        // Request code 1 and FLAG_ONE_SHOT: the stop-recording broadcast can be sent through this
        // intent only once.
        PendingIntent endRecording = PendingIntent.getBroadcast(this, 1,
                new Intent(BROADCAST_STOP_RECORDING), PendingIntent.FLAG_ONE_SHOT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && recordingNotifier == null) {
            recordingNotifier = new ScreenRecordingNotifications(this);
        }

        // Notification ID 1 both posts the ongoing notification and moves the service to the
        // foreground; hideRecordingNotification's stopForeground(true) also removes it.
        startForeground(1, new NotificationCompat.Builder(this, channel)
                .setSmallIcon(R.drawable.ic_recording_icon)
                .setContentTitle("Control Panel is recording")
                .setContentText("Click to stop.").setOngoing(true)
                .setContentIntent(endRecording).build());
    }

    public void hideRecordingNotification() {
        stopForeground(true);
    }

    public boolean addListener(Releasable releasable) {
        return listeners.add(releasable);
    }

    public boolean removeListener(Releasable releasable) {
        return listeners.remove(releasable);
    }

    public interface Releasable {
        void release();
    }
}
