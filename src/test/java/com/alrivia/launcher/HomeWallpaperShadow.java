package com.alrivia.launcher;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWallpaperManager;

/**
 * Test host only: on a device WallpaperManager.getDrawable() gives the wallpaper that is set;
 * Robolectric's WallpaperManager always gives null. This gives the bitmap set with setBitmap.
 */
@Implements(WallpaperManager.class)
public class HomeWallpaperShadow extends ShadowWallpaperManager {

    @Implementation
    protected Drawable getDrawable() {
        Bitmap bitmap = getBitmap(WallpaperManager.FLAG_SYSTEM);
        return bitmap == null ? null
                : new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), bitmap);
    }
}
