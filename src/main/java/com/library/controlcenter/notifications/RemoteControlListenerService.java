/*
 * Base notification listener that also receives RemoteController client updates and relays each
 * one to a single optional listener, dropping them while none is set. It offers a local
 * ServiceBinder for intents with its own DIRECT_BIND action and a static check for whether a
 * service class is running.
 */
package com.library.controlcenter.notifications;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.media.RemoteController;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;

public abstract class RemoteControlListenerService extends NotificationListenerService implements RemoteController.OnClientUpdateListener {
    private final ServiceBinder binder = new ServiceBinder();
    private RemoteController.OnClientUpdateListener clientUpdateListener;

    /*
     * Check if a service of the given class is running.
     */
    public static boolean isServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE puts no practical limit on the list. The match is by fully qualified
        // class name, so a subclass must be checked by its own class.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Intents with other actions get the NotificationListenerService binding from the
        // superclass, which the system uses to deliver notifications.
        if ("MediaRemoteControllerServiceBase.DIRECT_BIND".equals(intent.getAction())) {
            return binder;
        }
        return super.onBind(intent);
    }

    /**
     * Only one listener is held, so setting another replaces it and null stops forwarding.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void setClientUpdateListener(RemoteController.OnClientUpdateListener clientUpdateListener) {
        this.clientUpdateListener = clientUpdateListener;
    }

    @Override
    public void onClientChange(boolean clearing) {
        if (clientUpdateListener != null) {
            clientUpdateListener.onClientChange(clearing);
        }
    }

    @Override
    public void onClientPlaybackStateUpdate(int state) {
        if (clientUpdateListener != null) {
            clientUpdateListener.onClientPlaybackStateUpdate(state);
        }
    }

    @Override
    public void onClientPlaybackStateUpdate(int state, long stateChangeTimeMs, long currentPosMs, float speed) {
        if (clientUpdateListener != null) {
            clientUpdateListener.onClientPlaybackStateUpdate(state, stateChangeTimeMs, currentPosMs, speed);
        }
    }

    @Override
    public void onClientTransportControlUpdate(int transportControlFlags) {
        if (clientUpdateListener != null) {
            clientUpdateListener.onClientTransportControlUpdate(transportControlFlags);
        }
    }

    @Override
    public void onClientMetadataUpdate(RemoteController.MetadataEditor metadataEditor) {
        if (clientUpdateListener != null) {
            clientUpdateListener.onClientMetadataUpdate(metadataEditor);
        }
    }

    /**
     * Gives clients in the same process direct access to this service object, which works only for
     * local binds.
     */
    public class ServiceBinder extends Binder {
        public RemoteControlListenerService getService() {
            return RemoteControlListenerService.this;
        }
    }
}
