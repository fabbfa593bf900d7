/*
 * Fills a fresh database with launcher apps, giving each a container and a position. Apps listed
 * as defaults go to container -2 until it holds as many items as its grid has cells, then overflow
 * into container -1. In container -1, decorations can move an app to the next page start or push
 * later apps past the page end. For each app it inserts a MainTable row for the slot and an
 * AppTable row keyed by that row's id, then attaches an icon and notifies the listener.
 */
package com.alrivia.launcher.appmanager.database;

import android.database.sqlite.SQLiteException;
import android.util.LongSparseArray;

import com.alrivia.launcher.appmanager.AppName;
import com.alrivia.launcher.appmanager.DefaultApps;
import com.alrivia.launcher.recycler.RecyclerGridParams;
import com.alrivia.launcher.recycler.adapter.AppData;

import java.util.ArrayList;

@SuppressWarnings("WeakerAccess")
public class DbBuilder extends BaseDbBuilder {

    private ArrayList<Decoration> decorations;
    /**
     * Next free position for each container id; cleared on close.
     */
    private final LongSparseArray<Integer> containerCounts = new LongSparseArray<>();
    private final LongSparseArray<RecyclerGridParams> containers = new LongSparseArray<>();
    /**
     * Field initializers run after the super constructor, so helper is already set when getContext
     * is called here.
     */
    private final ArrayList<AppName> defaultApps = DefaultApps.getDefaultApps(getContext());

    @Override
    public DbBuilder addApp(long containerId, String packageName, String title, int versionCode, String actName) {
        return insertApp(containerId, packageName, title, versionCode, actName);
    }

    DbBuilder(IconOrderDatabase helper) {
        super(helper);
    }

    public DbBuilder setDecorations(ArrayList<Decoration> decorations) {
        this.decorations = decorations;
        return this;
    }

    public DbBuilder insertApp(long containerId, String packageName, String title, int versionCode, String actName) {
        int itemIdx = containerCounts.get(containerId, 0);
        RecyclerGridParams container = getContainer(containerId);
        // Overflow: with 4 cells, the fifth default app calls the id-less addApp and lands in
        // container -1.
        if (containerId == -2L
                && itemIdx >= container.getCellCount()){
            return (DbBuilder) addApp(packageName, title, versionCode, actName);
        }
        if (containerId == -1L && decorations != null){
            // The first matching decoration wins. A disabled one is removed from the caller's own
            // list, so it fires once. The break stops the for-each before its iterator sees the
            // change.
            for (Decoration decoration : decorations) {
                if (decoration.matchesBefore(container, itemIdx, packageName, actName)){
                    itemIdx = container.nextPageStartOf(itemIdx);
                    if (!decoration.isEnabled()){
                        decorations.remove(decoration);
                    }
                    break;
                }
            }
        }
        // The MainTable row keeps itemIdx as moved by a before-decoration; an after-decoration
        // does not change it.
        long mainId = db.insert("MainTable", null,
                DbSchema.MainColumns.mainValues(containerId, itemIdx));
        if (mainId < 0) {
            throw new SQLiteException("IconDataSQL.DbBuilder#addApp: failed to put app in MainTable");
        }
        if (containerId == -1L && decorations != null){
            for (Decoration decoration : decorations) {
                if (decoration.matchesAfter(container, itemIdx, packageName, actName)){
                    // Only the stored count changes here: the next app in this container starts at
                    // pageEndOf(itemIdx) + 1.
                    itemIdx = container.pageEndOf(itemIdx);
                    if (!decoration.isEnabled()){
                        decorations.remove(decoration);
                    }
                    break;
                }
            }
        }
        containerCounts.put(containerId, itemIdx + 1);
        long appId = db.insert("AppTable", null,
                DbSchema.AppColumns.appValues(mainId, packageName, title, versionCode, actName));
        if (appId < 0) {
            throw new SQLiteException("IconDataSQL.DbBuilder#addApp: failed to put app in AppTable");
        }
        final AppData appData = new AppData(mainId, packageName, title, versionCode, actName);
        helper.attachIcon(appData, null);
        notifyAdded(appData);
        return this;
    }

    private RecyclerGridParams getContainer(long containerId) {
        RecyclerGridParams container = containers.get(containerId);
        if (container == null){
            container = RecyclerGridParams.forLayoutKind(getContext(),
                            containerId);
            containers.put(containerId, container);
        }
        return container;
    }

    @Override
    protected long resolveContainerId(String packageName, String title, int versionCode, String actName) {
        return matchesPackage(packageName, actName)
                ? -2L
                : -1L;
    }

    @Override
    protected void onClose() {
        containerCounts.clear();
    }

    private boolean matchesPackage(final String packageName, final String actName) {
        return AppName.forActivity(packageName, actName).containedIn(defaultApps);
    }
}
