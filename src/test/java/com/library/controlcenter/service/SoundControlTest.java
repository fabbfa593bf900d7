/*
 * Drives a long press on the panel's volume tile under Robolectric, then checks three things in
 * the sound view it opens. Dragging each of the three sliders sets that stream to its maximum. A
 * music volume set directly on AudioManager reaches its slider once the settings change is
 * announced. A click on the sound view removes it while the panel stays attached. The three
 * streams start at 1, so the first slider reading and the unchanged ring volume can be told apart
 * from a change.
 */
package com.library.controlcenter.service;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.library.controlcenter.R;
import com.library.controlcenter.views.RoundedSeekBar;
import com.library.controlcenter.views.SoundControlView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SoundControlTest {

    /**
     * J19: a long press on the volume tile opens the sound sliders; the user's moves set the
     * alarm, music and ring volumes, and the sliders follow volumes changed elsewhere.
     */
    @Test
    public void soundSlidersSetAndFollowTheVolumes() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // A level of 1 is neither 0 nor the maximum, so both the later drags to the top and the
        // slider reading of 1 show real values.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 1, 0);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        audio.setStreamVolume(AudioManager.STREAM_RING, 1, 0);

        ControlCenterView panel = new PanelDriver().open();
        View volumeTile = panel.findViewById(R.id.control_volume);

        // a finger held on the volume tile
        long t = SystemClock.uptimeMillis();
        // Half the tile's height puts the touch inside the tile vertically, and an x of 10 assumes
        // the tile is wider than 10 pixels.
        float y = volumeTile.getHeight() / 2f;
        volumeTile.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        // Running the looper past the long-press timeout lets the tile's pending long-press
        // callback fire before ACTION_UP arrives; a shorter wait would end the press before the
        // timeout.
        PanelHarness.idle(ViewConfiguration.getLongPressTimeout() + 100);
        // The up event keeps the down time t so both events form one gesture; t + 800 is only its
        // timestamp, since the looper has already been advanced.
        volumeTile.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_UP, 10, y, 0));
        PanelHarness.idle(500);
        assertEquals("the long press leaves the ring volume", 1, audio.getStreamVolume(AudioManager.STREAM_RING));
        SoundControlView sound = find(panel, SoundControlView.class);
        assertNotNull("sound sliders shown", sound);

        RoundedSeekBar alarm = sound.findViewById(R.id.control_alarm);
        RoundedSeekBar music = sound.findViewById(R.id.control_music);
        RoundedSeekBar ring = sound.findViewById(R.id.control_ringtone);
        // The slider's rounded progress is counted in volume steps, so it matches the stream level
        // of 1 set above.
        assertEquals(1, alarm.getRoundedProgress());

        // the user's moves set the volumes
        dragToTop(alarm);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM));
        dragToTop(music);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        dragToTop(ring);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_RING), audio.getStreamVolume(AudioManager.STREAM_RING));

        // a volume changed elsewhere (the system writes its setting): the slider follows, and
        // that move is not taken as the user's
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        // After the stream is set directly, the test announces the settings change that observers
        // listen for. The slider must then read 3, and the stream must still be 3, which shows the
        // slider's move was not written back as a user change.
        systemWritesVolumeSetting(app);
        assertEquals(3, music.getRoundedProgress());
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // a tap beside the sliders closes them
        sound.performClick();
        PanelHarness.idle(200);
        assertNull(find(panel, SoundControlView.class));
        assertTrue(panel.isAttachedToWindow());
    }

    /**
     * Looks only at the direct children of group, not deeper descendants, and returns the first
     * child of the given type, or null when none matches.
     */
    private static <T extends View> T find(ViewGroup group, Class<T> type) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (type.isInstance(group.getChildAt(i))) return type.cast(group.getChildAt(i));
        }
        return null;
    }

    /** Android writes each stream volume change to a system setting; observers hear of it. */
    private static void systemWritesVolumeSetting(Application app) {
        // Announces a change on the music speaker volume setting to observers registered on that
        // URI; the 500 ms of looper time lets their callbacks run before the caller asserts.
        app.getContentResolver().notifyChange(Settings.System.getUriFor("volume_music_speaker"), null);
        PanelHarness.idle(500);
    }

    /**
     * Presses at the bottom edge (h - 1), moves to the middle and lifts at y = 0, so a vertical
     * slider ends at its top. For example, a 200-pixel bar gets events at 199, 100 and 0. The
     * height check comes first because a bar of height 0 would put all three events at or above
     * the top.
     */
    private static void dragToTop(View bar) {
        assertTrue("bar laid out", bar.getHeight() > 0);
        long t = SystemClock.uptimeMillis();
        int h = bar.getHeight();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, h - 1, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, h / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 0, 0));
        systemWritesVolumeSetting(RuntimeEnvironment.getApplication());
    }
}
