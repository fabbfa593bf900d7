/*
 * Shows a full-screen promotion screen when the user opens the app that
 * DefaultAppResolver.findPhone reports, as long as the ad preference in AppPreferences is on.
 * startIfEligible makes that check and passes the tapped app's package and alias in intent extras,
 * which onCreate reads back before wiring the buttons, starting the image carousel and resolving
 * the store id from Firebase Remote Config. Install opens a store page, while close and not-now
 * both open the original app and finish. The checkbox turns the preference off, so later taps skip
 * this screen.
 */
package com.alrivia.launcher.ads;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.alrivia.ios.launcher.R;
import com.alrivia.launcher.appmanager.DefaultAppResolver;
import com.alrivia.launcher.recycler.adapter.AppData;
import com.alrivia.launcher.util.AppPreferences;

public class DialerAdActivity extends AppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Both extra keys are the class's fully qualified name with the suffix appended directly, and
     * onCreate reads them back with the same constants.
     */
    public static final String EXTRA_PKG_NAME = DialerAdActivity.class.getName() + "pkg.name";
    public static final String EXTRA_ALIAS = DialerAdActivity.class.getName() + "alias";

    private static final Handler uiHandler = new Handler();
    private View fullscreenContent;
    private View closeButton;
    private View installButton;
    private View notNowButton;
    private String targetPackage;
    private String targetAlias;

    /**
     * Returns false when it started this activity, and true when the package is not the phone
     * app's or the ad is off, so a true result means nothing was launched here.
     */
    public static boolean startIfEligible(Context context, AppData item) {
        String pkgName = item.getPackageName();

        if (pkgName.equals(DefaultAppResolver.findPhone(context).getPackageName()) && AppPreferences.isDialerAdEnabled(context)) {
            Intent intent = new Intent(context, DialerAdActivity.class);
            intent.putExtra(EXTRA_PKG_NAME, item.getPackageName());
            // The alias extra carries item.getVersionName(), which launchApp later uses as the
            // class name of the component it starts.
            intent.putExtra(EXTRA_ALIAS, item.getVersionName());

            context.startActivity(intent);

            return false;
        }

        return true;
    }

    /**
     * With IMMERSIVE_STICKY, an edge swipe shows the hidden bars only briefly before they hide
     * again.
     */
    private final Runnable hideSystemUi = new Runnable() {
        @SuppressLint("InlinedApi")
        @Override
        public void run() {
            fullscreenContent.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LOW_PROFILE
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            );
        }
    };

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Posting makes the flag change run after onPostResume returns, so the bars are hidden
        // again each time the activity comes back to the foreground.
        uiHandler.post(hideSystemUi);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialer_ad);

        targetPackage = getIntent().getStringExtra(EXTRA_PKG_NAME);
        targetAlias = getIntent().getStringExtra(EXTRA_ALIAS);

        setupViews();
        setupRemoteConfig();
    }

    private FirebaseRemoteConfig remoteConfig;
    private String dialerUrl;

    private void setupRemoteConfig() {
        remoteConfig = FirebaseRemoteConfig.getInstance();

        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build();

        remoteConfig.setConfigSettings(configSettings);
        remoteConfig.setDefaults(R.xml.remote_config_defaults);

        // Seconds in one day; a fetch completed within that window is served from cache instead of
        // the network.
        long cacheExpiry = 86400;
        remoteConfig.fetch(cacheExpiry).addOnCompleteListener(this, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                // Only a successful, non-empty fetched value replaces dialerUrl, so a blank remote
                // value keeps whatever was read below.
                if (task.isSuccessful()) {
                    remoteConfig.activateFetched();
                    if (!remoteConfig.getString("dialer_url").isEmpty()) dialerUrl = remoteConfig.getString("dialer_url");
                }
            }
        });

        // Read right away, before the asynchronous fetch completes, so the first value comes from
        // the XML defaults or an earlier activation, and the listener may replace it later.
        dialerUrl = remoteConfig.getString("dialer_url");
        if (dialerUrl.isEmpty()) {
            dialerUrl = "com.example.dialer";
        }
    }

    private void setupViews() {
        fullscreenContent = findViewById(R.id.fullscreen_content);

        ViewFlipper viewFlipper = findViewById(R.id.dialer_view_flipper);
        viewFlipper.setFlipInterval(3000);
        viewFlipper.startFlipping();

        installButton = findViewById(R.id.dialer_install_button);
        installButton.setOnClickListener(this);
        closeButton = findViewById(R.id.close_button);
        closeButton.setOnClickListener(this);
        notNowButton = findViewById(R.id.dialer_not_now_button);
        notNowButton.setOnClickListener(this);

        AppCompatCheckBox turnOffCheckbox = findViewById(R.id.turn_off_checkbox);
        turnOffCheckbox.setOnCheckedChangeListener(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        // Close and not-now act the same: open the original target and finish. Install leaves this
        // screen open behind the store.
        if(v == closeButton) {
            launchApp();
            finish();
        } else if(v == installButton) {
            // The referrer is concatenated after the package id, so it becomes a second query
            // parameter of the store link built in openMarket.
            openMarket(dialerUrl + "&referrer=utm_source%3Dlauncher");
        } else if(v == notNowButton) {
            launchApp();
            finish();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // isChecked = turn off dialer checked
        AppPreferences.setDialerAdEnabled(this, !isChecked);
    }

    private void openMarket(String packageString) {
        try {
            // The market scheme is tried first; when no app handles it, ActivityNotFoundException
            // switches to the web page for the same id.
            Intent playIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+packageString));
            startActivity(playIntent);
        } catch (ActivityNotFoundException e) {
            Intent browseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="+packageString));
            startActivity(browseIntent);
        }
    }

    private void launchApp() {
        // Builds an explicit MAIN/LAUNCHER intent for the stored package and class; if that
        // component is not found, a toast is shown instead.
        ComponentName componentName = new ComponentName(targetPackage, targetAlias);
        Intent intent = Intent.makeMainActivity(componentName);

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "App is not installed.", Toast.LENGTH_SHORT).show();
        }
    }
}
