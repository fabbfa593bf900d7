/*
 * Reads the rounded-corners settings from the default SharedPreferences and supplies defaults for
 * unset values. The key strings also serve as local broadcast action names in CornersService and
 * CornersView, and PREF_ID names the corner-mask extra.
 */
package com.alrivia.launcher.roundcorners.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.alrivia.ios.launcher.R;

@SuppressWarnings({"ResultOfMethodCallIgnored", "WeakerAccess"})
public abstract class CornersPrefs {

    // corners
    public static final String KEY_PREF_CORNERS_SIZE = "KEY_PREF_CORNERS_SIZE";
    public static final String KEY_PREF_CORNERS_ABOVE_STATUS = "KEY_PREF_CORNERS_ABOVE_STATUS";
    public static final String KEY_PREF_CORNERS_VISIBILITY = "KEY_PREF_CORNERS_VISIBILITY";
    public static final String KEY_PREF_CORNERS_COLOR = "KEY_PREF_CORNERS_COLOR";

    // controls
    public static final String KEY_PREF_CONTROL_NOTIFICATION_ENABLED = "KEY_PREF_CONTROL_NOTIFICATION_ENABLED";

    // premium
    public static final String KEY_PREF_IS_PREMIUM = "KEY_PREF_IS_PREMIUM";

    // others
    public static final String PREF_ID = "ID";

    // getting values
    public static int getCornersSize(Context context) {
        // A stored size is in dp and is converted to pixels with truncation, e.g. 21 dp at density
        // 2.75 gives 57.75, returned as 57; when unset, the size falls back to a dimension
        // resource that is already in pixels.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        if (sp.contains(KEY_PREF_CORNERS_SIZE)) {
            int overlaySizeDp = sp.getInt(KEY_PREF_CORNERS_SIZE, 0);
            float density = context.getResources().getDisplayMetrics().density;
            return (int) (overlaySizeDp * density);
        }
        return context.getResources().getDimensionPixelSize(R.dimen.overlay_corners_size);
    }

    public static int getCornersVisibility(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Default 15 shows all four corners; bit i controls cornerViews[i].
        return sp.getInt(KEY_PREF_CORNERS_VISIBILITY, 15);  // 0b1111
    }

    public static int getCornersColor(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Default is opaque black.
        return sp.getInt(KEY_PREF_CORNERS_COLOR, 0xFF000000);
    }

    public static boolean isPremium(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean(KEY_PREF_IS_PREMIUM, false);
    }


}
