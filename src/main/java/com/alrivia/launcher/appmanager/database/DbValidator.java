/*
 * Reconciles the stored apps with the apps found installed, inside the base builder's transaction.
 * Callers feed each installed activity through addApp: found apps are updated in place and
 * remembered by id, and unknown ones are queued as missing. loadExistingApps then hands every
 * stored app not seen, optionally only for the given packages, to the uninstall payload along with
 * its folder. commitChanges deletes those rows, tidies their folders, and either inserts the
 * missing apps into free slots of container -1 or compacts it. An int state field enforces this
 * order and lets the transaction commit only after commitChanges completes.
 */
package com.alrivia.launcher.appmanager.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.support.v4.util.ArraySet;
import android.util.Log;

import com.alrivia.launcher.appmanager.AppManager;
import com.alrivia.launcher.recycler.adapter.AppData;
import com.alrivia.launcher.recycler.adapter.AppData.AppDataItem;
import com.alrivia.launcher.recycler.adapter.FolderData;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class DbValidator extends BaseDbBuilder {
    private List<AppDataItem> validatedApps;
    private ArraySet<AppData> missingApps;
    private ArraySet<Long> existingIds;
    /**
     * Collects stale apps and their folders; its item list drives the deletions in commitChanges.
     */
    private AppManager.UninstallPayload resultSink;
    /**
     * Package names that limit loadExistingApps; null or empty selects every stored app.
     */
    private String[] packages = null;
    private int state = State.ADDING;

    @Override
    public DbValidator addApp(long containerId, String packageName, String title, int versionCode, String actName) {
        return checkApp(containerId, packageName, title, versionCode, actName);
    }

    @Override
    public void setListener(AppManager.InstallCallback listener) {
        super.setListener(listener);
    }

    @Override
    public Context getContext() {
        return super.getContext();
    }

    DbValidator(IconOrderDatabase helper, AppManager.UninstallPayload result, String... packages) {
        super(helper);
        this.packages = packages;
        existingIds = new ArraySet<>();
        missingApps = new ArraySet<>();
        validatedApps = new ArrayList<>();
        resultSink = result;
    }

    public DbValidator checkApp(long containerId, final String packageName, final String title,
                                int versionCode, final String actName) {
        if (state != State.ADDING){
            throw new IllegalStateException("invalid validator state : " + state);
        }
        // A negative id from updateApp means the app is not stored, so it is queued with id -1 for
        // insertion.
        long existingId = helper.updateApp(db, packageName, title, versionCode, actName);
        if (existingId < 0){
            AppData app = new AppData(-1L, packageName, title, versionCode, actName);
            missingApps.add(app);
        } else{
            existingIds.add(existingId);
            // Progress is reported only for apps already stored.
            reportProgress("Checking " + title);
        }
        return this;
    }

    public DbValidator loadExistingApps() {
        if (state != State.ADDING){
            throw new IllegalStateException("invalid validator state : " + state);
        }
        // The left joins keep app rows that have no icon row. packages sets the number of IN
        // placeholders and also supplies their arguments.
        AppCursor cursor = (AppCursor) db.query(
                "AppTable LEFT JOIN IconsTable ON app_ID=icon_app_ID LEFT JOIN MainTable ON app_ID=main_ID",
                DbSchema.allColumns, buildPackageSelection(), packages,
                null, null, null);
        try {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(cursor.mainIdColumn);
                if (cursor.isAppRow()){
                    // A stored app not confirmed by addApp in this pass is treated as uninstalled.
                    if (!existingIds.contains(id)){
                        AppDataItem item = helper.readAppData(cursor);
                        // Each container's folder is added once, before its first stale app.
                        if (!resultSink.containsId(item.getContainerId())){
                            resultSink.addFolder(helper
                                    .readFolder(db, item.getContainerId()));
                        }
                        resultSink.addApp(item);
                    }
                } else{
                    Log.w(ContentValues.TAG, "validate: " + id
                            + " is a folder, but our query should not have selected those?");
                }
            }
            resultSink.finishBuilding();
        } finally {
            cursor.close();
            // The cursor is closed and the state advances even when reading throws.
            state = State.FILTERING;
        }
        return this;
    }

    public DbValidator commitChanges(){
        List<AppDataItem> oldApps = resultSink.getAppItems();
        if (state != State.FILTERING){
            throw new IllegalStateException("invalid validator state : " + state);
        }
        for (AppDataItem app : oldApps){
            helper.removeAppInternal(db, app.getItemId(), false);
            reportProgress("Removed " + app.getTitle());
        }
        for (FolderData.StaticFolderData folder : resultSink.getPendingEntries()){
            helper.findFreeSlots(db, folder.getItemId(), -1, 0);
        }
        state = State.ADDING_MISSING;
        if (missingApps.size() > 0){
            List<Integer> freeSlots;
            // With no deletions, free slots are listed from position 0; after deletions,
            // findFreeSlots is called with -1 instead. Both ask for as many slots as there are
            // missing apps.
            if (oldApps.size() == 0){
                freeSlots = helper.listFreeSlots(db, -1L,
                        0, missingApps.size());
            } else {
                freeSlots = helper.findFreeSlots(db, -1L,
                        -1, missingApps.size());
            }
            for (AppData appData : missingApps){
                // The slot stored in the item is read from the head of the list before insertApp
                // receives that list.
                final int slot = freeSlots.get(0);
                long id = helper.insertApp(db, freeSlots, appData.getPackageName(), appData.getTitle(),
                        appData.getVersionCode(), appData.getVersionName());
                if (id < 0){
                    throw new SQLiteException("validate: failed to put app into the database: "
                            + appData.getPackageName());
                }
                AppDataItem item = new AppDataItem(id, -1L,
                        slot, appData);
                helper.attachIcon(item, null);
                validatedApps.add(item);
            }
        } else if (oldApps.size() > 0){
            // -10 means nothing is compacted
            int startOffset;
            // Worked cases: one stale app at slot 7 of container -1 gives startOffset 7; one stale
            // app in a folder gives -10 and no call; two or more give -1.
            if (oldApps.size() == 1){
                if (oldApps.get(0).getContainerId() == -1L){
                    startOffset = oldApps.get(0).getSlot();
                } else {
                    startOffset = -10;
                }
            } else{
                startOffset = -1;
            }
            if (startOffset > -10){
                helper.findFreeSlots(db, -1L, startOffset, 0);
            }
        }
        state = State.ADDING_COMPLETE;
        return this;
    }

    /**
     * Runs both phases in order, and requires that neither has run yet.
     */
    public DbValidator validate(){
        if (state != State.ADDING){
            throw new IllegalStateException("invalid validator state : " + state);
        }
        loadExistingApps();
        return commitChanges();
    }

    @Override
    protected void onClose() {
        // Dropping the collections and moving to EOL makes every later state-checked call throw.
        state = State.EOL;
        existingIds = null;
        missingApps = null;
        validatedApps = null;
    }

    @Override
    protected boolean shouldCommit() {
        // Only a completed commitChanges lets finish mark the transaction successful; otherwise
        // close rolls every update back.
        return state == State.ADDING_COMPLETE;
    }

    public List<AppDataItem> getValidatedApps() {
        if (state != State.ADDING_COMPLETE){
            throw new IllegalStateException("invalid validator state : " + state);
        }
        return validatedApps;
    }

    public List<AppDataItem> getExistingApps() {
        if (state != State.ADDING_COMPLETE){
            throw new IllegalStateException("invalid validator state : " + state);
        }
        // existingIds is copied into a long array through valueAt before the rows are loaded.
        long[] ids = new long[existingIds.size()];
        for (int i = 0; i < existingIds.size(); i++) {
            ids[i] = existingIds.valueAt(i);
        }
        return helper.loadAppDataList(db, ids);
    }

    /**
     * Three packages give "app_package IN (?, ?, ?)"; the names are bound as selection arguments,
     * not spliced into the text.
     */
    private String buildPackageSelection() {
        if (this.packages == null || this.packages.length <= 0)
            return null;
        final String packageColumn = "app_package";
        StringBuilder selection = new StringBuilder();
        selection.append(packageColumn).append(" IN (?");
        for (int i = 1; i < this.packages.length; i++) {
            selection.append(", ?");
        }
        selection.append(")");
        return selection.toString();
    }

    /**
     * Order of use: ADDING, then FILTERING after loadExistingApps, ADDING_MISSING and
     * ADDING_COMPLETE inside commitChanges, and EOL after close.
     */
    private static class State {

        static final int ADDING = 0;
        static final int FILTERING = 1;
        static final int ADDING_MISSING = 2;
        static final int ADDING_COMPLETE = 3;
        static final int EOL = 5;
    }
}
