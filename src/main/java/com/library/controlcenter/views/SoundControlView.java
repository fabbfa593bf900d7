/*
 * Panel with three volume sliders, for the alarm, music and ring streams, kept in step with the
 * audio system in both directions. Each RoundedSeekBar is passed to volumeManager.bindSeekBar and
 * reports through onRoundedProgressChanged, which writes user moves to the matching stream, while
 * onVolumeChanged pushes outside changes back onto the sliders. The plain SeekBar callbacks are
 * empty, and a click on the panel itself goes to the background listener.
 */
package com.library.controlcenter.views;

import android.annotation.SuppressLint;
import android.media.AudioManager;
import android.view.View;
import android.widget.SeekBar;

import com.library.controlcenter.R;
import com.library.controlcenter.service.ControlCenterView;
import com.library.controlcenter.service.tiles.VolumeControl;

@SuppressLint("ViewConstructor")
public class SoundControlView extends WallpaperBackgroundLayout implements View.OnClickListener,
        com.library.controlcenter.service.tiles.VolumeControl.VolumeListener,
        RoundedSeekBar.OnRoundedProgressChangeListener {

    private final VolumeControl volumeManager;

    private RoundedSeekBar alarmSlider, musicSlider, ringtoneSlider;

    public SoundControlView(ControlCenterView panel) {
        super(panel.getContext());
        volumeManager = panel.getVolumeListener();
        // Registration happens once, here in the constructor, while removal happens on every
        // detach.
        volumeManager.addListener(this);

        inflate(getContext(), R.layout.view_sound_control, this);
        setOnClickListener(this);

        alarmSlider = (RoundedSeekBar) findViewById(R.id.control_alarm);
        musicSlider = (RoundedSeekBar) findViewById(R.id.control_music);
        ringtoneSlider = (RoundedSeekBar) findViewById(R.id.control_ringtone);
        alarmSlider.setOnSeekBarChangeListener(this);
        musicSlider.setOnSeekBarChangeListener(this);
        ringtoneSlider.setOnSeekBarChangeListener(this);
        volumeManager.bindSeekBar(AudioManager.STREAM_ALARM, alarmSlider);
        volumeManager.bindSeekBar(AudioManager.STREAM_MUSIC, musicSlider);
        volumeManager.bindSeekBar(AudioManager.STREAM_RING, ringtoneSlider);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        volumeManager.removeListener(this);
    }

    @Override
    public void onClick(View v) {
        getControlViewListener().onBackgroundClicked();
    }

    @Override
    public void onVolumeChanged(int streamType, int volume, int delta) {
        switch (streamType) {
            case AudioManager.STREAM_ALARM:
                // applyRoundedProgress clamps to [0, roundedMax] and sets the inner 0..10000
                // progress: with roundedMax 7 and volume 3 that is round(3/7 * 10000) = 4286. The
                // inner listener rounds 4286 back to 3, the value already stored, so
                // onRoundedProgressChanged does not fire and the change never echoes back into
                // setVolume.
                alarmSlider.applyRoundedProgress(volume, true);
                break;
            case AudioManager.STREAM_RING:
                ringtoneSlider.applyRoundedProgress(volume, true);
                break;
            case AudioManager.STREAM_MUSIC:
                musicSlider.applyRoundedProgress(volume, true);
                break;
        }
    }

    @Override
    public void onRoundedProgressChanged(RoundedSeekBar seekBar, int progress, boolean fromUser) {
        // fromUser reflects RoundedSeekBar's touch flag, so only changes made while a touch on the
        // slider is being handled write a volume.
        if (fromUser) {
            if (seekBar == alarmSlider) {
                volumeManager.setVolume(AudioManager.STREAM_ALARM, progress);
            }
            else if (seekBar == musicSlider) {
                volumeManager.setVolume(AudioManager.STREAM_MUSIC, progress);
            }
            else if (seekBar == ringtoneSlider) {
                // Only the ring stream passes FLAG_REMOVE_SOUND_AND_VIBRATE; the other two use the
                // overload without flags.
                volumeManager.setVolume(AudioManager.STREAM_RING,
                        progress, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // intentionally left blank
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // intentionally left blank
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // intentionally left blank
    }
}
