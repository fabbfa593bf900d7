/*
 * Activity that only shows the activity_dummy layout; it holds no state and handles no input.
 */
package com.alrivia.launcher;

import android.app.Activity;
import android.os.Bundle;

import com.alrivia.ios.launcher.R;

public class Dummy extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dummy);
    }
}
