package com.library.controlcenter.notifications;

import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;

/**
 * What a MediaSessionController reports about the active media session, on the main thread.
 */
public interface MediaUpdateListener {

    /** Null when no session is active. */
    void onMetadataChanged(MediaMetadataCompat metadata);

    /** Null when no session is active. */
    void onPlaybackStateChanged(PlaybackStateCompat state);

    /**
     * Polled while playing: the position in ms and the track duration in ms.
     */
    void onPositionChanged(long position, int duration);

    void onShuffleChanged(boolean shuffling);

    /**
     * Whether a media session (player) is connected.
     */
    void onConnectionChanged(boolean connected);
}
