/*
 * Common base for media controllers that talk to the active player. create picks the Lollipop
 * implementation on API 21+ and the legacy one below that. From construction until release, a
 * handler calls the subclass's pollState every 500 ms.
 */
package com.library.controlcenter.notifications;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

public abstract class MediaSessionController {

    final MediaUpdateListener callback;
    final Context context;
    /**
     * Re-posts itself after each poll, forming a loop that ends once released is set.
     */
    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            if (!released) {
                pollState();
                handler.postDelayed(this, 500);
            }
        }
    };
    private Handler handler;
    private boolean released = false;

    MediaSessionController(Context context, MediaUpdateListener updateCallback) throws SecurityException {
        this.callback = updateCallback;
        this.context = context;

        // new Handler() binds to the constructing thread's Looper, so construction needs a thread
        // that has one, and polling runs on that thread.
        handler = new Handler();
        handler.postDelayed(pollRunnable, 500);
    }

    public static MediaSessionController create(Context context, MediaUpdateListener updateCallback, Class<? extends RemoteControlListenerService> service) throws SecurityException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new LollipopMediaController(context, updateCallback, service);
        }

        return new LegacyMediaController(context, updateCallback, service);
    }

    /**
     * A second call only logs an error. The first call stops polling and then lets the subclass
     * free its resources, exactly once.
     */
    public final void release() {
        if (released) {
            Log.e("MediaPlCtrl", "release: controller was released already");
            return;
        }
        released = true;
        handler.removeCallbacks(pollRunnable);
        releaseResources();
    }

    abstract void releaseResources();

    public abstract void seekTo(long newPosition);

    abstract void pollState();

    public abstract boolean isPlaying();

    public abstract void play();

    public abstract void next();

    public abstract void previous();

    public abstract void pause();

    public abstract MediaMetadataCompat getMetadata();

    public abstract PlaybackStateCompat getPlaybackState();
}
