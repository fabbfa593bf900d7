/*
 * Reads recording settings from the default shared preferences and combines the stored microphone
 * toggle with the RECORD_AUDIO runtime grant.
 */
package com.library.controlcenter.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

public class AppPreferences {

    /**
     * Falls back to level 2 when no VIDEO_QUALITY value has been stored yet.
     */
    public static int getVideoQuality(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("VIDEO_QUALITY", 2);
    }

    /**
     * Whether permissions were granted and user enabled MIC_RECORDING_ENABLED preference.
     */
    public static boolean hasAudioRecordingPermission(Context context) {
        return android.support.v4.content.ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED && isMicRecordingEnabled(context);
    }

    public static boolean isMicRecordingEnabled(Context context) {
        // Defaults to false, so the microphone stays off until the preference is explicitly stored
        // as true.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("MIC_RECORDING_ENABLED", false);
    }
}
