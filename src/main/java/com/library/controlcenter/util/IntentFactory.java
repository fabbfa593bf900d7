package com.library.controlcenter.util;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.AlarmClock;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.provider.Settings;

import java.util.List;

/**
 * A class that simplifies creating certain intents.
 */

public class IntentFactory {
    /**
     * Opens the system screen for wireless and network settings.
     */
    public static Intent createWirelessSettingsIntent() {
        return new Intent(Settings.ACTION_WIRELESS_SETTINGS);
    }

    /**
     * Explicit component: this app's own settings screen.
     */
    public static Intent createLauncherIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        ComponentName componentName = new ComponentName(
                context.getPackageName(),
                "com.alrivia.launcher.ui.settings.LauncherSettingsActivity");
        intent.setComponent(componentName);

        return intent;
    }

    /**
     * Creates an intent for setting a timer, or an alarm on versions older than KitKat.
     */
    public static Intent createTimerIntent() {
        // ACTION_SET_TIMER exists only from KitKat (API 19). Older versions get the alarm screen
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return new Intent(AlarmClock.ACTION_SET_TIMER);
        } else {
            return new Intent(AlarmClock.ACTION_SET_ALARM);
        }
    }

    /**
     * Creates an intent for starting the system calculator, or returns null when none is found.
     */
    public static Intent createCalculatorIntent(Context context) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_APP_CALCULATOR);

        // The calculator category is tried first. The package scan below is only a fallback for
        // devices where no app declares it.
        if (canResolveIntent(context, intent)) {
            return intent;
        }

        PackageManager packageManager = context.getPackageManager();
        String calcPackageName = null;
        List<PackageInfo> packs = packageManager.getInstalledPackages(0);
        // The match is a case-insensitive substring. The loop never breaks, so the last matching
        // package in the list wins.
        for (PackageInfo pi : packs) {
            if (pi.packageName.toString().toLowerCase().contains("calculator")) {
                calcPackageName = pi.packageName;
            }
        }
        if (calcPackageName == null || calcPackageName.isEmpty()) {
            return null;
        }

        // This can still return null when the matched package has no launcher activity.
        return packageManager.getLaunchIntentForPackage(calcPackageName);
    }

    /**
     * Creates an intent for starting the system camera default camera app.
     */
    public static Intent createStillImageCameraIntent() {
        return new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
    }

    /**
     * Creates an intent for starting the system Calendar app at the current time.
     */
    public static Intent createCalendarTimeIntent() {
        // Builds CalendarContract.CONTENT_URI plus "/time/<epoch millis>", which the calendar app
        // opens at that instant.
        Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
        builder.appendPath("time");
        ContentUris.appendId(builder, System.currentTimeMillis());
        return new Intent(Intent.ACTION_VIEW)
                .setData(builder.build());
    }

    /**
     * Creates an intent for starting the system Settings app.
     */
    public static Intent createSettingsIntent() {
        return new Intent(Settings.ACTION_SETTINGS);
    }


    public static Intent createMapsIntent() {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps"));
    }

    public static Intent createAlarmIntent() {
        return new Intent(AlarmClock.ACTION_SET_ALARM);
    }

    /**
     * MATCH_DEFAULT_ONLY counts only activities that accept CATEGORY_DEFAULT, which are the ones
     * an implicit startActivity can reach.
     */
    private static boolean canResolveIntent(Context context, Intent intent) {
        return context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null;
    }
}
