/*
 * Expanded music panel that shows the current track, drives playback and sets the music stream
 * volume. State comes in from MediaSessionController through the MediaUpdateListener callbacks and
 * from VolumeControl through onVolumeChanged, and those callbacks only update views. User input
 * goes out through onClick and the two seek bars' callbacks, which call the controller or the
 * volume source. Attaching pulls fresh state and registers for volume changes; detaching cancels
 * pending work and unregisters.
 */
package com.library.controlcenter.views;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.library.controlcenter.R;
import com.library.controlcenter.notifications.MediaSessionController;
import com.library.controlcenter.notifications.MediaUpdateListener;
import com.library.controlcenter.notifications.NotificationUtils;
import com.library.controlcenter.service.ControlCenterView;
import com.library.controlcenter.service.tiles.MusicTile;
import com.library.controlcenter.service.tiles.VolumeControl;

import java.util.concurrent.TimeUnit;

@SuppressLint("ViewConstructor")
public class MusicControlView extends WallpaperBackgroundLayout
        implements View.OnClickListener, MediaUpdateListener, VolumeControl.VolumeListener,
        RoundedSeekBar.OnRoundedProgressChangeListener {

    private TextView songNameText, artistNameText;
    private ImageView playPauseButton, albumArt;
    private View nextButton, prevButton, artContainer;
    private SeekBar volumeSeekBar, positionSeekBar;
    private TextView positionText, durationText;

    /**
     * Bound to the looper of the thread that constructs the view; it carries only the delayed
     * marquee start, and detaching clears it.
     */
    private Handler handler = new Handler();
    /**
     * True while the user drags the position bar, so position updates from the controller don't
     * move the thumb under the finger.
     */
    private boolean userSeeking = false;

    private final MediaSessionController mediaController;
    private final ControlCenterView panel;
    private final MusicTile musicTile;
    private final VolumeControl volumeManager;

    private String viewName = "MUSIC CONTROL VIEW";

    /**
     * mediaController may be null; the view still inflates, but the layout's own click listener is
     * not set and refreshFromController does nothing.
     */
    public MusicControlView(ControlCenterView panel,
                            MusicTile musicTile, MediaSessionController mediaController) {
        super(panel.getContext());
        this.panel = panel;
        this.musicTile = musicTile;
        this.mediaController = mediaController;
        // initViews reads the max and current level from this source, and each attach registers
        // with it, so it must be set first.
        volumeManager = panel.getVolumeListener();
        initViews();
        if (mediaController != null) {
            setOnClickListener(this);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Pulls the current track and play state on every attach; the volume registration here is
        // paired with the removal in onDetachedFromWindow.
        refreshFromController();
        volumeManager.addListener(this);
    }

    private void refreshFromController() {
        if (mediaController != null) {
            setMetadata(mediaController.getMetadata());
            setIsPlayingIcon(mediaController.isPlaying());
        }
    }

    private void initViews() {
        // Inflated children come after the wallpaper image the superclass constructor already
        // inserted at index 0, so the background stays behind the controls.
        inflate(getContext(), R.layout.view_music_control, this);
        playPauseButton = (ImageView) findViewById(R.id.playButton);
        prevButton = findViewById(R.id.prevButton);
        nextButton = findViewById(R.id.nextButton);
        songNameText = (TextView) findViewById(R.id.song_name_text);
        artistNameText = (TextView) findViewById(R.id.artist_name_text);
        albumArt = (ImageView) findViewById(R.id.art_image);
        volumeSeekBar = (SeekBar) findViewById(R.id.control_volume);
        positionSeekBar = (SeekBar) findViewById(R.id.positionSeekBar);
        artContainer = findViewById(R.id.imageView2);
        positionText = (TextView) findViewById(R.id.positionTextView);
        durationText = (TextView) findViewById(R.id.durationTextView);

        playPauseButton.setOnClickListener(this);
        prevButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        artContainer.setOnClickListener(this);

        configureVolumeBars();
        // Both bars report to this view; onProgressChanged tells them apart by identity.
        volumeSeekBar.setOnSeekBarChangeListener(this);
        positionSeekBar.setOnSeekBarChangeListener(this);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            positionSeekBar.getThumb().setColorFilter(getResources().getColor(R.color.white),
                    PorterDuff.Mode.SRC_IN);
        }
    }

    private void configureVolumeBars() {
        // Max and progress are in the stream's own volume steps, so bar progress maps one-to-one
        // onto setVolume values.
        volumeSeekBar.setMax(volumeManager.getMaxVolume(AudioManager.STREAM_MUSIC));
        volumeSeekBar.setProgress(volumeManager.getVolume(AudioManager.STREAM_MUSIC));
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            for (SeekBar toChange : new SeekBar[]{positionSeekBar, volumeSeekBar}) {
                // Only the background layer of a layered progress drawable is tinted black; other
                // drawable types are left as they are.
                if (toChange.getProgressDrawable() instanceof LayerDrawable) {
                    Drawable backgroundLayer = ((LayerDrawable) toChange.getProgressDrawable())
                            .findDrawableByLayerId(android.R.id.background);
                    if (backgroundLayer != null)
                        backgroundLayer.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    private void setMetadata(MediaMetadataCompat metadata) {
        if (metadata != null) {
            songNameText.setText(metadata.getString("android.media.metadata.TITLE"));
            artistNameText.setText(metadata.getString("android.media.metadata.ARTIST"));
            if (!NotificationUtils.loadAlbumArt(albumArt, metadata))
                albumArt.setImageDrawable(null);
            // The duration in milliseconds is cast to int, so the bar, onPositionChanged and
            // seekTo all share a millisecond scale.
            positionSeekBar.setMax((int) metadata.getLong("android.media.metadata.DURATION"));
            positionSeekBar.setProgress(0);
            durationText.setText(formatTime(metadata.getLong("android.media.metadata.DURATION")));
            // The marquee on both texts starts after 500 ms; the artist text is also selected at
            // once.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    songNameText.setSelected(true);
                    artistNameText.setSelected(true);
                }
            }, 500);
            artistNameText.setSelected(true);
        }
    }

    private void setIsPlayingIcon(boolean isPlaying) {
        if (isPlaying)
            playPauseButton.setImageResource(R.drawable.ic_toolbar_pause);
        else
            playPauseButton.setImageResource(R.drawable.ic_toolbar_play);
    }

    @SuppressLint("DefaultLocale")
    private String formatTime(long leftTimeInMilliseconds) {
        // Minutes are not wrapped into hours: 125000 ms gives 2 minutes and 125 - 120 = 5 seconds,
        // printed as 2:05, and 3723000 ms prints as 62:03.
        long minutes = TimeUnit.MILLISECONDS.toMinutes(leftTimeInMilliseconds);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(leftTimeInMilliseconds) -
                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(leftTimeInMilliseconds));
        return String.format("%d:%02d", minutes, seconds);
    }

    @Override
    public void onClick(View v) {
        // Without a controller every click, buttons included, is logged and then treated as a
        // background click.
        if (mediaController == null) {
            com.crashlytics.android.Crashlytics.log("OnClicks were set with mediaController being null?");
            getControlViewListener().onBackgroundClicked();
            return;
        }
        // Play toggles on the controller's current state rather than on the shown icon; clicks on
        // the art container do nothing, and any other view, this layout included, goes to the
        // background listener.
        if (v == playPauseButton) {
            if (mediaController.isPlaying())
                mediaController.pause();
            else
                mediaController.play();
        }
        else if (v == nextButton)
            mediaController.next();
        else if (v == prevButton)
            mediaController.previous();
        else if (v != artContainer)
            getControlViewListener().onBackgroundClicked();
    }

    @Override
    public void onPlaybackStateChanged(PlaybackStateCompat state) {
        setIsPlayingIcon(NotificationUtils.isPlaying(state));
    }

    @Override
    public void onConnectionChanged(boolean connected) {
    }

    @Override
    public void onShuffleChanged(boolean shuffling) {
        // this view has no shuffle control
    }

    @Override
    public void onMetadataChanged(MediaMetadataCompat metadata) {
        setMetadata(metadata);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removes the pending marquee runnable so it can't run after detach, then releases the
        // tile's expanded view and the volume registration.
        handler.removeCallbacksAndMessages(null);
        musicTile.detachExpandedView();
        volumeManager.removeListener(this);
    }

    @Override
    public void onPositionChanged(long elapsedTime, int duration) {
        if (!userSeeking) {
            positionText.setText(formatTime(elapsedTime));
            positionSeekBar.setProgress((int) elapsedTime);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Programmatic setProgress calls, such as those from onPositionChanged and
        // onVolumeChanged, arrive with fromUser false and are ignored, so they don't echo back to
        // the controller or the audio system.
        if (fromUser) {
            if (seekBar == positionSeekBar) {
                // Every drag step seeks, and onStartTrackingTouch has already paused playback, so
                // these seeks land while paused.
                if (mediaController != null)
                    mediaController.seekTo(progress);
                positionText.setText(formatTime(progress));
            }
            else if (seekBar == volumeSeekBar) {
                volumeManager.setVolume(AudioManager.STREAM_MUSIC, progress);
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (seekBar == positionSeekBar) {
            // Pausing here and resuming in onStopTrackingTouch bracket the drag, and play() is
            // called on release even if playback was paused before the drag began.
            userSeeking = true;
            if (mediaController != null)
                mediaController.pause();
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (seekBar == positionSeekBar) {
            userSeeking = false;
            if (mediaController != null)
                mediaController.play();
        }
    }

    @Override
    public void onVolumeChanged(int streamType, int volume, int delta) {
        if (streamType == AudioManager.STREAM_MUSIC) {
            // Only the music stream is shown here; this progress update is programmatic, so
            // onProgressChanged does not call setVolume again.
            volumeSeekBar.setProgress(volume);
        }
    }

    @Override
    public void onRoundedProgressChanged(RoundedSeekBar seekBar, int progress, boolean fromUser) {

    }
}
