/*
 * Locates installed apps for common roles, such as calculator, camera, clock, contacts, dialer,
 * gallery, SMS, settings, calendar and downloads, and returns each as an AppName. Most roles are
 * found by asking the PackageManager which activities answer a matching intent. findActivity then
 * maps a handling activity to a launcher entry of the same package. The class also sorts
 * ResolveInfo lists by the rank map from DefaultApps, with lower ranks first and unranked apps
 * last.
 */
package com.alrivia.launcher.appmanager;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.AlarmClock;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Telephony;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public abstract class DefaultAppResolver {

    public static AppName findCalculator(Context context) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_APP_CALCULATOR);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppName app = findActivity(context, intent);

        if (!app.isEmpty()) {
            app.withLabel("Calc");
        } else {
            // No app claims the calculator category, so every installed package whose name
            // contains "calculator" in any letter case is checked, and the last one listed wins.
            String calcPkg = null;
            PackageManager pm = context.getPackageManager();
            for (PackageInfo packageInfo : pm.getInstalledPackages(0)) {
                if (packageInfo.packageName.toString().toLowerCase().contains("calculator")) {
                    calcPkg = packageInfo.packageName;
                }
            }
            // The matched package must also have a launch intent; otherwise app stays the empty
            // result from findActivity.
            if (calcPkg != null && !calcPkg.isEmpty()) {
                intent = pm.getLaunchIntentForPackage(calcPkg);
                if (intent != null)
                    app = AppName.forPackage(intent.getPackage()).withLabel("Calc (force)");
            }
        }
        return app;
    }

    public static AppName findCamera(Context context) {
        Intent intent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
        return findActivity(context, intent).withLabel("Camera");
    }

    public static AppName findClock(Context context) {
        Intent intent = new Intent(AlarmClock.ACTION_SET_ALARM);
        return findActivity(context, intent).withLabel("Clock");
    }

    public static AppName findContacts(Context context) {
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        return findActivity(context, intent).withLabel("Contacts");
    }

    public static AppName findPhone(Context context) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        return findActivity(context, intent).withLabel("Phone");
    }

    public static AppName findGallery(Context context) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        return findActivity(context, intent).withLabel("Gallery");
    }

    public static AppName findSms(Context context) {
        // Takes the system's default SMS package; a null package name gives a key with both parts
        // null, which isEmpty reports as empty.
        return AppName.forPackage(Telephony.Sms.getDefaultSmsPackage(context)).withLabel("SMS");
    }

    public static AppName findSettings(Context context) {
        Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
        return findActivity(context, intent).withLabel("Settings");
    }

    public static AppName findCalendar(Context context) {
        // Builds a calendar URI with a time path segment set to the current millisecond, so only
        // apps that view a calendar time resolve it.
        Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
        builder.appendPath("time");
        ContentUris.appendId(builder, System.currentTimeMillis());
        Intent intent = new Intent(Intent.ACTION_VIEW).setData(builder.build());
        return findActivity(context, intent);
    }

    public static AppName findFiles(Context context) {
        Intent intent = new Intent();
        intent.setAction(android.app.DownloadManager.ACTION_VIEW_DOWNLOADS);
        return findActivity(context, intent).withLabel("Files");
    }

    /**
     * Tries three tiers in turn. First, for each activity handling the intent, it lists its
     * package's launcher activities and returns the one with the same class name. Second, it takes
     * the first launcher activity seen in any handling package. Third, it falls back to the system
     * default resolution, which becomes AppName.EMPTY when nothing resolves.
     */
    private static AppName findActivity(Context context, Intent intent) {
        PackageManager pm = context.getPackageManager();
        ResolveInfo backupResolveInfo = null;
        for (ResolveInfo ri : pm.queryIntentActivities(intent, 0)) {
            Intent lookupIntent = new Intent(Intent.ACTION_MAIN);
            lookupIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            lookupIntent.setPackage(ri.activityInfo.packageName);
            for (ResolveInfo launchInfo : pm.queryIntentActivities(lookupIntent, 0)) {
                if (backupResolveInfo == null)
                    backupResolveInfo = launchInfo;
                if (launchInfo.activityInfo.name.equals(ri.activityInfo.name))
                    return AppName.fromResolveInfo(launchInfo);
            }
        }
        if (backupResolveInfo != null)
            return AppName.fromResolveInfo(backupResolveInfo);
        return AppName.fromResolveInfo(context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY));
    }

    static void sortByRank(Context context, List<ResolveInfo> resolveList) {
        Collections.sort(resolveList, new RankComparator(context));
    }

    private static class RankComparator implements Comparator {
        private final HashMap<AppName, Integer> rankMap;
        private Integer rank;

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareInfos((ResolveInfo) lhs, (ResolveInfo) rhs);
        }

        RankComparator(Context context) {
            rankMap = DefaultApps.buildRankMap(context);
        }

        public int compareInfos(ResolveInfo lhs, ResolveInfo rhs) {
            // The subtraction cannot overflow because every rank lies between 0 and the map size.
            return rankOf(lhs) - rankOf(rhs);
        }

        private int rankOf(ResolveInfo info) {
            // Tries the exact activity key first, then the package-only key; for example, a rank
            // stored for (com.x, null) applies to every activity of com.x.
            rank = rankMap.get(AppName.fromResolveInfoExact(info, true));
            if (rank == null)
                rank = rankMap.get(AppName.fromResolveInfoExact(info, false));
            // Unranked apps get rankMap.size(), one past the highest assigned rank, so they sort
            // after all ranked ones; Collections.sort is stable, so unranked apps keep their
            // relative order.
            return rank != null ? rank : rankMap.size();
        }
    }
}
