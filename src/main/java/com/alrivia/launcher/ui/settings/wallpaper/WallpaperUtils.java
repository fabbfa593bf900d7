package com.alrivia.launcher.ui.settings.wallpaper;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * Makes an image the system wallpaper.
 */
public class WallpaperUtils {

    /**
     * Decodes the image at uri and hands it to the WallpaperManager. Returns false when it cannot
     * be read or set.
     */
    public static boolean setSystemWallpaper(Uri uri, Context context) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                Log.e("WallpaperUtils", "not an image: " + uri);
                return false;
            }
            WallpaperManager.getInstance(context).setBitmap(bitmap);
            return true;
        } catch (IOException | SecurityException e) {
            Log.e("WallpaperUtils", "setSystemWallpaper: " + e.getMessage());
            return false;
        }
    }
}
