/*
 * Follows the first active media session through a framework MediaController. The constructor
 * reads the active sessions through the listener component, which needs notification access, and
 * subscribes to session changes. Whenever the first session differs, setController moves the
 * callbacks over and reports connection, metadata and state. Session events are converted to
 * support-library types for the shared listener. pollState estimates the position and reports
 * shuffle changes, and releaseResources removes both listeners.
 */
package com.library.controlcenter.notifications;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import java.util.List;

/**
 * Follows the first active media session, which the notification listener's access lets it see,
 * and drives its transport controls.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class LollipopMediaController extends MediaSessionController
        implements MediaSessionManager.OnActiveSessionsChangedListener {

    private final MediaSessionManager sessionManager;
    private final ComponentName listenerComponent;
    private MediaController controller;
    /** The same session seen through the support library, which reads its shuffle mode. */
    private MediaControllerCompat compatController;
    /**
     * Last reported shuffle flag, so pollState reports only changes.
     */
    private boolean shuffling;

    private final MediaController.Callback sessionCallback = new MediaController.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackState state) {
            callback.onPlaybackStateChanged(PlaybackStateCompat.fromPlaybackState(state));
        }

        @Override
        public void onMetadataChanged(MediaMetadata metadata) {
            callback.onMetadataChanged(MediaMetadataCompat.fromMediaMetadata(metadata));
        }

        @Override
        public void onSessionDestroyed() {
            setController(null);
        }
    };

    /**
     * Throws SecurityException when the app has no notification access.
     */
    LollipopMediaController(Context context, MediaUpdateListener updateCallback,
                            Class<? extends RemoteControlListenerService> service) throws SecurityException {
        super(context, updateCallback);
        sessionManager = (MediaSessionManager) context.getSystemService(Context.MEDIA_SESSION_SERVICE);
        // Session access is checked against this component, so it must be the app's notification
        // listener service.
        listenerComponent = new ComponentName(context, service);
        List<MediaController> sessions;
        try {
            sessions = sessionManager.getActiveSessions(listenerComponent);
            sessionManager.addOnActiveSessionsChangedListener(this, listenerComponent);
        } catch (SecurityException e) {
            // no notification access: stop the polling the base class started
            release();
            // Rethrown so the caller learns that no controller could be built.
            throw e;
        }
        // Reports the first session at once, or no session when the list is empty, so listeners
        // start from a known state.
        onActiveSessionsChanged(sessions);
    }

    @Override
    public void onActiveSessionsChanged(List<MediaController> controllers) {
        MediaController first = controllers == null || controllers.isEmpty() ? null : controllers.get(0);
        // The controller is replaced when there is no first session, no current one, or a
        // different token. The same token keeps the existing callbacks.
        if (first == null || controller == null
                || !first.getSessionToken().equals(controller.getSessionToken())) {
            setController(first);
        }
    }

    private void setController(MediaController newController) {
        // The callback comes off the old session before attaching to the new one, so a replaced
        // session stops reporting.
        if (controller != null) controller.unregisterCallback(sessionCallback);
        controller = newController;
        compatController = null;
        if (controller != null) {
            controller.registerCallback(sessionCallback);
            try {
                // The compat wrapper is built from the same token only to read the shuffle mode.
                // If this fails, compatController stays null and shuffle counts as off.
                compatController = new MediaControllerCompat(context,
                        MediaSessionCompat.Token.fromToken(controller.getSessionToken()));
            } catch (RemoteException e) {
                Log.e("MediaPlCtrl", "setController: no shuffle mode for this session", e);
            }
        }
        // Each switch reports connection, metadata and state together, each null or false without
        // a session.
        callback.onConnectionChanged(controller != null);
        callback.onMetadataChanged(getMetadata());
        callback.onPlaybackStateChanged(getPlaybackState());
    }

    @Override
    void releaseResources() {
        sessionManager.removeOnActiveSessionsChangedListener(this);
        if (controller != null) controller.unregisterCallback(sessionCallback);
        controller = null;
        compatController = null;
    }

    @Override
    public void seekTo(long newPosition) {
        if (controller != null) controller.getTransportControls().seekTo(newPosition);
    }

    /**
     * Reports the position while playing, estimated from the last state update and its speed.
     */
    @Override
    void pollState() {
        if (controller == null) return;
        PlaybackState state = controller.getPlaybackState();
        if (state == null || state.getState() != PlaybackState.STATE_PLAYING) return;
        // Suppose the last update gave 10000 ms, 2000 ms ago. At speed 1.0 this gives 12000, and
        // at speed 2.0 it gives 14000. A known duration of 11000 clamps it to 11000.
        long position = state.getPosition()
                + (long) ((SystemClock.elapsedRealtime() - state.getLastPositionUpdateTime()) * state.getPlaybackSpeed());
        MediaMetadata metadata = controller.getMetadata();
        long duration = metadata == null ? 0 : metadata.getLong(MediaMetadata.METADATA_KEY_DURATION);
        if (duration > 0) position = Math.min(position, duration);
        callback.onPositionChanged(position, (int) duration);
        // Shuffle is on for any mode except none and invalid, for example SHUFFLE_MODE_ALL.
        boolean shuffle = compatController != null
                && compatController.getShuffleMode() != PlaybackStateCompat.SHUFFLE_MODE_NONE
                && compatController.getShuffleMode() != PlaybackStateCompat.SHUFFLE_MODE_INVALID;
        if (shuffle != shuffling) {
            shuffling = shuffle;
            callback.onShuffleChanged(shuffle);
        }
    }

    @Override
    public boolean isPlaying() {
        // Reads fresh state from the controller on each call, so it is false without a session.
        return NotificationUtils.isPlaying(getPlaybackState());
    }

    @Override
    public void play() {
        if (controller != null) controller.getTransportControls().play();
    }

    @Override
    public void next() {
        if (controller != null) controller.getTransportControls().skipToNext();
    }

    @Override
    public void previous() {
        if (controller != null) controller.getTransportControls().skipToPrevious();
    }

    @Override
    public void pause() {
        if (controller != null) controller.getTransportControls().pause();
    }

    @Override
    public MediaMetadataCompat getMetadata() {
        // Converted on each call rather than cached, and null without a session.
        return controller == null ? null : MediaMetadataCompat.fromMediaMetadata(controller.getMetadata());
    }

    @Override
    public PlaybackStateCompat getPlaybackState() {
        return controller == null ? null : PlaybackStateCompat.fromPlaybackState(controller.getPlaybackState());
    }
}
