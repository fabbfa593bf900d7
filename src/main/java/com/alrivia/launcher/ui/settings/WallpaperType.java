/*
 * Two wallpaper kinds; the settings screen sends STANDARD to the chooser.
 */
package com.alrivia.launcher.ui.settings;

public enum WallpaperType {
    STANDARD,
    PREMIUM
}
