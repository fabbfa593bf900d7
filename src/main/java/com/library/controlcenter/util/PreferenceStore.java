/*
 * Keeps the control center's settings in one private SharedPreferences file, with each value under
 * its own string key. Getters return a built-in default for keys that were never written, and
 * setters write with apply(). The app and widget lists are stored as JSON text through Gson and
 * read back into new lists. The ad counter and the premium flag together decide shouldShowAds,
 * which only reads the counter; moving it up or down is left to callers through setAdsCount.
 */
package com.library.controlcenter.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.library.controlcenter.otherapps.AppItem;
import com.library.controlcenter.widgets.WidgetItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The control center's stored settings, in one private SharedPreferences file. The launcher reads
 * and writes the premium flag, the panel flags and vibration through it too.
 */
public class PreferenceStore {

    /**
     * The file name is the fully qualified class name plus ".preferences". Moving or renaming the
     * class therefore points at a new, empty file, and every stored setting falls back to its
     * default.
     */
    private static final String preferencesName = PreferenceStore.class.getName() + ".preferences";
    /**
     * These key strings are what is on disk. Renaming one orphans the value saved under the old
     * key.
     */
    private static final String premiumUser = "premium_user";
    private static final String notificationPanel = "notification_panel";
    private static final String controlPanel = "control_panel";
    private static final String vibration = "vibration";
    private static final String gravityTop = "gravity_top";
    private static final String thumbVisible = "thumb_visible";
    private static final String showPremiumApps = "show_premium_apps";
    private static final String selectedApps = "selected_apps";
    private static final String widgets = "widgets";
    private static final String adsCount = "ads_count";

    /** Openings without an ad after which the next opening shows one; a fresh install starts here. */
    private static final int ADS_INTERVAL = 2;

    /**
     * Every accessor looks the file up again instead of holding it. The platform hands back the
     * same cached instance for the same name.
     */
    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
    }

    public static boolean isPremiumUser(Context context) {
        return getPreferences(context).getBoolean(premiumUser, false);
    }

    /**
     * apply() updates the in-memory values at once and writes to disk in the background, so a
     * later read in this process already sees the new value.
     */
    public static void setPremiumUser(Context context, boolean premium) {
        getPreferences(context).edit().putBoolean(premiumUser, premium).apply();
    }

    public static boolean isNotificationPanel(Context context) {
        return getPreferences(context).getBoolean(notificationPanel, false);
    }

    public static void setNotificationPanel(Context context, boolean enabled) {
        getPreferences(context).edit().putBoolean(notificationPanel, enabled).apply();
    }

    /**
     * Unlike the notification panel, the control panel defaults to enabled until it is turned off.
     */
    public static boolean isControlPanel(Context context) {
        return getPreferences(context).getBoolean(controlPanel, true);
    }

    public static void setControlPanel(Context context, boolean enabled) {
        getPreferences(context).edit().putBoolean(controlPanel, enabled).apply();
    }

    public static boolean isVibration(Context context) {
        return getPreferences(context).getBoolean(vibration, true);
    }

    public static void setVibration(Context context, boolean enabled) {
        getPreferences(context).edit().putBoolean(vibration, enabled).apply();
    }

    /**
     * The gravity, thumb and premium-apps flags are only read here and have no setter in this
     * class.
     */
    public static boolean isGravityTop(Context context) {
        return getPreferences(context).getBoolean(gravityTop, false);
    }

    public static boolean isThumbVisible(Context context) {
        return getPreferences(context).getBoolean(thumbVisible, true);
    }

    public static boolean isShowPremiumApps(Context context) {
        return getPreferences(context).getBoolean(showPremiumApps, true);
    }

    public static List<AppItem> getSelectedApps(Context context) {
        // A list that was never saved returns a fresh empty ArrayList rather than null.
        String json = getPreferences(context).getString(selectedApps, null);
        if (json == null) return new ArrayList<>();
        // The TypeToken carries the element type, so Gson builds AppItem objects rather than
        // generic maps.
        return new Gson().fromJson(json, new TypeToken<ArrayList<AppItem>>() {}.getType());
    }

    public static void setSelectedApps(Context context, List<AppItem> apps) {
        getPreferences(context).edit().putString(selectedApps, new Gson().toJson(apps)).apply();
    }

    public static ArrayList<WidgetItem> getWidgets(Context context) {
        String json = getPreferences(context).getString(widgets, null);
        if (json == null) return new ArrayList<>();
        return new Gson().fromJson(json, new TypeToken<ArrayList<WidgetItem>>() {}.getType());
    }

    public static void setWidgets(Context context, ArrayList<WidgetItem> items) {
        getPreferences(context).edit().putString(widgets, new Gson().toJson(items)).apply();
    }

    public static int getAdsCount(Context context) {
        // The default equals ADS_INTERVAL, so on a fresh install a non-premium user is already at
        // the threshold.
        return getPreferences(context).getInt(adsCount, ADS_INTERVAL);
    }

    public static void setAdsCount(Context context, int count) {
        getPreferences(context).edit().putInt(adsCount, count).apply();
    }

    /**
     * Premium users never see ads. Otherwise the counter must reach the interval: with
     * ADS_INTERVAL 2, a count of 0 or 1 gives false and a count of 2 gives true.
     */
    public static boolean shouldShowAds(Context context) {
        return !isPremiumUser(context) && getAdsCount(context) >= ADS_INTERVAL;
    }
}
