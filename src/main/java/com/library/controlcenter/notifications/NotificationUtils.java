/*
 * Helpers shared by the media controllers: decide whether a playback state counts as playing, and
 * put a track's artwork into an ImageView.
 */
package com.library.controlcenter.notifications;

import android.graphics.Bitmap;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.ImageView;

public class NotificationUtils {

    public static boolean isPlaying(PlaybackStateCompat state) {
        // Buffering, fast forwarding and rewinding count as playing too. Paused, stopped, error,
        // none and a null state do not.
        return state != null && (state.getState() == PlaybackStateCompat.STATE_PLAYING
                || state.getState() == PlaybackStateCompat.STATE_BUFFERING
                || state.getState() == PlaybackStateCompat.STATE_FAST_FORWARDING
                || state.getState() == PlaybackStateCompat.STATE_REWINDING);
    }

    /**
     * Shows the track's album art (or its other art) in the view; false when the metadata has
     * none.
     */
    public static boolean loadAlbumArt(ImageView view, MediaMetadataCompat metadata) {
        if (metadata == null) return false;
        // Tries album art, then general art, then the display icon, and the first bitmap found
        // wins. With none, the view is left untouched.
        Bitmap art = metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART);
        if (art == null) art = metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ART);
        if (art == null) art = metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON);
        if (art == null) return false;
        view.setImageBitmap(art);
        return true;
    }
}
