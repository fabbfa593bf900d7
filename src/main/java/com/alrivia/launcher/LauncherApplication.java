/*
 * Application subclass that, once per process at app start, initializes Fabric with the
 * Crashlytics and Answers kits on the application context.
 */
package com.alrivia.launcher;

import android.app.Application;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;

import io.fabric.sdk.android.Fabric;

public class LauncherApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        Fabric.with(getApplicationContext(),
                 new Crashlytics(),
                 new Answers());
    }
}
