/*
 * Loads square launcher icons, keeping them in an LRU cache of Entry objects and on disk as PNG
 * files named by each app's key under the activity's cache directory. loadIcon tries the file
 * first. Only on a miss does it resolve the icon from the app, scale or composite it to the square
 * side, cache it and write the file back. When LruCache drops an entry, eviction moves its bitmap
 * into bitmaps, while an explicit remove or replacement recycles the bitmap and destroys the
 * entry's loader.
 */
package com.alrivia.launcher.appmanager;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.LruCache;

import com.alrivia.launcher.recycler.adapter.AppData;
import com.alrivia.launcher.util.AppIcon;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class IconCache extends LruCache {

    private final int width;
    private final int height;
    /**
     * Holds the bitmaps of evicted entries under the same keys; every access in this class
     * synchronizes on the cache.
     */
    final android.support.v4.util.ArrayMap<String, Bitmap> bitmaps;
    boolean enabled;
    private final RectF bounds;
    private final Rect insetRect;

    IconCache(Activity activity, int size, int width, int height) {
        super(size);
        this.activity = activity;
        this.bitmaps = new android.support.v4.util.ArrayMap<>();
        // Icons are square with the shorter side: width 120 and height 96 give side 96 for both
        // fields.
        int side = height > width ? width : height;
        this.width = side;
        this.height = side;
        this.bounds = new RectF(0, 0, side, side);
        // A 15% inset on each side: side 96 gives 14.4, truncated to 14, so insetRect is (14, 14,
        // 82, 82).
        int inset = (int) (side * .15f);
        insetRect = new Rect(inset, inset, side - inset, side - inset);
        cacheDir = activity.getCacheDir();
    }
    private final Activity activity;
    private final File cacheDir;
    /**
     * Pairs a cached bitmap with the loader id that removeEntry passes to destroyLoader.
     */
    static class Entry {
        private final long loaderId;
        private final Bitmap bitmap;

        public Entry(long loaderId, Bitmap bitmap) {
            this.loaderId = loaderId;
            this.bitmap = bitmap;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }
    }

    /**
     * LruCache calls this on eviction, on explicit remove and on replacement by put; it only casts
     * the arguments for the typed removeEntry.
     */
    @Override
    protected void entryRemoved(boolean evicted, Object key, Object oldValue, Object newValue) {
        removeEntry(evicted, (String)key, (Entry) oldValue, (Entry) newValue);
    }

    /**
     * Returns null only when the icon lookup throws NameNotFoundException; an icon decoded from
     * its file is cached without being rewritten.
     */
    Bitmap loadIcon(AppData appData) {
        try {
            final String key = appData.getKey();
            Bitmap icon = null;
            File file = new File(cacheDir, key);
            if (file.exists()) {
                icon = BitmapFactory.decodeFile(file.getAbsolutePath());
            }
            // A missing or undecodable file leaves icon null, so the code falls through to
            // resolving the icon from the app.
            if (icon != null) {
                put(key, new Entry(appData.getItemId(), icon));
                return icon;
            }
            // The info drawable is preferred; fromComponent is used when there is no info or
            // fromDrawable yields null.
            AppIcon resolved = appData.getInfo() != null ? AppIcon.fromDrawable(appData.getInfo().loadDrawable(activity)) : null;
            if (resolved == null) {
                resolved = AppIcon.fromComponent(activity.getPackageManager(), appData.getPackageName(), appData.getVersionName());
            }
            if (resolved.isBitmapIcon()) {
                // Bitmap icons are stretched to the square side with filtering, so their aspect
                // ratio is not kept.
                icon = Bitmap.createScaledBitmap(resolved.getBitmap(), width, height, true);
            } else {
                icon = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(icon);
                if (resolved.hasBackgroundLayer()) {
                    Drawable background = resolved.getBackground();
                    background.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    Path clip = new Path();
                    // The background is clipped to a rounded square whose corner radius is a
                    // quarter of the side, 24 for side 96. Save and restore limit the clip to the
                    // background, so the foreground is drawn unclipped.
                    clip.addRoundRect(new RectF(0, 0, canvas.getWidth(), canvas.getHeight()), canvas.getWidth() * 0.25f, canvas.getHeight() * 0.25f, Path.Direction.CW);
                    canvas.save();
                    canvas.clipPath(clip);
                    background.draw(canvas);
                    canvas.restore();
                }
                resolved.getForeground().setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                resolved.getForeground().draw(canvas);
            }
            // put replaces any entry under the same key, which makes removeEntry recycle the old
            // bitmap.
            put(key, new Entry(appData.getItemId(), icon));
            saveIcon(key, icon);
            return icon;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A failure to create the directories, open the file or compress is printed and swallowed,
     * leaving the icon only in memory; the stream is still closed in finally.
     */
    private void saveIcon(String key, Bitmap icon) {
        FileOutputStream out = null;
        try {
            try {
                File file = new File(cacheDir, key);
                file.getParentFile().mkdirs();
                out = new FileOutputStream(file);
                icon.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * On eviction, the old bitmap is stored in bitmaps under its key, and the bitmap it replaces
     * there is recycled. If the old bitmap is null or already recycled, the key is removed from
     * bitmaps and that bitmap is recycled. On an explicit remove or replacement, the bitmap is
     * recycled and its loader destroyed; an explicit remove also deletes its file.
     */
    protected void removeEntry(boolean evicted, String key, Entry oldEntry, Entry newEntry) {
        if (evicted) {
            // LruCache calls entryRemoved outside its own lock and ArrayMap is not synchronized,
            // so access to bitmaps is serialized here.
            synchronized(this) {
                // put returns the bitmap previously stored under the key. For example, an evicted
                // live bitmap B replacing a stored A recycles A and keeps B.
                Bitmap displaced = (oldEntry == null || oldEntry.bitmap == null || oldEntry.bitmap.isRecycled())
                        ? bitmaps.remove(key)
                        : bitmaps.put(key, oldEntry.bitmap);
                if (displaced != null) {
                    displaced.recycle();
                }
            }
        } else {
            oldEntry.bitmap.recycle();
            activity.getLoaderManager().destroyLoader((int)oldEntry.loaderId);
            // A replacement keeps the file: it holds the icon that replaces this one.
            if (newEntry == null) new File(cacheDir, key).delete();
        }
    }
}
