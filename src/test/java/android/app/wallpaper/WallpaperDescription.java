package android.app.wallpaper;

/**
 * Test host only: Robolectric 4.18.1's ShadowWallpaperManager names this SDK 36 class in its
 * signatures, and the SDK 35 android-all used here lacks it, so WallpaperManager could not load at
 * all. Nothing creates or reads one on SDK 35.
 */
public final class WallpaperDescription {
    private WallpaperDescription() {
    }
}
