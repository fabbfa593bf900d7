/*
 * Runs one of two PIN flows through PinInputLayout callbacks: setting a new PIN (record, then
 * confirm) or unlocking an app against the stored PIN. A non-null newPin marks the confirm step,
 * and onPinResult uses it to tell the two flows apart.
 */
package com.alrivia.launcher.securedapps;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.alrivia.ios.launcher.R;
import com.alrivia.launcher.recycler.adapter.AppData;
import com.alrivia.launcher.securedapps.views.PinInputLayout;
import com.alrivia.launcher.util.AppPreferences;

/**
 * PIN entry. With the action "action.new.pin" the PIN is entered twice and, when both entries
 * match, becomes the app lock PIN. With the
 * extra "extra.app.data" (a locked app) the entered PIN is checked against the stored one and the
 * app opens when it matches.
 */
public class PinActivity extends AppCompatActivity
        implements PinInputLayout.PinRecordListener, PinInputLayout.PinResultListener {

    public static final String ACTION_NEW_PIN = "action.new.pin";
    public static final String EXTRA_APP_DATA = "extra.app.data";

    private PinInputLayout pinInput;
    private AppData app;
    private String newPin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin);
        pinInput = (PinInputLayout) findViewById(R.id.home_pin_input);

        if (ACTION_NEW_PIN.equals(getIntent().getAction())) {
            pinInput.pinInfoText.setText(R.string.home_pin_new);
            pinInput.startRecording(this);
        } else {
            app = getIntent().getParcelableExtra(EXTRA_APP_DATA);
            // Without app data there is nothing to unlock, so the screen closes at once.
            if (app == null) {
                finish();
                return;
            }
            pinInput.pinInfoText.setText(getString(R.string.home_pin_for_app, app.getTitle()));
            // The stored PIN is the target; each completed entry is reported back to onPinResult.
            pinInput.setTargetPin(AppPreferences.getPinNumber(this), this);
        }
    }

    @Override
    public void onPinRecorded(String pin) {
        // The second entry is checked against the first one.
        newPin = pin;
        pinInput.pinInfoText.setText(R.string.home_pin_repeat);
        pinInput.setTargetPin(pin, this);
    }

    @Override
    public void onPinResult(boolean matches) {
        if (newPin != null) {
            if (matches) {
                AppPreferences.setPinNumber(this, newPin);
                Toast.makeText(this, R.string.home_pin_saved, Toast.LENGTH_SHORT).show();
                finish();
            } else {
                // A mismatched confirmation discards the first entry and restarts recording from
                // the beginning.
                newPin = null;
                pinInput.shakeDots();
                pinInput.pinInfoText.setText(R.string.home_pin_new);
                pinInput.startRecording(this);
            }
            return;
        }
        if (!matches) {
            pinInput.shakeDots();
            // A wrong unlock PIN keeps the screen open for another try.
            pinInput.resetInput();
            return;
        }
        // The main-activity intent for the ComponentName built from the app data is started in a
        // new task.
        Intent intent = Intent.makeMainActivity(new ComponentName(app.getPackageName(), app.getVersionName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "App is not installed.", Toast.LENGTH_SHORT).show();
        }
        // The screen closes after a correct PIN even when the launch failed.
        finish();
    }
}
