/*
 * Immutable record of one app shown in a launcher slot: package name for the launch intent,
 * display label and icon.
 */
package com.library.controlcenter.service.model;

import android.graphics.drawable.Drawable;

public class AppInfo {
    public final String packageName;
    public final String label;
    public final Drawable icon;

    public AppInfo(String packageName, String label, Drawable icon) {
        this.packageName = packageName;
        this.label = label;
        this.icon = icon;
    }
}
