// Stand-in for Crashlytics (not served): reports are only logged.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    private static final String TAG = "Crashlytics";

    public static void log(String message) {
        Log.w(TAG, message);
    }

    public static void log(int priority, String tag, String message) {
        Log.println(priority, tag, message);
    }

    /**
     * Only logged here, whereas Crashlytics would send the throwable as a non-fatal crash report.
     */
    public static void logException(Throwable error) {
        Log.w(TAG, "logged exception", error);
    }
}
