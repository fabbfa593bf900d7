/*
 * Entry screen that gates the app on accepted terms. If AppPreferences already records acceptance,
 * it opens LauncherSettingsActivity after a short delay and closes itself. Otherwise it reveals an
 * accept button and a policy link and waits for a tap.
 */
package com.alrivia.launcher;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alrivia.ios.launcher.R;
import com.alrivia.launcher.ui.settings.LauncherSettingsActivity;
import com.alrivia.launcher.util.AppPreferences;

public class SplashActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView policyText;
    private Button acceptButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_splash );

        if ( AppPreferences.isTermsAccepted( this ) ) {
            // Open the main screen after a short delay
            final View splashIcon = findViewById( R.id.splash_icon );
            // Posted on the icon view with a 200 ms delay so the splash layout is shown briefly;
            // finishing afterwards keeps back navigation from returning here.
            splashIcon.postDelayed( new Runnable() {
                @Override
                public void run() {
                    openMainScreen();
                    SplashActivity.this.finish();
                }
            }, 200 );
        } else {
            bindViews();
        }
    }

    private void openMainScreen() {
        startActivity( new Intent( this, LauncherSettingsActivity.class ) );
    }

    /**
     * Both views are made visible and clickable only on the not-yet-accepted path.
     */
    private void bindViews() {
        acceptButton = (Button) findViewById( R.id.acceptButton );
        policyText = (TextView) findViewById( R.id.policy_text );

        acceptButton.setVisibility( View.VISIBLE );
        policyText.setVisibility( View.VISIBLE );

        acceptButton.setOnClickListener( this );
        policyText.setOnClickListener( this );
    }

    @Override
    public void onClick( View v ) {
        if ( v == acceptButton ) {
            // Acceptance is saved before leaving, so the next launch takes the delayed path in
            // onCreate.
            AppPreferences.setTermsAccepted( this, true );
            openMainScreen();
            this.finish();
        } else if ( v == policyText ) {
            startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( "https://policy.example/privacy" ) ) );
        }
    }
}
