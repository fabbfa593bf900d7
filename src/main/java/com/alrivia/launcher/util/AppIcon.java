/*
 * Wraps a launcher icon as a foreground drawable plus an optional background layer, so callers can
 * treat adaptive and plain icons alike. The static factories get a drawable either directly or
 * from the PackageManager by package and activity class. They choose the adaptive subclass when
 * that drawable is an AdaptiveIconDrawable on API 26 or later, and the plain subclass otherwise.
 * The final helpers work only through the two abstract getters, so each subclass supplies just
 * those.
 */
package com.alrivia.launcher.util;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;

import java.util.List;

public abstract class AppIcon {

    /**
     * The private constructor limits subclasses to the two nested classes below.
     */
    private AppIcon() {
    }

    public abstract Drawable getForeground();

    public abstract Drawable getBackground();

    /**
     * True only for an adaptive icon with a non-null background layer; a DrawableAppIcon always
     * gives false.
     */
    public final boolean hasBackgroundLayer() {
        return getBackground() != null;
    }

    public final boolean isBitmapIcon() {
        return !hasBackgroundLayer() && (getForeground() instanceof BitmapDrawable);
    }

    /**
     * Precondition: call only when isBitmapIcon is true, otherwise the cast throws
     * ClassCastException.
     */
    public final Bitmap getBitmap() {
        return ((BitmapDrawable) getForeground()).getBitmap();
    }

    /**
     * A null drawable gives a null result, so callers must check before use.
     */
    public static AppIcon fromDrawable(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && drawable instanceof AdaptiveIconDrawable) {
            return new AdaptiveAppIcon((AdaptiveIconDrawable) drawable);
        } else {
            return new DrawableAppIcon(drawable);
        }
    }

    @SuppressLint("NewApi")
    public static AppIcon fromComponent(PackageManager pm, String pkg, String cls) throws PackageManager.NameNotFoundException {
        // A null or empty class name selects the application icon instead of an activity's icon.
        if (null == cls || cls.isEmpty()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Drawable icon = pm.getApplicationIcon(pkg);
                if (icon instanceof AdaptiveIconDrawable) {
                    return new AdaptiveAppIcon((AdaptiveIconDrawable) icon);
                } else {
                    return new DrawableAppIcon(icon);
                }
            } else {
                // Before API 26 the icon is loaded from the app's own resources by id. If that id
                // cannot be found, it falls back to the PackageManager's application icon.
                try {
                    ApplicationInfo appInfo = pm.getPackageInfo(pkg, 0).applicationInfo;
                    return fromApplicationInfo(pm, appInfo, appInfo.icon);
                } catch (Resources.NotFoundException notFound) {
                    return new DrawableAppIcon(pm.getApplicationIcon(pkg));
                }
            }
        }
        Intent intent = new Intent().setComponent(new ComponentName(pkg, cls));
        // Only an entry whose activity name equals cls exactly is used; other resolved activities
        // are skipped.
        List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);
        for (ResolveInfo info : activities) {
            if (cls.equals(info.activityInfo.name)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Drawable icon = info.loadIcon(pm);
                    if (icon instanceof AdaptiveIconDrawable) {
                        return new AdaptiveAppIcon((AdaptiveIconDrawable) icon);
                    } else {
                        return new DrawableAppIcon(icon);
                    }

                } else {
                    return fromApplicationInfo(pm, info.activityInfo.applicationInfo, info.activityInfo.icon);
                }
            }
        }
        // With no matching activity, the application icon is used; an unknown package throws
        // NameNotFoundException here.
        return new DrawableAppIcon(pm.getApplicationIcon(pkg));
    }

    private static AppIcon fromApplicationInfo(PackageManager pm, ApplicationInfo info, int activityIcon) throws PackageManager.NameNotFoundException {
        Resources res = pm.getResourcesForApplication(info);

        // An id of 0 means the activity declares no icon of its own, so the application icon
        // stands in.
        if (activityIcon != 0) {
            return new DrawableAppIcon(res.getDrawable(activityIcon));
        } else {
            return new DrawableAppIcon(pm.getApplicationIcon(info));
        }
    }

    /**
     * The factories build this class only on API 26 or later, where AdaptiveIconDrawable exists,
     * and the NewApi suppressions rely on that.
     */
    public static class AdaptiveAppIcon extends AppIcon {

        private final AdaptiveIconDrawable icon;

        @SuppressLint("NewApi")
        public AdaptiveAppIcon(AdaptiveIconDrawable icon) {
            this.icon = icon;
        }

        @SuppressLint("NewApi")
        @Override
        public Drawable getForeground() {
            return icon.getForeground();
        }

        @SuppressLint("NewApi")
        @Override
        public Drawable getBackground() {
            return icon.getBackground();
        }
    }

    public static class DrawableAppIcon extends AppIcon {

        private final Drawable drawable;

        public DrawableAppIcon(Drawable drawable) {
            this.drawable = drawable;
        }

        @Override
        public Drawable getForeground() {
            return drawable;
        }

        @Override
        public Drawable getBackground() {
            // A plain drawable has no separate background, which keeps hasBackgroundLayer false.
            return null;
        }
    }
}
