/*
 * Keeps a slider and an auto-brightness toggle in step with the system brightness settings, and
 * writes user changes back to them. The constructor wires the views and builds two content
 * observers. startListening reads the current state and registers the observers; stopListening and
 * release unregister them. refreshState sets the toggle from the mode before updateSliderValue
 * runs, because the slider's range and source setting depend on the toggle state. A drag sets
 * tracking, which keeps observer updates from moving the thumb. When write permission is granted,
 * it also switches the mode to manual before progress changes are written as brightness.
 */
package com.library.controlcenter.service.tiles;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Toast;

import com.library.controlcenter.R;
import com.library.controlcenter.service.ControlCenterView;
import com.library.controlcenter.service.ControlService;
import com.library.controlcenter.util.PermissionUtils;
import com.library.controlcenter.views.RoundedSeekBar;
import com.library.controlcenter.views.ToolbarStateView;

/**
 * Controls brightness and auto brightness
 */
public class BrightnessTile extends Tile.BaseTile implements View.OnClickListener, ControlService.Releasable, RoundedSeekBar.OnRoundedProgressChangeListener {

    private final ToolbarStateView autoBrightnessToggle;
    private final RoundedSeekBar brightnessSlider;

    /**
     * Not final because release nulls both observers together; unregisterObservers relies on them
     * being cleared as a pair.
     */
    private ContentObserver modeObserver;
    private ContentObserver brightnessObserver;

    /**
     * True between onStartTrackingTouch and onStopTrackingTouch; while set, updateSliderValue
     * leaves the slider alone so setting changes caused by the drag cannot jump the thumb under
     * the finger.
     */
    private boolean tracking = false;


    public BrightnessTile(ControlCenterView host) {
        super(host);
        autoBrightnessToggle = findView(R.id.control_round_autobrightness);
        autoBrightnessToggle.setOnClickListener(this);

        brightnessSlider = findView(R.id.control_brightness);
        brightnessSlider.setOnSeekBarChangeListener(this);

        // A mode change refreshes the toggle and then the slider, since the slider's maximum and
        // value source both follow the mode.
        modeObserver = new ContentObserver(new Handler()) {
            @Override
            public boolean deliverSelfNotifications() {
                return true;
            }

            @Override
            public void onChange(boolean self) {
                refreshState();
            }
        };

        // Changes to either brightness URI registered in startListening only re-read the slider
        // value, using the toggle's current state to pick the range.
        brightnessObserver = new ContentObserver(new Handler()) {
            @Override
            public boolean deliverSelfNotifications() {
                return super.deliverSelfNotifications();
            }

            @Override
            public void onChange(boolean selfChange) {
                updateSliderValue();
            }
        };
        getService().addListener(this);
    }

    @Override
    public void startListening() {
        ContentResolver contentResolver = getContext().getContentResolver();
        // Runs before registering so the views show current values at once rather than after the
        // first change.
        refreshState();
        contentResolver.registerContentObserver(Settings.System
                .getUriFor(Settings.System.SCREEN_BRIGHTNESS_MODE), false, modeObserver);
        contentResolver.registerContentObserver(Settings.System
                .getUriFor(Settings.System.SCREEN_BRIGHTNESS), false,
                brightnessObserver);
        // The same observer also follows "auto_brightness_detail", the value the slider shows
        // while auto mode is on.
        contentResolver.registerContentObserver(Uri.withAppendedPath(
                Settings.System.CONTENT_URI, "auto_brightness_detail"), false,
                brightnessObserver);
    }

    @Override
    public void stopListening() {
        unregisterObservers();
    }

    @Override
    public void release() {
        unregisterObservers();
        // Clearing the fields after unregistering makes any later unregisterObservers call return
        // early.
        modeObserver = null;
        brightnessObserver = null;
    }

    private void unregisterObservers() {
        // One check covers both observers because they are only ever cleared together.
        if (modeObserver != null) {
            ContentResolver contentResolver = getContext().getContentResolver();
            contentResolver.unregisterContentObserver(modeObserver);
            contentResolver.unregisterContentObserver(brightnessObserver);
        }
    }

    private void toggleAutoBrightness() {
        ContentResolver contentResolver = getContext().getContentResolver();

        // A missing mode setting counts as manual, so the first tap on a fresh setting turns auto
        // mode on.
        int state = Settings.System.getInt(contentResolver,
                Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        if (state == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
            // putInt returns false when the write fails; only a log line results, and the toggle
            // changes only if the mode observer later sees a new value.
            if (!Settings.System.putInt(contentResolver,
                    Settings.System.SCREEN_BRIGHTNESS_MODE,
                    Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC)) {
                Log.e("BrightnessListener", "toggleAutoBrightnessState: failed to turn on autobrightness");
            }
        } else {
            if (!Settings.System.putInt(contentResolver,
                    Settings.System.SCREEN_BRIGHTNESS_MODE,
                    Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)) {
                Log.e("BrightnessListener", "toggleAutoBrightnessState: failed to turn off autobrightness");
            }
        }
    }

    private void disableAutoBrightness() {
        // The result of the write is not checked; callers check permission first.
        Settings.System.putInt(getContext().getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
    }

    private void refreshState() {
        int state = Settings.System.getInt(getContext().getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        boolean auto = state == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
        autoBrightnessToggle.setState(auto);
        updateSliderValue();
    }


    private void updateSliderValue() {
        if (!tracking) {
            // Auto mode uses max 200 and reads "auto_brightness_detail" with default 100; manual
            // uses max 255 and SCREEN_BRIGHTNESS with default 127. Example: manual mode with the
            // setting absent gives max 255 and progress 127.
            if (autoBrightnessToggle.getState()) {
                brightnessSlider.setRoundedMax(200);
                brightnessSlider.setRoundedProgress(Settings.System.getInt(getContext().getContentResolver(),
                        "auto_brightness_detail", 100));
            } else {
                brightnessSlider.setRoundedMax(255);
                brightnessSlider.setRoundedProgress(Settings.System.getInt(getContext().getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS, 127));
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Without write-settings permission only a toast is shown and no setting is touched.
        if (PermissionUtils.hasWriteSettingsPermission(getContext())) {
            toggleAutoBrightness();
        } else {
            Toast.makeText(getContext(), R.string.error_write_settings_missing, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRoundedProgressChanged(RoundedSeekBar seekBar, int progress, boolean fromUser) {
        // Only changes flagged as coming from the user are written. When permission is granted,
        // the drag has already set manual mode, so the value goes to the manual brightness.
        if (fromUser) {
            try {
                Settings.System.putInt(getContext().getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS, progress);
            } catch (SecurityException e) {
                // writing the setting is not permitted; ignored
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Set before the mode write so that the mode observer's refresh updates the toggle but
        // leaves the dragged thumb in place.
        tracking = true;
        if (PermissionUtils.hasWriteSettingsPermission(getContext())) {
            disableAutoBrightness();
        } else {
            Toast.makeText(getContext(), R.string.error_write_settings_missing, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        tracking = false;
        // Re-reading the setting moves the thumb back to the real value when nothing was stored
        // without permission, and applies the range of a mode changed during the drag.
        updateSliderValue(); //fix the value
    }

    /**
     * Left empty; progress is handled through onRoundedProgressChanged.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }
}
