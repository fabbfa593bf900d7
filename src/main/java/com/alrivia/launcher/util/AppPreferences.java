/*
 * Stores launcher settings in one private SharedPreferences file named after this class. It offers
 * typed get and put helpers plus named accessors for single settings. Every key appends a suffix
 * to the same base string, so the keys cannot clash with other files. Boolean writes use commit,
 * which writes to disk before returning, while string and int writes use apply, which updates
 * memory at once and saves in the background.
 */
package com.alrivia.launcher.util;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {

    /**
     * This is both the file name and the prefix of every key. Renaming the class changes it, so
     * values saved earlier would no longer be found.
     */
    private static final String preferencesKey = AppPreferences.class.getName() + ".preferences_key";
    private static final String vibrationEnabled = preferencesKey + ".vibration_enabled";
    private static final String lockscreenEnabled = preferencesKey + ".lockscreen_enabled";
    private static final String wakelockEnabled = preferencesKey + ".wakelock_enabled";
    private static final String format24h = preferencesKey + ".24h_format";
    private static final String security = preferencesKey + ".security";
    private static final String darkenWallpaper = preferencesKey + ".darken_wallpaper";
    private static final String hideSensitiveNotifications = preferencesKey + ".hide_sensitive_notifications";
    private static final String intruderSelfie = preferencesKey + ".intruder_selfie";
    private static final String showAlbumCover = preferencesKey + ".show_album_cover";
    private static final String wallpaperImage = preferencesKey + ".wallpaper_image";
    private static final String blurredWallpaperImage= preferencesKey + ".blurred_wallpaper_image";
    private static final String autoRotate = preferencesKey + ".auto_rotate";
    private static final String firstTime = preferencesKey + ".first_time";
    private static final String allowedApplications = preferencesKey + ".allowed_applications";
    private static final String showTemperatureInCelsius = preferencesKey + ".show_temperature_in_celcius";
    private static final String pinNumber = preferencesKey + ".pin.number";
    /**
     * Each stored key is the exact concatenation, and some suffixes here, such as roundedCorners,
     * styleChanged and termsAccepted, have no leading dot. Editing any suffix makes a value saved
     * under the old key unreachable.
     */
    private static String notificationBadges = preferencesKey + ".notfication.badges";
    private static String roundedCorners = preferencesKey + "rounded.corners.8";
    private static final String forgottenEmail = preferencesKey + ".forgotten_email";
    private static final String forgottenEmailSendTime = preferencesKey + ".forgotten_email_send_time";
    private static final String rootLayoutVisible = preferencesKey + ".root_layout_visible";

    /**
     * These public keys are passed by other classes to the generic getters and setters, so their
     * spelling is the stored name and must stay as it is.
     */
    public static final String notificationStyle = preferencesKey + ".notifiacation_style";
    public static final String quickReply = preferencesKey + ".quick_reply";
    public static final String quickReplySms = preferencesKey + ".quick_reply_sms";

    /**
     * Despite the name, this key holds a boolean, written by setIconSize and read by isIconSize.
     */
    public static final String iconSize = preferencesKey + ".icon_size";
    private static final String appRated = preferencesKey + ".app_rated";
    private static final String feedback = preferencesKey + ".feedback";
    private static final String dialogAdCount = preferencesKey + ".dialog_ad_count";
    private static final String dialerAdKey = preferencesKey + ".dialer_ad_key";
    private static final String launcherStyle = preferencesKey + ".launcher.style";
    private static final String styleChanged = preferencesKey + "style.changed";
    private static final String termsAccepted = preferencesKey + "terms.accepted";


    /**
     * Each call asks the Context for the file by name. The platform keeps one instance per name in
     * the process, so repeated calls share the same loaded values.
     */
    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(preferencesKey, Context.MODE_PRIVATE);
    }

    private static SharedPreferences.Editor getEditor(Context context) {
        return getPreferences(context).edit();
    }

    public static void putBoolean(Context context, String key, boolean value) {
        // commit blocks until the write finishes, unlike apply in the other setters, and its
        // success result is discarded.
        getEditor(context).putBoolean(key, value).commit();
    }

    public static boolean getBoolean(Context context, String key, boolean def) {
        return getPreferences(context).getBoolean(key, def);
    }

    public static void putString(Context context, String key, String value) {
        getEditor(context).putString(key, value).apply();
    }

    public static String getString(Context context, String key, String def) {
        return getPreferences(context).getString(key, def);
    }

    /**
     * Returns an empty string rather than null when the key has never been written.
     */
    public static String getStringOrEmpty(Context context, String key) {
        return getString(context, key, "");
    }

    public static void putInt(Context context, String key, int value) {
        getEditor(context).putInt(key, value).apply();
    }

    public static int getInt(Context context, String key, int def) {
        return getPreferences(context).getInt(key, def);
    }

    public static void setWallpaperImage(Context context, String uriString) {
        putString(context.getApplicationContext(), wallpaperImage, uriString);
    }

    /**
     * BlurWallpaperTask calls this once it has written the blurred file.
     */
    public static void setBlurredWallpaperImage(Context context, String uriString) {
        putString(context.getApplicationContext(), blurredWallpaperImage, uriString);
    }

    public static boolean isDialerAdEnabled(Context context) {
        // Defaults to true, so the dialer ad counts as enabled until it is turned off; the other
        // flags here default to false.
        return getBoolean(context, dialerAdKey, true);
    }
    public static void setDialerAdEnabled(Context context, boolean enabled) {
        putBoolean(context, dialerAdKey, enabled);
    }

    public static void setIconSize(Context context,boolean enabled) {
        putBoolean(context,iconSize,enabled);
    }

    public static boolean isIconSize(Context context) {
        return getBoolean(context,iconSize,false);
    }

    public static boolean isNotificationBadges(Context context) {
        return getBoolean(context,notificationBadges,false);
    }

    public static void setNotificationBadges(Context context,boolean enabled) {
        putBoolean(context,notificationBadges,enabled);
    }

    public static void setLauncherStyle(Context context,int style) {
        putInt(context,launcherStyle,style);
    }

    public static int getLauncherStyle(Context context) {
        // Gives style 0 when none has been saved.
        return getInt(context,launcherStyle,0);
    }

    public static boolean isStyleChanged(Context context) {
        return getBoolean(context,styleChanged,false);
    }

    public static void setStyleChanged(Context context,boolean enabled) {
        putBoolean(context,styleChanged,enabled);
    }

    public static void setRoundedCorners(Context context,boolean enabled){
        putBoolean(context,roundedCorners,enabled);
    }

    public static boolean isRoundedCorners(Context context){
        return getBoolean(context,roundedCorners,false);
    }

    public static void setPinNumber(Context context,String pin){
        putString(context,pinNumber,pin);
    }

    public static String getPinNumber(Context context){
        // An empty result means that no PIN has been stored.
        return getStringOrEmpty(context,pinNumber);
    }

    public static void setTermsAccepted(Context context,boolean enabled){
        putBoolean(context,termsAccepted,enabled);
    }

    public static boolean isTermsAccepted(Context context){
        return getBoolean(context,termsAccepted,false);
    }

}
