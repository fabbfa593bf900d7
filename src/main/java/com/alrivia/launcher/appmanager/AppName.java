/*
 * Identifies a launchable app as a package name paired with an optional activity name, built on
 * the support Pair so equality and hashing compare both parts. An entry with a null activity acts
 * as a package-wide key. containedIn, keyIn and lookup first try the exact pair and, failing that,
 * fall back to the package-only key when an activity is set. The nested builders fill lists and
 * maps of these keys, often from package-name string resources. CountingMapBuilder numbers each
 * new key in insertion order.
 */
package com.alrivia.launcher.appmanager;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.support.v4.util.Pair;

import com.alrivia.launcher.recycler.adapter.AppData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class AppName extends Pair<String, String> {
    /**
     * Both parts are null, so isEmpty is true and the map builders skip it.
     */
    static final AppName EMPTY = new AppName(null, null);


    private AppName(String packageName, String activityName) {
        super(packageName, activityName);
    }

    public final String getPackageName() {
        return first;
    }

    @Override
    public String toString() {
        return "AppName{" + first + ' ' + second + "}";
    }

    public static AppName forPackage(String packageName) {
        return new AppName(packageName, null);
    }

    public static AppName forActivity(String packageName, String activityName) {
        return new AppName(packageName, activityName);
    }

    public static AppName fromResolveInfo(ResolveInfo info) {
        return fromResolveInfoExact(info, true);
    }

    public static AppName fromResolveInfoExact(ResolveInfo info, boolean matchActivityToo) {
        // A failed resolve yields EMPTY rather than null, so callers can keep chaining on the
        // result.
        if (info == null) return AppName.EMPTY;
        // With matchActivityToo false the result is the package-only key, which rank lookups use
        // as a fallback after the exact activity key.
        return new AppName(info.activityInfo.packageName, matchActivityToo ? info.activityInfo.name : null);
    }

    public static AppName fromRecyclerItem(AppData data) {
        return new AppName(data.getPackageName(), data.getVersionName());
    }

    public boolean containedIn(Collection<AppName> keySet) {
        // Example: a collection holding only (com.x, null) matches (com.x, Main) through the
        // fallback, but a collection holding only (com.x, Main) never matches (com.x, null).
        return keySet.contains(this) || (second != null && keySet.contains(AppName.forPackage(first)));
    }

    public boolean keyIn(Map<AppName, ?> map) {
        return map.containsKey(this) || (second != null && map.containsKey(AppName.forPackage(first)));
    }

    public <T> T lookup(Map<AppName, T> map) {
        T value = map.get(this);
        // A stored null value is treated like a missing key, so the package-level entry is tried
        // in that case too.
        if (value == null && second != null) value = map.get(AppName.forPackage(first));
        return value;
    }

    public boolean isEmpty() {
        return first == null && second == null;
    }

    public boolean hasPackage(String packageName) {
        return Objects.equals(first, packageName);
    }

    public AppName withLabel(String label) {
        return this;
    }

    abstract static class CollectionBuilder<T extends Collection<?>> {
        final Context context;

        abstract CollectionBuilder<T> addApp(AppName app);

        abstract T build();

        /**
         * Resolves the string resource to a package name and adds it as a package-only key.
         */
        CollectionBuilder<T> addResource(int packageResId) {
            return addApp(AppName.forPackage(context.getString(packageResId)));
        }

        private CollectionBuilder(Context context) {
            this.context = context;
        }
    }

    static class ListBuilder extends CollectionBuilder {
        private final ArrayList<AppName> list = new ArrayList<>();

        @Override
        CollectionBuilder addApp(AppName app) {
            return addKey(app);
        }

        @Override
        Collection build() {
            return getList();
        }

        protected ListBuilder(Context context) {
            super(context);
        }

        /**
         * Appends as given, keeping empty and duplicate names, unlike MapBuilder.addKey.
         */
        ListBuilder addKey(AppName app) {
            list.add(app);
            return this;
        }

        ArrayList<AppName> getList() {
            return list;
        }
    }

    abstract static class MapBuilder<T> {
        final HashMap<AppName, T> resultMap = new HashMap<>();
        final Context context;

        // Adds the key with a generated value unless it is empty or already present
        MapBuilder<T> addKey(AppName key) {
            if (!key.isEmpty() && !resultMap.containsKey(key))
                resultMap.put(key, build());
            return this;
        }

        abstract T build();

        MapBuilder<T> addResource(int packageResId) {
            return addKey(AppName.forPackage(context.getString(packageResId)));
        }

        MapBuilder<T> addResourceValue(int packageResId, T value) {
            return put(AppName.forPackage(context.getString(packageResId)), value);
        }

        MapBuilder<T> addActivityValue(int packageResId, int activityResId, T value) {
            return put(AppName.forActivity(context.getString(packageResId), context.getString(activityResId)), value);
        }

        MapBuilder<T> put(AppName key, T value) {
            // Unlike addKey, put overwrites an existing value and never calls build(), so a
            // counting builder's counter stays where it was.
            if (!key.isEmpty()) resultMap.put(key, value);
            return this;
        }

        MapBuilder<T> addAll(List<AppName> list) {
            for (AppName key : list) if (!key.isEmpty()) addKey(key);
            return this;
        }

        MapBuilder<T> addPackage(String packageName) {
            return addKey(AppName.forPackage(packageName));
        }

        HashMap<AppName, T> getMap() {
            return resultMap;
        }

        protected MapBuilder(Context context) {
            super();
            this.context = context;
        }

        /**
         * build() hands out 0, 1, 2 and so on in call order; for example, adding keys A, B, A
         * through addKey gives A=0 and B=1.
         */
        static class CountingMapBuilder extends MapBuilder {
            int counter = 0;

            @Override
            Object build() {
                return nextId();
            }

            CountingMapBuilder(Context context) {
                super(context);
            }

            Integer nextId() {
                // Post-increment returns the current count before raising it, so the first id
                // handed out is 0.
                return counter++;
            }
        }

    }
}
