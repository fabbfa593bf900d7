/*
 * Supplies app icon bitmaps to a list, returning cached entries at once and otherwise starting a
 * background loader keyed by item id through the activity's LoaderManager. Finished bitmaps reach
 * registered IconListener objects through deliverBitmap, along with the loader id and list
 * position. While loadBitmap is setting up a loader, the loading flag is raised. A result
 * delivered in that window is held in pendingBitmap and returned directly to the caller instead of
 * being broadcast. Evicting an icon removes its cache entry and notifies every listener.
 */
package com.alrivia.launcher.appmanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.util.ArraySet;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.alrivia.launcher.recycler.adapter.AppData;

import java.util.Objects;
import java.util.Set;

public class IconLoader implements LoaderManager.LoaderCallbacks<Bitmap> {

    private static final String TAG = "f";
    private final AppCompatActivity activity;
    private final IconCache iconCache;
    private final Set<IconListener> listeners;
    private Bitmap pendingBitmap;
    private boolean loading = false;

    @Override
    public Loader<Bitmap> onCreateLoader(int id, Bundle args) {
        // The Bundle keys must match the ones loadBitmap writes.
        return new BitmapLoader(activity, iconCache, (AppData) args.getParcelable("APP"), args.getInt("POS"));
    }

    @Override
    public void onLoadFinished(Loader<Bitmap> loader, Bitmap data) {
        deliverBitmap(loader, data);
    }

    @Override
    public void onLoaderReset(Loader<Bitmap> loader) {

    }

    public interface IconListener {
        void onIconLoaded(long itemId, int pos, Bitmap bitmap);

        void onIconEvicted(long itemId);
    }

    IconLoader(AppCompatActivity activity, int cacheSize, int width, int height) {
        super();
        this.activity = activity;
        // A cache size below 1 is raised to 1.
        this.iconCache = new IconCache(activity, (cacheSize < 1) ? 1 : cacheSize, width, height);
        this.listeners = new ArraySet<>();
    }

    public void addListener(IconListener listener) {
        listeners.add(listener);
    }

    /**
     * The cache key is AppData.getKey(), the key entries are stored under. A missing, null or recycled
     * bitmap starts a load, which may return null; in that case the bitmap arrives later through
     * onIconLoaded.
     */
    public Bitmap getBitmap(AppData data, int pos) {
        IconCache.Entry entry = (IconCache.Entry) iconCache.get(data.getKey());
        if (entry == null || entry.getBitmap() == null || entry.getBitmap().isRecycled()) {
            return loadBitmap(data, pos);
        }
        return entry.getBitmap();
    }

    private Bitmap loadBitmap(AppData data, int pos) {
        loading = true;
        Bundle args = new Bundle(2);
        args.putParcelable("APP", data);
        args.putInt("POS", pos);
        // initLoader reuses an existing loader with this id, otherwise it creates one through
        // onCreateLoader. If that loader already holds a result, it may be delivered during this
        // call and lands in pendingBitmap.
        BitmapLoader loader = (BitmapLoader) activity.getSupportLoaderManager()
                .initLoader((int) data.getItemId(), args, this);
        Bitmap bitmap = pendingBitmap;
        // A result was delivered while the loader was being set up; point it at this cache
        if (bitmap != null) {
            loader.cache = iconCache;
        }
        // A reused loader built for another version code or different info is stale. Its cache
        // entry is dropped and the loader restarted, and the caller gets null and waits for
        // onIconLoaded.
        if (loader.getItemVersion() != data.getVersionCode() ||
                        !Objects.equals(loader.app.getInfo(), data.getInfo())) {
            Log.d(TAG, "initOrRestartLoader: restart loader for " + loader.app);
            iconCache.remove( data.getKey());
            activity.getSupportLoaderManager().restartLoader((int) data.getItemId(), args, this);
            bitmap = null;
        }
        // After this point a late result goes to the listeners rather than to this caller.
        loading = false;
        pendingBitmap = null;
        return bitmap;
    }

    public void evictIcon(AppData data) {
        iconCache.remove(data.getKey());
        for (IconListener iconListener : listeners) {
            iconListener.onIconEvicted(data.getItemId());
        }
    }

    public void deliverBitmap(Loader<Bitmap> loader, Bitmap bitmap) {
        // Inside loadBitmap a result is parked rather than broadcast, because loadBitmap hands it
        // straight back to its own caller.
        if (loading) {
            pendingBitmap = bitmap;
            return;
        }
        BitmapLoader bitmapLoader = (BitmapLoader) loader;
        for (IconListener listener : listeners) {
            listener.onIconLoaded(bitmapLoader.getId(), bitmapLoader.position, bitmap);
        }
    }

    public static class BitmapLoader extends AsyncTaskLoader<Bitmap> {

        IconCache cache;
        final AppData app;
        final int position;

        public BitmapLoader(Context context,
                            IconCache cache,
                            AppData data, int pos) {
            super(context);
            this.cache = cache;
            this.app = data;
            this.position = pos;
            // Marks content as changed so the first onStartLoading forces a background load.
            onContentChanged();
        }

        @Override
        protected void onStartLoading() {
            if (takeContentChanged()) {
                forceLoad();
            } else {
                // When no load is forced, a cached bitmap is delivered directly only if the cache
                // exists and its enabled flag is false. getBitmap uses the same condition, so with
                // enabled true the loader yields null.
                if (cache != null && !cache.enabled) {
                    IconCache.Entry entry = (IconCache.Entry) cache.get(app.getKey());
                    if (entry != null && entry.getBitmap() != null && !entry.getBitmap().isRecycled()) {
                        deliverResult(entry.getBitmap());
                    }
                }
            }
        }

        @Override
        public Bitmap loadInBackground() {
            return getBitmap();
        }

        public Bitmap getBitmap() {
            if (cache != null && !cache.enabled) return cache.loadIcon(app);
            return null;
        }

        private int getItemVersion() {
            return app.getVersionCode();
        }
    }

}
