/*
 * Notification listener that forwards posted and removed notifications to an optional event
 * listener and keeps a per-package notification count for an optional count listener. Counts are
 * rebuilt from scratch from the active notifications into a new map, which is handed to the count
 * listener whenever a notification changes or refreshIfConnected runs. Clients in the same process
 * reach the service through NotificationBinder by binding with the DIRECT_BIND action, and other
 * binds go to the base class. A refresh requested before the listener connects is remembered and
 * run on connection.
 */
package com.library.controlcenter.notifications;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.service.notification.StatusBarNotification;

import com.crashlytics.android.Crashlytics;

import java.util.HashMap;

public class MusicNotificationService extends RemoteControlListenerService {

    private final NotificationBinder notificationBinder = new NotificationBinder();
    private boolean connected = false;
    /**
     * Set when refreshIfConnected is called while disconnected. onListenerConnected runs the
     * refresh and then clears it.
     */
    private boolean pendingRefresh = false;
    private NotificationEventListener eventListener;
    private NotificationCountListener countListener;
    /**
     * Null until the first successful rebuild, and each rebuild replaces the map rather than
     * clearing it.
     */
    private HashMap<String, Integer> notificationCounts;

    public MusicNotificationService() {
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        if (eventListener != null) {
            eventListener.onNotificationPosted(sbn);
        }
        refreshCounts(sbn);
    }

    @Override
    public void onListenerDisconnected() {
        super.onListenerDisconnected();
        connected = false;
        com.debug.log.Logger.log("onListenerDisconnected");
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        connected = true;
        if (pendingRefresh) {
            refreshIfConnected();
            pendingRefresh = false;
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        if (eventListener != null) {
            eventListener.onNotificationRemoved(sbn);
        }
        // Counts refresh before onPackageRemoved, so the listener has already received the new
        // counts when it is told the package lost a notification.
        refreshCounts(sbn);
        if (countListener != null) {
            countListener.onPackageRemoved(sbn.getPackageName());
        }
    }

    private void refreshCounts(StatusBarNotification notification) {
        // Counting is skipped while no count listener is set. A SecurityException from reading
        // notifications is reported to Crashlytics instead of being thrown.
        if (countListener != null) {
            try {
                rebuildCounts(getActiveNotifications());
            } catch (SecurityException e) {
                Crashlytics.logException(e);
            }
        }
    }

    public void refreshIfConnected() {
        if (connected) {
            try {
                rebuildCounts(getActiveNotifications());
            } catch (SecurityException e) {
                Crashlytics.logException(e);
            }
        } else {
            pendingRefresh = true;
        }
    }

    private void countNotifications(StatusBarNotification[] statusBarNotifications) {
        // A null array reports the map unchanged.
        if (statusBarNotifications != null) {
            for (StatusBarNotification statusBarNotification : statusBarNotifications) {
                // A positive Notification.number replaces the package's count, and otherwise each
                // notification adds 1. Two notifications from one package with number 0 give 2.
                // One with number 5 followed by one with 0 give 6.
                if (statusBarNotification.getNotification().number > 0) {
                    notificationCounts.put(statusBarNotification.getPackageName(), statusBarNotification.getNotification().number);
                } else {
                    if (notificationCounts.containsKey(statusBarNotification.getPackageName())) {
                        int count = notificationCounts.get(statusBarNotification.getPackageName());
                        count++;
                        notificationCounts.put(statusBarNotification.getPackageName(), count);
                    } else {
                        notificationCounts.put(statusBarNotification.getPackageName(), 1);
                    }
                }
            }
        }

        if (countListener != null) {
            countListener.onCountsChanged(notificationCounts);
        }
    }

    /**
     * Rebuilds the counts on every successful read, so callers of this method also refresh the
     * map. Any RuntimeException is logged and yields null.
     */
    @Override
    public StatusBarNotification[] getActiveNotifications() {
        StatusBarNotification[] notifications;

        try {
            notifications = super.getActiveNotifications();
            rebuildCounts(notifications);

        } catch (RuntimeException e) {
            com.debug.log.Logger.log("get active notifications: " + e.getLocalizedMessage());
            notifications = null;
        }

        return notifications;
    }

    private void rebuildCounts(StatusBarNotification[] notifications) {
        // null means the notifications could not be read, so the previous counts stay.
        if (notifications == null) return;
        notificationCounts = new HashMap<>();
        countNotifications(notifications);
    }

    @Override
    public IBinder onBind(Intent intent) {
        com.debug.log.Logger.log("onBind: binding w/ " + intent);
        // This action returns the in-process binder. Any other intent falls through to
        // RemoteControlListenerService.onBind.
        if ("NotificationService.DIRECT_BIND".equals(intent.getAction())) {
            return notificationBinder;
        }
        return super.onBind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        com.debug.log.Logger.log("UNBIND");
        return super.onUnbind(intent);
    }

    public void setEventListener(NotificationEventListener eventListener) {
        this.eventListener = eventListener;
    }

    public void setCountListener(NotificationCountListener listener) {
        this.countListener = listener;
    }

    public interface NotificationEventListener {
        void onNotificationPosted(StatusBarNotification sbn);

        void onNotificationRemoved(StatusBarNotification sbn);
    }

    public class NotificationBinder extends Binder {
        public MusicNotificationService getService() {
            return MusicNotificationService.this;
        }
    }

    public interface NotificationCountListener {
        void onCountsChanged(HashMap<String, Integer> counts);

        void onPackageRemoved(String packageName);
    }
}
