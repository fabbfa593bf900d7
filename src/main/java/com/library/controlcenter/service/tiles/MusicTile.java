/*
 * Shows the current media track's title and artist with play/pause, previous and next buttons. A
 * MediaSessionController created in the constructor reports changes back through the
 * MediaUpdateListener methods; a SecurityException during creation leaves it null, and each use
 * checks for that. Pressing the background scales it up and posts a delayed long-press action. The
 * resulting long click vibrates and opens a MusicControlView as the host overlay. That view is
 * kept in expandedView until detachExpandedView clears it, and meanwhile every media update is
 * forwarded to it. pause releases the controller and clears it.
 */
package com.library.controlcenter.service.tiles;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Vibrator;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.library.controlcenter.R;
import com.library.controlcenter.notifications.MediaSessionController;
import com.library.controlcenter.notifications.MediaUpdateListener;
import com.library.controlcenter.notifications.MusicNotificationService;
import com.library.controlcenter.notifications.NotificationUtils;
import com.library.controlcenter.service.ControlCenterView;
import com.library.controlcenter.views.ClippedView;
import com.library.controlcenter.views.MusicControlView;

/**
 * This viewport allows toggling and performing state switches on the music that
 * is currently playing, it also displays the currently playing music track.
 */
@SuppressLint("ClickableViewAccessibility")
public class MusicTile extends Tile.BaseTile implements View.OnClickListener, View.OnTouchListener, MediaUpdateListener {

    private ClippedView background;
    private TextView titleView;
    private TextView artistView;

    private ImageView playPauseButton;
    private ImageView previousButton;
    private ImageView nextButton;

    private MediaSessionController sessionController;
    /**
     * Set on long click and cleared only by detachExpandedView; while set, each media callback is
     * forwarded to it.
     */
    MusicControlView expandedView;

    /**
     * Posted on touch down with the system long-press timeout and removed on up or cancel, so only
     * an uninterrupted hold fires the long click.
     */
    private Runnable longPressAction = new Runnable() {
        @Override
        public void run() {
            background.performLongClick();
        }
    };

    public MusicTile(ControlCenterView host) {
        super(host);

        background = findView(R.id.music_background);
        playPauseButton = findView(R.id.control_play_pause);
        previousButton = findView(R.id.control_previous_song);
        nextButton = findView(R.id.control_next_song);
        titleView = findView(R.id.control_song_name);
        artistView = findView(R.id.control_song_artist);

        background.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator != null) {
                    vibrator.vibrate(25);
                }

                // A second long click before detachExpandedView has run throws here.
                if (expandedView != null) {
                    throw new IllegalStateException("Old music controlview was not disconnected?");
                }
                // sessionController may still be null here if creating the controller failed.
                expandedView = new MusicControlView(MusicTile.this.host, MusicTile.this, sessionController);
                MusicTile.this.host.setOverlayView(expandedView);

                // Returning false reports the long click as not consumed.
                return false;
            }
        });

        titleView.setSelected(true);
        artistView.setSelected(true);
        playPauseButton.setOnClickListener(this);
        previousButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        // The text views share the background's touch handling, so pressing the text also starts
        // the scale animation and the long-press timer.
        background.setOnTouchListener(this);
        titleView.setOnTouchListener(this);
        artistView.setOnTouchListener(this);

        try {
            sessionController = MediaSessionController.create(getContext(), this, MusicNotificationService.class);
        } catch (SecurityException e) {
            // the controller stays null
        }
    }

    @Override
    public void startListening() {
        // Feeds the current state and metadata through the update callbacks, so the views are
        // filled as soon as listening starts.
        if (sessionController != null) {
            onPlaybackStateChanged(sessionController.getPlaybackState());
            onMetadataChanged(sessionController.getMetadata());
        }
    }

    @Override
    public void stopListening() {
    }

    @Override
    public void onClick(View v) {
        // A local copy, so the null check and every call below use the same controller.
        MediaSessionController mediaSession = sessionController;
        if (mediaSession == null) {
            return;
        }

        if (v == playPauseButton) {
            // With no playback state, play/pause does nothing.
            if (mediaSession.getPlaybackState() != null) {
                if (mediaSession.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING) {
                    mediaSession.pause();
                } else {
                    mediaSession.play();
                }
            }
        } else if (v == previousButton) {
            mediaSession.previous();
        } else if (v == nextButton) {
            mediaSession.next();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // Returning true consumes the down event, so this listener also receives the later
                // move and up events.
                background.getHandler().postDelayed(longPressAction, ViewConfiguration.getLongPressTimeout());
                background.setPivotX(background.getWidth() / 2);
                background.setPivotY(background.getHeight() / 2);

                background.animate().scaleX(1.1f).scaleY(1.1f)
                        .setDuration(200).setInterpolator(new DecelerateInterpolator()).start();
                return true;
            }
            case MotionEvent.ACTION_UP: {
                // After the click, the up event falls through to the shared cleanup below.
                v.performClick();
                break;
            }
            // Moves are consumed without cancelling the long press, so a drifting finger still
            // reaches it.
            case MotionEvent.ACTION_MOVE:
                return true;
            case MotionEvent.ACTION_CANCEL:
                break;
            default:
                return true;
        }
        // Shared by up and cancel: drops any pending long press and scales the background back to
        // normal over 200 ms.
        background.getHandler().removeCallbacks(longPressAction);
        background.animate().scaleX(1.0f).scaleY(1.0f)
                .setDuration(200).setInterpolator(new DecelerateInterpolator()).start();
        return false;
    }

    @Override
    public void onMetadataChanged(MediaMetadataCompat metadata) {
        // Null metadata keeps the old texts but is still passed to the expanded view.
        if (metadata != null) {
            titleView.setText(metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
            artistView.setText(metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
        }
        if (expandedView != null) {
            expandedView.onMetadataChanged(metadata);
        }
    }

    private void updatePlayIcon(boolean playing) {
        if (playing) {
            playPauseButton.setImageResource(R.drawable.ic_toolbar_pause);
        } else {
            playPauseButton.setImageResource(R.drawable.ic_toolbar_play);
        }
    }

    @Override
    public void onPlaybackStateChanged(PlaybackStateCompat state) {
        // The icon shows pause while NotificationUtils.isPlaying reports playing, and play
        // otherwise.
        updatePlayIcon(NotificationUtils.isPlaying(state));
        if (expandedView != null) {
            expandedView.onPlaybackStateChanged(state);
        }
    }

    @Override
    public void onPositionChanged(long position, int duration) {
        if (expandedView != null) {
            expandedView.onPositionChanged(position, duration);
        }
    }

    @Override
    public void onConnectionChanged(boolean connected) {
        if (expandedView != null) {
            expandedView.onConnectionChanged(connected);
        }
    }

    /**
     * The panel is destroyed: the session controller stops polling and following the session.
     */
    @Override
    public void pause() {
        if (sessionController != null) {
            sessionController.release();
            sessionController = null;
        }
    }

    @Override
    public void onShuffleChanged(boolean shuffling) {
        if (expandedView != null) {
            expandedView.onShuffleChanged(shuffling);
        }
    }

    /**
     * Clears the reference so media updates stop going to the overlay and a new long click may
     * open another.
     */
    public void detachExpandedView() {
        expandedView = null;
    }
}
