/*
 * Wraps a context and registers the screen-recording notification channel as soon as it is
 * constructed, so notifications posted later under that channel id have a channel to use.
 */
package com.library.controlcenter.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;

public class ScreenRecordingNotifications extends ContextWrapper {
    private NotificationManager notificationManager;

    public ScreenRecordingNotifications(Context base) {
        super(base);
        createChannels();
    }

    private void createChannels() {
        // High importance lets the notice show as a heads-up alert, and public lockscreen
        // visibility shows its full content on the lock screen, with a red light on devices that
        // have one.
        NotificationChannel screenRecordingChannel = new NotificationChannel("com.lomo.controlcenter.ScreenRecording", "Screen recording", NotificationManager.IMPORTANCE_HIGH);
        screenRecordingChannel.enableLights(true);
        screenRecordingChannel.setLightColor(Color.RED);
        screenRecordingChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        screenRecordingChannel.setDescription("Notification shown when service is recording.");
        getNotificationManager().createNotificationChannel(screenRecordingChannel);
    }

    private NotificationManager getNotificationManager() {
        // When the field is null, this looks up the system notification service through the
        // wrapped context.
        return notificationManager == null ? (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE) : notificationManager;
    }
}
