/*
 * Checks that the panel's music tile and its expanded player follow and drive a media session
 * under Robolectric. A session controller with metadata and a playing state is registered with the
 * shadow MediaSessionManager before PanelDriver starts, so the opened panel finds it. The test
 * checks the tile's texts and transport buttons, then fires metadata and playback-state callbacks
 * through the controller's shadow. It opens the expanded player by long press and checks the
 * duration text, position polling, seeking and the music volume, using finger taps. Destroying the
 * service must unregister every callback the tile added.
 */
package com.library.controlcenter.service;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.library.controlcenter.R;
import com.library.controlcenter.views.MusicControlView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTransportControls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MusicTest {

    /**
     * J18: the music tile and, on its long press, the expanded player show the active session and
     * drive its transport controls; the player's volume bar sets the music volume; the tile's
     * session controller is let go with the panel.
     */
    @Test
    public void musicTileAndPlayerFollowAndDriveTheSession() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);

        // a player's session, playing
        MediaController player = new MediaSession(app, "player").getController();
        ShadowMediaController playerShadow = shadowOf(player);
        Bitmap art = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        playerShadow.setMetadata(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, "Blue Train")
                .putString(MediaMetadata.METADATA_KEY_ARTIST, "John Coltrane")
                .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, art)
                .putLong(MediaMetadata.METADATA_KEY_DURATION, 643000)
                .build());
        // Playing from 30000 ms at speed 1, timed from elapsedRealtime so elapsed play can be
        // computed.
        playerShadow.setPlaybackState(new PlaybackState.Builder()
                .setState(PlaybackState.STATE_PLAYING, 30000, 1f, SystemClock.elapsedRealtime()).build());
        // Registered before the panel opens so the tile picks up this controller.
        shadowOf((MediaSessionManager) app.getSystemService(Context.MEDIA_SESSION_SERVICE)).addController(player);

        PanelDriver driver = new PanelDriver();
        ControlCenterView panel = driver.open();
        assertEquals("Blue Train", text(panel, R.id.control_song_name));
        assertEquals("John Coltrane", text(panel, R.id.control_song_artist));

        ShadowTransportControls transport = shadowOf(player.getTransportControls());
        panel.findViewById(R.id.control_play_pause).performClick();
        // While the state is playing, the play/pause button sends pause.
        assertEquals(PlaybackState.ACTION_PAUSE, transport.getLastPerformedAction());
        panel.findViewById(R.id.control_next_song).performClick();
        assertEquals(PlaybackState.ACTION_SKIP_TO_NEXT, transport.getLastPerformedAction());
        panel.findViewById(R.id.control_previous_song).performClick();
        assertEquals(PlaybackState.ACTION_SKIP_TO_PREVIOUS, transport.getLastPerformedAction());

        // the player moves on to the next track
        playerShadow.executeOnMetadataChanged(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, "Moment's Notice")
                .putString(MediaMetadata.METADATA_KEY_ARTIST, "John Coltrane")
                .putLong(MediaMetadata.METADATA_KEY_DURATION, 550000)
                .build());
        PanelHarness.idle(100);
        assertEquals("Moment's Notice", text(panel, R.id.control_song_name));

        // long press: the expanded player
        panel.findViewById(R.id.music_background).performLongClick();
        PanelHarness.idle(1000);
        MusicControlView expanded = find(panel, MusicControlView.class);
        assertNotNull("expanded player shown", expanded);
        assertEquals("Moment's Notice", text(expanded, R.id.song_name_text));
        assertEquals("John Coltrane", text(expanded, R.id.artist_name_text));
        // 550000 ms is 550 s, which is 9 min 10 s, formatted as m:ss.
        assertEquals("9:10", text(expanded, R.id.durationTextView));
        PanelHarness.snapshot("player");

        // the player pauses, then plays again with album art
        playerShadow.executeOnPlaybackStateChanged(new PlaybackState.Builder()
                .setState(PlaybackState.STATE_PAUSED, 60000, 0f, SystemClock.elapsedRealtime()).build());
        PanelHarness.idle(100);
        expanded.findViewById(R.id.playButton).performClick();
        assertEquals(PlaybackState.ACTION_PLAY, transport.getLastPerformedAction());
        // The stored state is updated before the callback fires, so any later read of the
        // controller agrees with the callback.
        playerShadow.setPlaybackState(new PlaybackState.Builder()
                .setState(PlaybackState.STATE_PLAYING, 60000, 1f, SystemClock.elapsedRealtime()).build());
        playerShadow.executeOnPlaybackStateChanged(player.getPlaybackState());
        PanelHarness.idle(100);
        // Adding album art to the metadata must replace the art view's drawable with a
        // BitmapDrawable.
        playerShadow.executeOnMetadataChanged(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, "Moment's Notice")
                .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, art)
                .putLong(MediaMetadata.METADATA_KEY_DURATION, 550000)
                .build());
        PanelHarness.idle(100);
        assertTrue(((ImageView) expanded.findViewById(R.id.art_image)).getDrawable() instanceof BitmapDrawable);

        // the position is polled while playing
        PanelHarness.idle(2000);
        String polled = text(expanded, R.id.positionTextView);
        assertTrue("position 1:00 plus about 2 s of play, was " + polled,
                polled.equals("1:01") || polled.equals("1:02"));

        // seeking and the music volume, by the user's finger
        SeekBar position = expanded.findViewById(R.id.positionSeekBar);
        // Tapping the middle of a 550000 ms track aims at about 275000 ms, with a 30000 ms
        // tolerance for padding and thumb offset.
        tap(position, position.getWidth() / 2f);
        // The last recorded action is still the earlier play; the seek shows up only in the
        // seek-to position.
        assertEquals(PlaybackState.ACTION_PLAY, transport.getLastPerformedAction());
        long seekTo = transport.getSeekToPositionMs();
        assertTrue("seeked near the middle: " + seekTo, Math.abs(seekTo - 275000) < 30000);

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Starting at 0 means that reaching the maximum proves the volume bar wrote it.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        SeekBar volume = expanded.findViewById(R.id.control_volume);
        // The rightmost pixel of the bar maps to the top of the volume range.
        tap(volume, volume.getWidth() - 1);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // the panel goes with the service: the tile lets its session controller go
        assertTrue(playerShadow.getCallbacks().size() > 0);
        driver.controller.destroy();
        assertEquals(0, playerShadow.getCallbacks().size());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Searches only the group's direct children and returns the first child of the type, or null.
     */
    private static <T extends View> T find(android.view.ViewGroup group, Class<T> type) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (type.isInstance(group.getChildAt(i))) return type.cast(group.getChildAt(i));
        }
        return null;
    }

    /**
     * A down and an up 50 ms apart at the bar's vertical middle, followed by 100 ms of idling so
     * the handlers' posted work runs.
     */
    private static void tap(View bar, float x) {
        assertTrue("bar laid out", bar.getWidth() > 0);
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0);
        bar.dispatchTouchEvent(down);
        bar.dispatchTouchEvent(up);
        PanelHarness.idle(100);
    }
}
