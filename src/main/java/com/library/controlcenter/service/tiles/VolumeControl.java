/*
 * Volume tile: caches current and maximum volumes for ring, alarm and music, drives a vertical
 * seek bar bound to the ring stream, and tells registered listeners when a cached volume changes.
 * startListening snapshots the volumes and registers a content observer on system settings. Each
 * settings change re-reads the streams and dispatches the first one that differs from its cache.
 * Dragging the bar sets the ring volume, and a long press opens a sound control overlay.
 */
package com.library.controlcenter.service.tiles;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.SeekBar;

import com.crashlytics.android.Crashlytics;
import com.library.controlcenter.R;
import com.library.controlcenter.service.ControlCenterView;
import com.library.controlcenter.service.ControlService;
import com.library.controlcenter.views.RoundedSeekBar;
import com.library.controlcenter.views.SoundControlView;
import com.library.controlcenter.views.VerticalSeekbar;
import com.debug.log.Logger;

import java.util.ArrayList;

public class VolumeControl extends Tile.BaseTile
    implements View.OnLongClickListener, ControlService.Releasable, RoundedSeekBar.OnRoundedProgressChangeListener {

    /**
     * Order matters: on a settings change, earlier streams are checked, and dispatched, before
     * later ones.
     */
    private static final int[] STREAMS = new int[] {
        AudioManager.STREAM_RING, AudioManager.STREAM_ALARM, AudioManager.STREAM_MUSIC,
    };
    private AudioManager audioManager;
    /**
     * Last volume seen per stream, filled by startListening and updated by dispatchVolumeChanged.
     */
    private final SparseIntArray volumes = new SparseIntArray();
    private final SparseIntArray maxVolumes = new SparseIntArray();
    private final ArrayList<VolumeListener> listeners = new ArrayList<>();
    private final VerticalSeekbar volumeSeekBar;
    private SettingsObserver observer;
    /**
     * True while the user drags the bar, so dispatched ring changes do not move the thumb under
     * the finger.
     */
    private boolean userDragging;

    public VolumeControl(ControlCenterView panel) {
        super(panel);
        getService().addListener(this);
        volumeSeekBar = findView(R.id.control_volume);
        volumeSeekBar.setOnSeekBarChangeListener(this);
        volumeSeekBar.setOnLongClickListener(this);
    }

    @Override public void startListening() {
        // AudioManager is fetched lazily here, so getVolume, getMaxVolume and setVolume need
        // startListening to have run first.
        if (audioManager == null) {
            audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        }
        for (int stream : STREAMS) {
            volumes.put(stream, audioManager.getStreamVolume(stream));
            maxVolumes.put(stream, audioManager.getStreamMaxVolume(stream));
        }
        // Registered once; the true flag also reports changes to URIs below the system settings
        // URI.
        if (observer == null) {
            observer = new SettingsObserver(new Handler());
            final Uri uri = Settings.System.CONTENT_URI;
            getContext().getContentResolver().registerContentObserver(uri, true, observer);
        }
        bindSeekBar(AudioManager.STREAM_RING, volumeSeekBar);
    }

    /**
     * Unlike release, this also drops every registered listener.
     */
    @Override public void stopListening() {
        if (observer != null) {
            getContext().getContentResolver().unregisterContentObserver(observer);
            observer = null;
        }

        listeners.clear();
    }

    @Override public void release() {
        if (observer != null) {
            getContext().getContentResolver().unregisterContentObserver(observer);
            observer = null;
        }
    }

    private boolean dispatchVolumeChanged(final int volume, final int stream) {
        // A stream missing from the cache gets the new volume back as the default and counts as
        // unchanged. Example: with ring cached at 5, a read of 5 returns false; a read of 7 stores
        // 7, tells listeners (ring, 7, max) and returns true.
        if (volume == this.volumes.get(stream, volume)) {
            return false;
        }

        this.volumes.put(stream, volume);
        final int maxVolume = this.maxVolumes.get(stream);

        Logger.logValues("VolListener", stream, volume, maxVolume);

        for (final VolumeListener listener : listeners) {
            listener.onVolumeChanged(stream, volume, maxVolume);
        }

        // Listeners are still told while the tile is detached; only the seek bar update is
        // skipped.
        if (!host.isAttachedToWindow()) {
            return true;
        }

        if (stream == AudioManager.STREAM_RING && !userDragging) {
            volumeSeekBar.updateProgress(volume, true);
        }
        return true;
    }

    @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override public void onStartTrackingTouch(SeekBar seekBar) {
        userDragging = true;
    }

    @Override public void onStopTrackingTouch(SeekBar seekBar) {
        userDragging = false;
    }

    @Override public boolean onLongClick(View v) {
        final Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(25);
        }

        host.setOverlayView(new SoundControlView(host));

        // Returning true consumes the long press.
        return true;
    }

    public interface VolumeListener {

        void onVolumeChanged(int volumeStream, int value, int maxVolume);
    }

    @Override public void onRoundedProgressChanged(RoundedSeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && seekBar == volumeSeekBar) {
            // Only user drags on this tile's own bar change the ring volume.
            setVolume(AudioManager.STREAM_RING, progress, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        }
    }

    private final class SettingsObserver extends ContentObserver {

        SettingsObserver(final Handler handler) {
            super(handler);
        }

        @Override public void onChange(final boolean selfChange) {
            super.onChange(selfChange);

            if (!host.isAttachedToWindow() || audioManager == null) {
                return;
            }

            // stops at the first stream whose volume has changed
            for (int stream : STREAMS) {
                // If ring and music change in the same callback, only ring is dispatched here;
                // music is reported when a later change fires, since ring then matches its cache.
                if (dispatchVolumeChanged(audioManager.getStreamVolume(stream), stream)) {
                    break;
                }
            }
        }

        @Override public void onChange(final boolean selfChange, final Uri uri) {
            // Routes the URI variant to the same logic.
            onChange(selfChange);
        }
    }

    public void addListener(final VolumeListener listener) {
        listeners.add(listener);
    }

    public void removeListener(final VolumeListener listener) {
        listeners.remove(listener);
    }

    public int getVolume(int stream) {
        return audioManager.getStreamVolume(stream);
    }

    public int getMaxVolume(int stream) {
        return audioManager.getStreamMaxVolume(stream);
    }

    public void setVolume(int stream, int volume) {
        setVolume(stream, volume, 0);
    }

    public void setVolume(int stream, int volume, int flags) {
        try {
            // A SecurityException is sent to Crashlytics instead of propagating, and the volume
            // stays unchanged.
            audioManager.setStreamVolume(stream, volume, flags);
        } catch (SecurityException e) {
            Crashlytics.logException(e);
        }
    }

    public void bindSeekBar(int stream, RoundedSeekBar seekBar) {
        // Reads the cache, so before startListening both values are 0.
        seekBar.setRoundedMax(maxVolumes.get(stream));
        seekBar.setRoundedProgress(volumes.get(stream));
    }
}
