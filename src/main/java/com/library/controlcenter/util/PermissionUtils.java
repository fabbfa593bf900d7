/*
 * Answers whether the app holds the runtime and special permissions it uses, and builds intents
 * and dialogs that send the user to the system screen where a missing one can be granted. The
 * check methods are independent reads of the current grant state. The dialog path runs
 * requestPermission, then getRequestCodeForPermission, then createPermissionDialog. That builds a
 * PermissionDialogConfig choosing title, message, icon and settings intent for the code, and
 * buildPermissionDialog's OK button starts that intent for a result under the same request code.
 */
package com.library.controlcenter.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.library.controlcenter.R;
import com.library.controlcenter.notifications.MusicNotificationService;

import java.util.ArrayList;

public abstract class PermissionUtils {
    /**
     * Fallback dialog icon, used whenever a config carries neither a drawable nor an icon
     * resource.
     */
    public static final int defaultIconResId = R.drawable.ic_info_blue;
    /**
     * Theme for every dialog here; its colorAccent also tints permission-group icons in
     * useIconOfPermission.
     */
    private static final int dialogThemeRes = R.style.DialogThemeBlue;

    public static Intent createWriteSettingsIntent(Context context) {
        // Targets the system screen for changing system settings, scoped to this app by a package:
        // URI built from the application context.
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        intent.setData(Uri.parse("package:" + context.getApplicationContext().getPackageName()));
        return intent;
    }

    public static boolean hasOverlayPermission(Context context) {
        // Before Marshmallow overlays need no runtime grant, so the check short-circuits to true
        // without calling canDrawOverlays.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    public static boolean hasStoragePermission(Context context) {
        return android.support.v4.content.ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasCameraPermission(Context context) {
        return android.support.v4.content.ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasWriteSettingsPermission(Context context) {
        // Settings.System.canWrite exists from Marshmallow on; earlier versions skip the check and
        // report true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(context);
        }
        return true;
    }

    public static boolean isNotificationListenerEnabled(Context context, Class notificationListenerServiceClass) {
        ComponentName componentName = new ComponentName(context, notificationListenerServiceClass);
        // A missing setting yields false; otherwise the flattened component name of the given
        // class must appear in the stored string.
        String enabledNotificationListeners = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        return enabledNotificationListeners != null && enabledNotificationListeners.contains(componentName.flattenToString());
    }

    public static boolean hasMusicNotificationAccess(Context context) {
        // Music access needs both the three special permissions and the enabled
        // MusicNotificationService listener; either one missing gives false.
        if (hasAllSpecialPermissions(context) && isNotificationListenerEnabled(context, MusicNotificationService.class)) {
            return true;
        }
        return false;
    }

    public static boolean hasCalendarPermission(Context context) {
        return android.support.v4.content.ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasContactsPermission(Context context) {
        return android.support.v4.content.ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }


    public static boolean hasLocationPermission(Context context) {
        // Only fine location is checked, so a coarse-only grant reads as false.
        return android.support.v4.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasAllSpecialPermissions(Context context) {
        // Special here means write settings, camera and overlay; on pre-Marshmallow devices only
        // the camera check can be false.
        return hasWriteSettingsPermission(context) && hasCameraPermission(context) && hasOverlayPermission(context);
    }

    /**
     * Checks which of the given permissions aren't granted.
     *
     * @return array of the given permissions that aren't granted
     */
    public static String[] getMissingPermissions(Context context, String... permissions) {
        // Keeps the order of the arguments; with no arguments, or with all of them granted, the
        // result is an empty array.
        ArrayList<String> missingPermissions = new ArrayList<>();
        for (String permission : permissions) {
            if (android.support.v4.content.ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(permission);
            }
        }
        return missingPermissions.toArray(new String[missingPermissions.size()]);
    }

    public static Intent createAppDetailsIntent(Context context) {
        // Opens this app's details page in system settings, where dangerous permissions can be
        // toggled by hand; the dangerous-permission presets below use it.
        final Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        return intent;
    }

    /**
     * Static factory for permission dialogs; all of them use dialogThemeRes and the shared icon
     * fallback.
     */
    public static final class PermissionDialogs {
        /**
         * Creates and shows dialog that redirects the user to the particular system settings, where he can set up the permissions.
         *
         * @param activity       calling activity
         * @param requiredPermission single {@code Manifest.permission} to enable. This is not loosely coupled facility, be carefull when adding support for custom permissions.
         * @return true when the dialog has been created and shown, false otherwise.
         */
        public static boolean requestPermission(Activity activity, String requiredPermission) {
            // The dialog appears only when the system reports no rationale is due, which is also
            // the case before the first request and after a permanent denial; otherwise nothing is
            // shown and false is returned.
            boolean dialogShown = false;
            // show permission dialog
            if (!android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(activity, requiredPermission)) {
                // An unrecognized permission maps to 0, which PermissionDialogConfig rejects with
                // IllegalArgumentException, so only the permissions listed in
                // getRequestCodeForPermission work here.
                createPermissionDialog(activity, getRequestCodeForPermission(requiredPermission)).show();
                dialogShown = true;
            }
            return dialogShown;
        }

        /**
         * Creates a dialog leading to the corresponding system settings page for the given request code.
         *
         * @param requestCode constant corresponding to required permission
         */
        @SuppressLint("InlinedApi")
        public static android.support.v7.app.AlertDialog createPermissionDialog(Activity activity, int requestCode) {
            // Accepts request codes directly, so callers can also reach presets that have no
            // permission name: overlay (400, 440, 441), notification listener (401, 446) and
            // accessibility (442).
            return createRedirectDialog(activity, new PermissionDialogConfig(activity, requestCode), requestCode);
        }

        private static android.support.v7.app.AlertDialog createRedirectDialog(final Activity activity, final PermissionDialogConfig config, final int requestCode) {
            final Intent intent = config.intent;
            // The listener captures this config's intent and the request code, so each dialog
            // keeps its own target.
            return buildPermissionDialog(activity, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    try {
                        // Starting for a result under the same request code lets the calling
                        // activity tell which permission screen it is returning from.
                        activity.startActivityForResult(intent, requestCode);
                    } catch (ActivityNotFoundException e) {
                        // If no activity handles the intent, an error dialog is shown instead of
                        // letting the exception escape the click handler.
                        createNoActivityDialog(activity).show();
                    }
                }
            }, config);
        }

        private static android.support.v7.app.AlertDialog createNoActivityDialog(Activity activity) {
            // The message asks for manual setup, and the single button only dismisses.
            return new android.support.v7.app.AlertDialog.Builder(activity, dialogThemeRes)
                    .setIcon(defaultIconResId)
                    .setTitle("Error")
                    .setMessage("No Activity found to handle this permission, please enable it manualy.")
                    .setNegativeButton("OK", null)
                    .create();
        }

        /**
         * Returned unshown; the caller must call show().
         */
        public static android.support.v7.app.AlertDialog createAndroidVersionDialog(Activity activity) {
            return new android.support.v7.app.AlertDialog.Builder(activity, dialogThemeRes)
                    .setIcon(defaultIconResId)
                    .setTitle("Android Version")
                    .setMessage("Sorry but Android Lolipop is required to use this feature.")
                    .setNegativeButton("OK", null)
                    .create();
        }

        private static android.support.v7.app.AlertDialog buildPermissionDialog(Context context, DialogInterface.OnClickListener onConfirmListener, PermissionDialogConfig config) {
            Drawable icon = config.icon;
            // Icon priority is a drawable loaded by the config, then the config's resource id,
            // then defaultIconResId. Because the config always sets iconResId to 0, the fallback
            // is the default icon.
            icon = icon != null ? icon : android.support.v4.content.ContextCompat.getDrawable(context, config.iconResId != 0 ? config.iconResId : defaultIconResId);
            // Cancel only dismisses; just OK runs onConfirmListener and leaves for settings.
            return new android.support.v7.app.AlertDialog.Builder(context, dialogThemeRes)
                    .setIcon(icon)
                    .setTitle(config.title)
                    .setMessage(config.message)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, onConfirmListener)
                    .create();
        }

        /**
         * Returns request codes for particular dangerous permissions.
         *
         * @return 0 when the particular permission is not known
         */
        private static int getRequestCodeForPermission(String permission) {
            // Read and write variants of a group share one code, so both map to the same dialog
            // preset.
            switch (permission) {
                case Manifest.permission.RECORD_AUDIO:
                    return 443;
                case Manifest.permission.READ_EXTERNAL_STORAGE:
                case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                    return 444;
                case Manifest.permission.ACCESS_COARSE_LOCATION:
                case Manifest.permission.ACCESS_FINE_LOCATION:
                    return 445;
                case Manifest.permission.READ_CALENDAR:
                case Manifest.permission.WRITE_CALENDAR:
                    return 447;
                case Manifest.permission.CALL_PHONE:
                    return 448;
                case Manifest.permission.READ_CONTACTS:
                case Manifest.permission.WRITE_CONTACTS:
                    return 449;
                default:
                    return 0;
            }
        }


        /**
         * Holds the resolved text, icon and target intent for one request code; built once per
         * dialog and read by createRedirectDialog and buildPermissionDialog.
         */
        private static class PermissionDialogConfig {
            final String title;
            final String message;
            final int iconResId;
            /**
             * Stays null unless useIconOfPermission loads the system permission-group icon.
             */
            private Drawable icon = null;
            final Intent intent;

            /**
             * Constructs the configuration for the given preset.
             *
             * @param context       calling context
             * @param requestCode   constant that defines a permission
             * @throws IllegalArgumentException if the preset is not known
             */
            @SuppressLint("InlinedApi")
            private PermissionDialogConfig(Context context, int requestCode) {
                // The generic title and message remain for presets that do not override them,
                // namely 442 accessibility and 443 microphone.
                int titleRes = R.string.permission_missing_generic_title;
                int messageRes = R.string.permission_missing_generic_text;
                Intent intent;

                // Codes 400 and 440/441 share the overlay settings intent but differ in message
                // (permission_overlay_text_n versus permission_overlay_text); 401 and 446 are
                // identical notification-listener presets.
                switch (requestCode) {
                    // overlay perm
                    case 400:
                        titleRes = R.string.permission_overlay;
                        messageRes = R.string.permission_overlay_text_n;
                        // The package: URI opens the overlay toggle for this app rather than the
                        // list of all apps.
                        intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
                        break;
                    // notification listener
                    case 401:
                        intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                        titleRes = R.string.permission_notification;
                        messageRes = R.string.permission_notification_text;
                        break;
                    // overlay perm
                    case 440:
                    case 441:
                        titleRes = R.string.permission_overlay;
                        messageRes = R.string.permission_overlay_text;
                        intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
                        break;
                    // accessibility perm
                    case 442:
                        intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                        break;
                    // microphone
                    case 443:
                        // Microphone uses the app details page, keeps the generic text and takes
                        // the system icon of RECORD_AUDIO's group.
                        intent = createAppDetailsIntent(context);
                        // try to get the icon of permission group
                        useIconOfPermission(context, Manifest.permission.RECORD_AUDIO);
                        break;
                    // storage permission
                    case 444:
                        titleRes = R.string.permission_storage;
                        messageRes = R.string.permission_storage_text;
                        intent = createAppDetailsIntent(context);

                        useIconOfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
                        break;
                    // location
                    case 445:
                        intent = createAppDetailsIntent(context);
                        titleRes = R.string.permission_location;
                        messageRes = R.string.permission_location_text;
                        useIconOfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
                        break;
                    // notification listener
                    case 446:
                        intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                        titleRes = R.string.permission_notification;
                        messageRes = R.string.permission_notification_text;
                        break;
                    // calendar
                    case 447:
                        intent = createAppDetailsIntent(context);
                        titleRes = R.string.permission_calendar;
                        messageRes = R.string.permission_calendar_text;

                        useIconOfPermission(context, Manifest.permission.READ_CALENDAR);
                        break;
                    // phone perm
                    case 448:
                        intent = createAppDetailsIntent(context);
                        titleRes = R.string.permission_phone;
                        messageRes = R.string.permission_phone_text;

                        useIconOfPermission(context, Manifest.permission.CALL_PHONE);
                        break;
                    // contacts
                    case 449:
                        intent = createAppDetailsIntent(context);
                        titleRes = R.string.permission_contacts;
                        messageRes = R.string.permission_contacts_text;

                        useIconOfPermission(context, Manifest.permission.READ_CONTACTS);
                        break;
                    default:
                        // Reached for 0 from getRequestCodeForPermission and for any other code
                        // not listed above.
                        throw new IllegalArgumentException("Preset value out of range: " + requestCode);
                }
                // Every case either assigns intent or throws, so intent is definitely assigned
                // here; resource ids are resolved to strings now with the given context.
                this.intent = intent;
                this.title = context.getString(titleRes);
                this.message = context.getString(messageRes);
                // Always 0, which leaves icon selection to the icon field or defaultIconResId.
                this.iconResId = 0;
            }

            /**
             * Looks up the permission's group, then loads that group's icon from the framework's
             * own resources, because the icon id belongs to the android package, not this app.
             */
            private void useIconOfPermission(Context context, String permission) {
                try {
                    PackageManager packageManager = context.getPackageManager();
                    // getPermissionInfo throws NameNotFoundException for an unknown permission
                    // name; that is caught below.
                    PermissionGroupInfo groupInfo = packageManager.getPermissionGroupInfo(packageManager.getPermissionInfo(permission, 0).group, 0);
                    icon = packageManager
                            .getResourcesForApplication("android")
                            .getDrawable(groupInfo.icon);
                    if (icon != null) {
                        // set color
                        TypedArray typedArray = context.obtainStyledAttributes(dialogThemeRes, new int[]{R.attr.colorAccent});
                        icon.setColorFilter(typedArray.getColor(0, 0), PorterDuff.Mode.SRC_IN);
                        // Returns the TypedArray to the system; it must not be read after this.
                        typedArray.recycle();
                    }
                } catch (PackageManager.NameNotFoundException | Resources.NotFoundException e) {
                    Log.e("PermissionUtils", "useIconOfPermission: failed to obtain icon for " + permission);
                    e.printStackTrace();
                }
            }
        }
    }
}
