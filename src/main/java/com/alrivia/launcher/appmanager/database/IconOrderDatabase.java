/*
 * Stores a launcher layout in SQLite. Every app and folder is a MainTable row holding its parent
 * container ID and a slot position, and AppTable, FolderTable and IconsTable rows share that row's
 * ID; BlockedTable keeps a per-package flag apart from the rest. Public methods that write open
 * their own connection, close it when done, and wrap multi-step changes in a transaction.
 * Package-private helpers take an already open SQLiteDatabase, so callers can combine them inside
 * one transaction. Folders nest through main_containerId: creating or dissolving a folder moves
 * its child into or out of the folder's slot, and removals call findFreeSlots, which closes gaps
 * page by page using RecyclerGridParams. Reads join the tables through AppCursor, whose column
 * offsets are turned into AppData, FolderData and icon objects.
 */
package com.alrivia.launcher.appmanager.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.util.SparseArray;

import com.alrivia.ios.launcher.R;
import com.alrivia.launcher.appmanager.AppIcon;
import com.alrivia.launcher.appmanager.AppManager;
import com.alrivia.launcher.appmanager.AppName;
import com.alrivia.launcher.appmanager.BlockState;
import com.alrivia.launcher.appmanager.DefaultApps;
import com.alrivia.launcher.recycler.RecyclerGridParams;
import com.alrivia.launcher.recycler.adapter.AppData;
import com.alrivia.launcher.recycler.adapter.DragItem;
import com.alrivia.launcher.recycler.adapter.FolderData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class IconOrderDatabase extends SQLiteOpenHelper {

    private static final String TAG = "e";

    /**
     * Needed for RecyclerGridParams page geometry and for the DefaultApps icon map, and exposed
     * through getContext.
     */
    private Context context;

    public IconOrderDatabase(Context context) {
        // Version 4 is what onUpgrade steps towards. The AppCursor factory makes every query
        // return an AppCursor, which is why query results are cast to AppCursor throughout.
        super(context, "IconOrder.db", new AppCursor.CursorFactory(), 4);
        this.context = context;
    }


    /**
     * Rewrites positions for the given container in list order, and also sets each listed item's
     * container to this one, so items dragged in from elsewhere move too. Rows not in the list
     * keep their old values. A non-empty title renames the folder, but a failed rename is only
     * logged and the save continues.
     */
    public void saveContainer(long containerId, List<DragItem> data, String title) {

        // -3 is the container moveToUnassigned parks rows in, so it and anything lower cannot be
        // laid out here.
        if (containerId <= -3) throw new IllegalArgumentException("Tried to save data in invalid container: " + containerId);
        // The page geometry decides below whether skipped fill slots survive as empty space.
        RecyclerGridParams layoutParams = RecyclerGridParams.forLayoutKind(context, containerId);
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            if (title != null && !title.isEmpty() && db.update("FolderTable",
                    DbSchema.FolderColumns.folderValues(containerId, title),
                    "folder_ID=?", idArgs(containerId)) < 1) {

                Log.e(TAG, "saveContainersContent: Failed to store new folder name.");
            }
            int position = 0;
            int fillCount = 0;
            for (DragItem item : data) {

                // Fill items get no row. Their count is carried forward until the slot they would
                // push into starts a new page, and only then does position jump past them, so gaps
                // inside a page collapse and reappear at the page's end. Example with four slots
                // per page and items A, fill, B, C, D: A gets 0, B 1, C 2; at D slot 2+1+1=4
                // starts a new page, so position becomes 4 and slot 3 stays empty.
                if (fillCount > 0 && !  layoutParams.isSamePage(position + fillCount, position + fillCount - 1)) {
                    position += fillCount;
                    fillCount = 0;
                }
                // Each real item takes the next position. Fill items are counted only for
                // container -1; in any other container they are dropped and the remaining items
                // pack tightly.
                if (!item.isFillItem()) {
                    db.update("MainTable",
                            DbSchema.MainColumns.mainValues(containerId, position++),
                            "main_ID=?",
                            idArgs(item.getItemId()));
                } else if (containerId == -1) fillCount++;
            }
            // Without this mark, endTransaction in the finally block rolls back every update
            // above.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Creates a new folder and moves {@param appId} to that folder
     * @return folder ID or -3 if there was a problem, take a look at the logs to finish debugging the issue.
     */
    public long createContainer(long appId) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {

            // The folder row copies the app's current container and slot, so the new folder
            // appears exactly where the app was.
            MainTableElement child = findMainRow(db, appId);
            long folderId = db.insert("MainTable", null,
                    DbSchema.MainColumns.mainValues(child.containerId, child.position));

            // A negative insert ID means no row was written. Returning -3 before
            // setTransactionSuccessful lets the finally block roll back anything already inserted.
            if (folderId < 0) {

                Log.e(TAG, "createContainer: Failed to insert new container into maintable for item:" + appId);
                return -3;

            } else if (db.insert("FolderTable", null,
                    DbSchema.FolderColumns.folderValues(folderId, "Folder " + folderId)) < 0) {

                Log.e(TAG, "createContainer: Failed to insert new folder into fodlertable for item:" + appId);
                return -3;
            }


            // The app moves last, after its old container and slot were copied into the folder
            // row, and becomes the folder's item at position 0.
            if (db.update("MainTable",
                    DbSchema.MainColumns.mainValues(folderId, 0),
                    "main_ID=?",
                    idArgs(appId)
                    ) < 0) {

                Log.e(TAG, "createContainer: Failed to move child into new container:" + appId + " new folder id: " + folderId);
                return -3;
            }

            db.setTransactionSuccessful();

            return folderId;

        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Destroy container, deleting it from all tables and freeing all IDS,
     * the only child of the container is moved to current position of this container.
     * @return true if folder has been successfully destroyed, false otherwise.
     */
    public boolean destroyContainer(long containerId) {

        // Negative IDs are the fixed containers; folders get positive IDs from MainTable's
        // AUTOINCREMENT key.
        if (containerId < 0) {
            Log.e(TAG, "destroyContainer: We cannot destroy static containers! id:" + containerId);
            return false;
        }

        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            if (!destroyContainerInternal(db, containerId, true)) return false;
            db.setTransactionSuccessful();
            return true;
        } catch (NullPointerException e) {
            Log.e(TAG, "destroyContainer: " + e.getMessage());
            return false;
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Deletes a folder holding at most one item and puts that item into the folder's former slot.
     * With freeSpots set, an empty folder's slot is instead closed up by compacting the parent
     * container. It throws NullPointerException for a missing folder and IllegalArgumentException
     * for two or more children; the caller's transaction handles the rollback.
     */
    private boolean destroyContainerInternal(SQLiteDatabase db, long containerId, boolean freeSpots) {
        MainTableElement container = findMainRow(db, containerId);
        if (container == null) throw new NullPointerException("Container of this ID doesn't exist." + containerId);

        // findChildRow returns the first child with childCount counting the extra matches, so any
        // count above zero means two or more children.
        MainTableElement child = findChildRow(db, containerId);
        if (child == null) Log.w(TAG, container + " there are no children in this container");

        else if (child.getChildCount() > 0) throw new IllegalArgumentException("Container " + containerId + " has more than 1 child");

        int rowsDeleted = db.delete("MainTable", "main_ID=?", idArgs(containerId));

        if (rowsDeleted < 0) throw new SQLiteException("Failed to delete " + container + " from mainTable");


        rowsDeleted = db.delete("FolderTable", "folder_ID=?", idArgs(containerId));

        if (rowsDeleted < 0) throw new SQLiteException("Failed to delete " + container + " from folderTable");


        // The child inherits the folder's parent container and position, so the slot stays filled
        // and no compaction is needed.
        if (child != null) {

            if (db.update("MainTable",
                    DbSchema.MainColumns.mainValues(container.containerId, container.position),
                    "main_ID=?",
                    idArgs(child.id)) < 0) {

                throw new SQLiteException("Failed to move " + child + " out of " + container);
            }
        } else if (freeSpots) {

            // findMax 0 with a non-negative start compacts from the freed slot to the end of its
            // page and stops at the next page.
            findFreeSlots(db, container.containerId, container.position, 0);
        }

        return true;
    }


    /**
     * Remove item and the folder containing if the item is the only element of that folder.
     * @return True if item has been deleted.
     */
    boolean removeAppInternal(SQLiteDatabase db, long appId, boolean updateRelatedEntries) {

        // Captures the app's container and slot before deletion; both are needed afterwards to
        // dissolve the folder or compact the container.
        MainTableElement targetApp = findMainRow(db, appId);

        if (targetApp == null) {

            Log.e(TAG, "internalRemoveApp: this app doesn't exist? " + appId);
            return false;
        }

        boolean destroyParentContainer = false;

        // Only an app inside a folder (non-negative container) can leave a folder behind. The
        // count includes this app, so 1 or 2 means at most one item remains after deletion and the
        // folder is dissolved. Example: the app plus one other gives 2, and the other item then
        // takes the folder's slot.
        if (targetApp.containerId >= 0) {
            long matches = DatabaseUtils.queryNumEntries(db, "MainTable",
                    "main_containerId=?", idArgs(targetApp.containerId));
            destroyParentContainer = matches >0 && matches <=2;
        }

        // AppTable is only touched when the MainTable row was actually removed; the negative check
        // covers whichever delete ran last.
        int rowsDeleted = db.delete("MainTable", "main_ID=?", idArgs(appId));
        if (rowsDeleted > 0) rowsDeleted = db.delete("AppTable", "app_ID=?", idArgs(appId));
        if (rowsDeleted <0) throw  new SQLiteException("internalRemoveApp: there was a problem removing app with id " + appId);

        // When the folder is dissolved, updateRelatedEntries decides whether the parent page is
        // compacted if the folder ended empty; otherwise the app's own container is compacted from
        // its old slot.
        if (destroyParentContainer) {
            destroyContainerInternal(db, targetApp.containerId, updateRelatedEntries);
        } else if (updateRelatedEntries) findFreeSlots(db, targetApp.containerId, targetApp.position, 0);
        return true;
    }

    /**
     * Compacts a container page by page, sliding items down over gaps inside each page, and
     * returns the slots this leaves free at page ends plus slots after the last item, until
     * findMax are known. A negative searchStart scans from 0 through every page. A non-negative
     * one exits at the first page change once findMax slots are known, so findMax 0 compacts only
     * from searchStart to the end of its page.
     */
    ArrayList<Integer> findFreeSlots(SQLiteDatabase db, long containerId, int searchStart, int findMax) {

        RecyclerGridParams layout = RecyclerGridParams.forLayoutKind(context, containerId);
        ArrayList<Integer> freeSlots = new ArrayList<>();

        boolean searchFirstFree = searchStart >= 0;
        searchStart = searchStart < 0 ? 0 : searchStart;

        Cursor cursor = db.query("MainTable",
                DbSchema.MainColumns.columns,
                "main_containerId=? AND main_position>=?",
                new String[] {String.valueOf(containerId), String.valueOf(searchStart)},
                null, null, "main_position ASC");

        // expectedNext holds the previous row's position, offsetCount the total gap found so far
        // on the current page, and prevPositionRow the first position of the run of rows not yet
        // shifted.
        int searchFloor = searchStart -1, lastPosition = -1, prevPositionRow=0, expectedNext=searchFloor, offsetCount=0;
        try {
            while (cursor.moveToNext()) {
                int position = cursor.getInt(2);

                // The first row is treated as being on the current page when it is on
                // searchStart's page, because expectedNext starts at the floor.
                if (layout.isSamePage(expectedNext, position)
                        || (expectedNext <= searchFloor && layout.isSamePage(searchStart, position))) {
                    // For a gap before this row, the run before it first moves down by the gaps
                    // found earlier; then this gap is added, so the next run moves further.
                    // Example with four slots per page and rows at 0, 2, 3, 4, searchStart -1: at
                    // row 2 the run [0,2) moves by 0 and offsetCount becomes 1.
                    if (expectedNext+1 < position) {
                        shiftPositions(db, containerId, prevPositionRow, position, -offsetCount);
                        offsetCount += position - (expectedNext + 1);
                        prevPositionRow = position;
                        lastPosition = expectedNext + 1;
                    }
                } else {

                    // On entering a new page, the old page's last run is shifted and the old
                    // page's emptied tail is reported. Continuing the example: row 4 shifts [2,4)
                    // down by 1, so rows sit at 0, 1, 2, and slot 3 is added as free.
                    lastPosition = layout.pageStartOf(position);

                    shiftPositions(db, containerId, prevPositionRow, lastPosition, -offsetCount);

                    for (int i = expectedNext - offsetCount + 1; i < layout.pageStartOf(position); i++) {
                        freeSlots.add(i);
                    }

                    lastPosition--;
                    // Offsets never cross a page boundary, so each page is compacted on its own
                    // and items never spill onto another page.
                    offsetCount = 0;

                    if (searchFirstFree && freeSlots.size() >= findMax) break; //Found enough free slots, let's leave.

                    prevPositionRow = position;
                }

                expectedNext = position;
            }

            // After an early exit the offset is already reset, so nothing is shifted here.
            shiftPositions(db, containerId, prevPositionRow, expectedNext + 1, -offsetCount);

            // Slots after the last row are counted from its compacted position. Finishing the
            // example with findMax 2: row 4 stays put and slot 5 is added, giving [3, 5].
            if (freeSlots.size() < findMax)
                for (int index = expectedNext + 1; freeSlots.size() < findMax; index++)
                    freeSlots.add(index - offsetCount);

        } finally {

            cursor.close();
        }
        return freeSlots;
    }

    /**
     * Adds offsetCount, normally negative, to every position in [start, end) of the container in
     * one UPDATE. A zero offset or an inverted range does nothing.
     */
    private void shiftPositions(
            SQLiteDatabase db,
            long containerId,
            int start,
            int end,
            int offsetCount) {

        if (offsetCount == 0 || end < start) return;

        db.execSQL("UPDATE MainTable SET main_position = main_position +(?) " +
                        "WHERE main_containerId =? AND main_position >=? AND main_position <?",
                new Object[]{offsetCount, containerId, start, end}
        );
    }

    /**
     * Reports empty positions from searchStart upward without moving any row and ignores page
     * layout: gaps between rows first, then slots after the last row, until at least findMax are
     * found. A whole gap is added at once, so the list can exceed findMax. Example: rows at 0, 1,
     * 4 with findMax 3 give [2, 3, 5].
     */
    ArrayList<Integer> listFreeSlots(SQLiteDatabase db, long containerId, int searchStart, int findMax) {

        ArrayList<Integer> freeSlots = new ArrayList<>();

        searchStart = searchStart < 0 ? 0 : searchStart;

        Cursor cursor = db.query("MainTable", DbSchema.MainColumns.columns,
                "main_containerId=? AND main_position>=?",
                new String[]{String.valueOf(containerId), String.valueOf(searchStart)},
                null,
                null,
                "main_position ASC",
                null);

        int lastPosition = searchStart - 1;

        try {
            while (cursor.moveToNext() && freeSlots.size() < findMax) {
                int position = cursor.getInt(2);

                // The pre-increment makes lastPosition the slot right after the previous row
                // before it is compared.
                if (++lastPosition < position) { //found free slot
                    for (; lastPosition < position; lastPosition++) {
                        freeSlots.add(lastPosition);
                    }
                }
                lastPosition = position;
            }

            if (freeSlots.size() < findMax)
                for (int index = lastPosition +1; freeSlots.size() < findMax; index++)
                    freeSlots.add(Integer.valueOf(index));

        } finally {
            cursor.close();
        }

        return freeSlots;
    }


    /**
     * Finds the AppTable row for a package and activity alias and rewrites its label and version.
     * It returns the ID, or -1 when no row matches or the update changes nothing. A null alias is
     * matched and stored as an empty string, so null and empty aliases find the same row.
     */
    long updateApp(SQLiteDatabase db, String packageName, String label, int versionCode, String activityAlias) {
        activityAlias = activityAlias == null ? "" : activityAlias;
        Cursor query = db.query(false, "AppTable", DbSchema.AppColumns.columns,
                "app_package=? AND app_activity_alias=?",
                new String[] {packageName, activityAlias}, null, null, null, null);
        try {
            long id = -1;

            if (query.moveToNext()) id = query.getLong(0);

            // Only the first match is used; a second match is just logged.
            if (query.moveToNext()) Log.e(TAG, "internalUpdateApp: duplicate iD? " + id + "for app " + label);

            if (id >= 0) {

                if (db.update("AppTable",
                        DbSchema.AppColumns.appValues(id, packageName, label, versionCode, activityAlias),
                        "app_ID=?",
                        idArgs(id)) < 1) {

                    return -1;
                }
                return id;
            }

        } finally {
            query.close();
        }
        return -1;
    }

    /**
     * Adds an app to container -1 at the head of freeSlots. The MainTable insert supplies the ID,
     * and AppTable reuses it. The slot is consumed only when the AppTable insert succeeds, so one
     * list can feed a series of inserts.
     */
    long insertApp(SQLiteDatabase db, List<Integer> freeSlots, String packageName, String label, int versionCode, String activityAlias) {

        if (freeSlots.size() < 1) throw new IllegalArgumentException("List of empty slots must have at least 1 element to consume");


        long id = db.insert("MainTable", null, DbSchema.MainColumns.mainValues(
                -1, freeSlots.get(0)));

        id = db.insert("AppTable", null,
                DbSchema.AppColumns.appValues(id, packageName, label, versionCode, activityAlias));
        if (id > -1) freeSlots.remove(0);
        return id;
    }

    /**
     * Moves an existing row into container -1 at the head of freeSlots, and consumes that slot
     * only if a row was actually updated.
     */
    private boolean moveToFreeSlot(SQLiteDatabase db, List<Integer> freeSlots, long id) {
        if (freeSlots.size() < 1) throw new IllegalArgumentException("List of empty slots must have at least 1 element to consume");
        boolean moved = db.update("MainTable", DbSchema.MainColumns.mainValues(-1,
                freeSlots.get(0)), "main_ID=?", idArgs(id)) >0;
        if (moved) freeSlots.remove(0);
        return moved;
    }



    /**
     * Returns the single app with this ID, or null when no rows or several rows come back.
     */
    AppData.AppDataItem loadAppData(SQLiteDatabase db, long id) {
        List<AppData.AppDataItem> targetApps = loadAppDataList(db, id);

        if (targetApps.size() > 1) Log.e(TAG, "loadAppData: We shouldn't find more than one apps with same id :" + id);
        else if (targetApps.isEmpty()) Log.e(TAG, "loadAppData: app doesn't exist");
        else return targetApps.get(0);

        return null;
    }


    List<AppData.AppDataItem> loadAppDataList(SQLiteDatabase db, long... ids) {

        // Returns early because the IN clause below needs at least one placeholder.
        if (ids.length < 1) return new ArrayList<>(0);

        List<AppData.AppDataItem> targetApps = new ArrayList<>(ids.length);

        // One placeholder per ID, so three IDs give main_ID IN (?, ?, ?), with the values bound as
        // strings.
        StringBuilder query = new StringBuilder("main_ID");
        query.append(" IN (?");
        for (int i = 1; i < ids.length; i++) {
            query.append(", ?");
        }
        query.append(")");
        String[] selectionArgs = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            selectionArgs[i] = String.valueOf(ids[i]);
        }

        // Starting from AppTable means folder rows never match. The left join leaves the icon
        // columns null for apps without a custom icon.
        AppCursor cursor = (AppCursor) db.query("AppTable LEFT JOIN IconsTable ON app_ID=icon_app_ID LEFT JOIN MainTable ON app_ID=main_ID",
                DbSchema.allColumns,
                query.toString(),
                selectionArgs,
                null,
                null,
                null);

        try {

            while (cursor.moveToNext()) {

                targetApps.add(readAppData(cursor));
            }

        } finally {
            cursor.close();
        }

        // Missing IDs are only logged; the caller gets whatever rows were found.
        if (targetApps.size() < 1) Log.e(TAG, "loadAppData: Failed to load any appdata for ids :" + Arrays.toString(ids));
        if (targetApps.size() != ids.length) Log.e(TAG, "loadAppData: Failed to load appdatas ids :" + Arrays.toString(ids));

        return targetApps;
    }

    /**
     * Reads placement from the MainTable columns (ID, then container at +1 and position at +2) and
     * app details from the AppTable columns (package, label, version and alias at +1 to +4). The
     * offsets depend on each table's columns staying in their CREATE TABLE order.
     */
    AppData.AppDataItem readAppData(AppCursor cursor) {
        AppData.AppDataItem app = new AppData.AppDataItem(
                cursor.getLong(cursor.mainIdColumn),
                cursor.getLong(cursor.mainIdColumn + 1),
                cursor.getInt(cursor.mainIdColumn + 2),
                cursor.getString(cursor.appIdColumn + 1),
                cursor.getString(cursor.appIdColumn + 2),
                cursor.getInt(cursor.appIdColumn + 3),
                cursor.getString(cursor.appIdColumn + 4)
        );
        attachIcon(app, cursor);
        return app;
    }

    /**
     * Builds an app without placement; loadItems keeps the position as the SparseArray key
     * instead.
     */
    private AppData readAppItem(AppCursor cursor) {
        AppData app = new AppData(
                cursor.getLong(cursor.appIdColumn),
                cursor.getString(cursor.appIdColumn + 1),
                cursor.getString(cursor.appIdColumn +2),
                cursor.getInt(cursor.appIdColumn +3),
                cursor.getString(cursor.appIdColumn +4)
        );
        attachIcon(app, cursor);
        return app;
    }

    /**
     * A provider resource (provider and resource name at +1 and +2) wins over a stored path at +3.
     * With neither, the app's default icon is used when its name is in the DefaultApps map;
     * otherwise the icon is set to null.
     */
    void attachIcon(AppData app, AppCursor cursor) { //We already have the cursor with us, lets construct our resource object directly from it.

        AppIcon icon = null;
        if (cursor != null && cursor.hasIcon()) {

            if (!cursor.isNull(cursor.iconAppIdColumn + 1)) icon = AppIcon.ofPackageResource(
                    cursor.getString(cursor.iconAppIdColumn + 1),
                    cursor.getString(cursor.iconAppIdColumn + 2)
            );
            else if (!cursor.isNull(cursor.iconAppIdColumn +3)) icon = AppIcon.ofFilePath(cursor.getString(cursor.iconAppIdColumn +3));

        }

        if (icon == null) {

            // The default map is rebuilt on every call that reaches this fallback.
            HashMap<AppName, Integer> defaultApps = DefaultApps.buildIconMap(context);
            AppName targetName = AppName.fromRecyclerItem(app);
            if (targetName.keyIn(defaultApps)) icon = AppIcon.ofResourceId(targetName.lookup(defaultApps));
        }
        app.setInfo(icon);
    }


    public AppData.AppDataItem updateIconWithProvider(long appId, String providerName, String providerResName) {

        return updateIconValues(appId, DbSchema.IconColumns.iconValuesWithProvider(appId, providerName, providerResName));
    }

    public AppData.AppDataItem updateIconUrl(long appId, String iconUrl) {

        return updateIconValues(appId, DbSchema.IconColumns.iconValuesWithUrl(appId, iconUrl));
    }

    /**
     * Upserts the icon row: it updates first and inserts only when no row existed. A failed insert
     * or a missing app returns null with the transaction unmarked, so the change is rolled back.
     */
    private AppData.AppDataItem updateIconValues(long appId, ContentValues iconValues) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.beginTransaction();

            if (db.update("IconsTable", iconValues, "icon_app_ID=?", idArgs(appId)) < 1) {

                if (db.insert("IconsTable", null, iconValues) < 0) {
                    return null;
                }
            }

            AppData.AppDataItem appData = loadAppData(db, appId);
            if (appData == null) return null;

            db.setTransactionSuccessful();
            return appData;

        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Returns null and changes nothing when the app had no icon row. Otherwise it returns the
     * reloaded app, whose icon attachIcon now takes from DefaultApps or leaves null.
     */
    public AppData.AppDataItem removeIcon(long appId) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.beginTransaction();

            if (db.delete("IconsTable", "icon_app_ID=?", idArgs(appId)) < 1) return null;

            AppData.AppDataItem appData = loadAppData(db, appId);
            if (appData == null) return null;

            db.setTransactionSuccessful();
            return appData;

        } finally {
            db.endTransaction();
            db.close();
        }
    }


    /**
     * Upserts by package name: the insert runs only when the update touched no row, and null means
     * both failed.
     */
    public BlockState setBlockState(String packageName, boolean blockState) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.beginTransaction();

            String[] whereArgs = new String[] {packageName};
            ContentValues contentValues = DbSchema.BlockedAppColumns.blockedAppValues(packageName, blockState);

            if (db.update("BlockedTable", contentValues,
                    "blocked_app_pkg_name=?", whereArgs) < 1
                && db.insert("BlockedTable", null, contentValues) < 0)
            {
                return null;
            }
            db.setTransactionSuccessful();
            return BlockState.from(blockState);
        } finally {

            db.endTransaction();
            db.close();
        }
    }

    public BlockState getBlockState(String packageName) {
        String[] blockedAppQuery = new String[] {packageName};
        // try-with-resources closes the connection. UNDEFINED means no row exists for the package,
        // and column 2 is blocked_app_block_state in that table's column order.
        try (SQLiteDatabase db  = getReadableDatabase()) {

            AppCursor cursor = (AppCursor) db.query("BlockedTable", DbSchema.BlockedAppColumns.columns,
                    "blocked_app_pkg_name =? ", blockedAppQuery,
                    null, null, null);
            if (cursor == null) return null;

            BlockState status = BlockState.UNDEFINED;
            if (cursor.moveToFirst()) status = BlockState.from(cursor.getInt(2) != 0);
            cursor.close();

            return status;
        }
    }


    /**
     * Parks the row in container -3 at position 0 without a transaction; initializeDatabase moves
     * rows found in -3 back into container -1.
     */
    public boolean moveToUnassigned(long id) {
        SQLiteDatabase db = getWritableDatabase();
        int rowsAdded = db.update("MainTable",
                DbSchema.MainColumns.mainValues(-3, 0),
                "main_ID=?",
                idArgs(id));
        db.close();
        return rowsAdded >0;
    }

    /**
     * [  ,  ,  ,  ,  ,7 ,8 ,9 ]
     * [10,11,12,  ,13,14,15,16]
     * [17,18,19,20,  ,  ,  ,  ]
     */


	public SparseArray<DragItem> loadContainerItems(long containerId, int limit) {
        SQLiteDatabase db = getReadableDatabase();
        SparseArray<DragItem> resultArray = loadItems(db, containerId, limit);
        db.close();
        return resultArray;
    }

    /**
     * Returns the container's items keyed by position, so empty slots show up as missing keys. A
     * positive limit caps the rows read, which the recursion uses to load only
     * FolderData.maxPreviewItems children per folder; zero or less means no cap.
     */
    private SparseArray<DragItem> loadItems(SQLiteDatabase db, long containerId, int limit) {
        if (containerId <= -3) throw new IllegalArgumentException("Invalid containerId: " + containerId + ". Have you initialized the adapter?");

        String limitBy = null;

        if (limit > 0) limitBy = String.valueOf(limit);

        SparseArray<DragItem> map = new SparseArray<>();
        // The left joins give each row either AppTable or FolderTable columns, and isAppRow picks
        // which set is read.
        AppCursor cursor = (AppCursor) db.query("MainTable LEFT JOIN AppTable ON main_ID=app_ID LEFT JOIN IconsTable ON main_ID=icon_app_ID LEFT JOIN FolderTable ON main_ID=folder_ID",
                DbSchema.appAndFolderColumns,
                "main_containerId=?",
                idArgs(containerId),
                null,
                null,
                "main_position ASC",
                limitBy
        );
        try {

            while (cursor.moveToNext()) {

                long id = cursor.getLong(cursor.mainIdColumn);
                int position = cursor.getInt(cursor.mainIdColumn + 2);

                DragItem item;
                if (cursor.isAppRow()) {
                    item = readAppItem(cursor);
                } else {
                    // Only a folder that directly contains itself is caught here; the whole load
                    // then returns null.
                    if (containerId == id) { //cyclic recursion, we don't want that
                        Log.e(TAG, "loadContainersContent: tried to perform cyclic recursive container read: " + containerId);
                        return null;
                    }
                    item = new FolderData(
                            id,
                            cursor.getString(DbSchema.columnCount + 1),
                            loadItems(db, id, FolderData.maxPreviewItems)
                    );
                }
                // SparseArray.put replaces an existing key, so when two rows share a position the
                // later one is kept.
                map.put(position, item);
            }
        } finally {
            cursor.close();
        }
        if (map.size() < 1) Log.w(TAG, "loadContainersContent: Loading items for " + containerId + " gave us no results");

        return map;
    }

    public FolderData.StaticFolderData loadFolder(long containerId) {
        SQLiteDatabase db = getReadableDatabase();

        try {
            return readFolder(db, containerId);
        } finally {
            db.close();
        }
    }

    /**
     * Builds a folder snapshot: the label comes from FolderTable, the children from AppTable rows
     * in the folder ordered by position, and the folder's own parent and slot from its MainTable
     * row. Nested folders are not listed because the child query starts from AppTable. A missing
     * row throws SQLiteException.
     */
    FolderData.StaticFolderData readFolder(SQLiteDatabase db, long containerId) {
        MainTableElement container = findMainRow(db, containerId);
        if (container == null) throw new SQLiteException("Folder with ID " + containerId + "does not exist");
        AppCursor folderHeader = (AppCursor) db.query("FolderTable LEFT JOIN MainTable ON folder_ID=main_ID", DbSchema.mainAndFolderColumns,
                "main_ID=?",
                idArgs(containerId),
                null, null, null);
        String label;
        List<AppData.AppDataItem> children = new ArrayList<>();

        AppCursor appItems = (AppCursor) db.query("AppTable LEFT JOIN IconsTable ON app_ID=icon_app_ID LEFT JOIN MainTable ON app_ID=main_ID",
                DbSchema.allColumns, "main_containerId=?", idArgs(containerId), null, null,
                "main_position ASC");

        try {

            if (folderHeader.moveToNext()) label = folderHeader.getString(folderHeader.folderIdColumn +1);
            else throw new SQLiteException("Folder does not exist in the database " + containerId);

            while (appItems.moveToNext()) {
                children.add(readAppData(appItems));
            }
        } finally {

            appItems.close();
            folderHeader.close();
        }

        return new FolderData.StaticFolderData(containerId, label, children, container.containerId, container.position);
    }

    /**
     * Apps are draggable only while their row exists, and folders only while hasChildren is true.
     * Fill items always are, and any other type throws.
     */
    public boolean isDraggable(DragItem item) {

        switch (item.getItemType()) {
            case R.layout.recyclerview_app:
                return hasApp(item.getItemId());

            case R.layout.recyclerview_fill:
                return true;

            case R.layout.recyclerview_folder:
                return hasChildren(item.getItemId());

            default:
                throw new IllegalArgumentException("This should not be dragged");
        }
    }

    public boolean hasApp(long id) {
        return findMainRow(getReadableDatabase(), id) != null;
    }
    /**
     * childCount excludes the first match, so a folder with one child returns false and a folder
     * with three returns true.
     */
    public boolean hasChildren(long id) {
        MainTableElement child = findChildRow(getReadableDatabase(), id);

        return child != null && child.childCount > 0;
    }

    public boolean isEmpty() {
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), "MainTable") < 1;
    }

    /**
     * Moves rows left in container -3 into the free slots of container -1, gaps first, and returns
     * the total row count. The transaction is marked successful only when something was moved;
     * otherwise nothing was written.
     */
    public int initializeDatabase() {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {

            long unassignedCount = DatabaseUtils.queryNumEntries(db, "MainTable",
                    "main_containerId=?", idArgs(-3));

            if (unassignedCount > 0) {
                Log.e(TAG, "initializeDatabase: We have " + unassignedCount +
                        " entries that don't belong to any container, moving to main");

                // All the slots are fetched up front, so each moveToFreeSlot consumes the next one
                // from the list.
                ArrayList<Integer> freeSlots = listFreeSlots(db, -1, 0, (int) unassignedCount);

                Cursor cursor = db.query("MainTable", DbSchema.MainColumns.columns,
                        "main_containerId=?",
                        idArgs(-3), null, null, null);

                while (cursor.moveToNext()) {
                    moveToFreeSlot(db, freeSlots, cursor.getLong(0));
                }
                cursor.close();
                db.setTransactionSuccessful();
            }


            return (int) DatabaseUtils.queryNumEntries(db, "MainTable");

        } finally {
            db.endTransaction();
            db.close();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // Folders are MainTable rows that other rows point at through main_containerId. AppTable,
        // FolderTable and IconsTable use main_ID as their own key, so an item has the same ID in
        // every table. BlockedTable stands apart and is looked up by package name.
        db.execSQL("CREATE TABLE MainTable ( " +
                "main_ID integer primary key AUTOINCREMENT not null, " +
                "main_containerId integer, " +
                "main_position integer not null, " +
                "FOREIGN KEY(main_containerId) REFERENCES MainTable(main_ID)) ");

        db.execSQL("CREATE TABLE AppTable ( " +
                "app_ID integer primary key not null, " +
                "app_package text not null, " +
                "app_label text not null, " +
                "app_version integer," +
                "app_activity_alias text, " +
                "FOREIGN KEY(app_ID) " +
                "REFERENCES MainTable(main_ID) )");

        db.execSQL("CREATE TABLE FolderTable ( " +
                "folder_ID integer primary key not null, " +
                "folder_label text, " +
                "FOREIGN KEY(folder_ID) " +
                "REFERENCES MainTable(main_ID) )");

        db.execSQL("CREATE TABLE IconsTable ( " +
                "icon_app_ID integer primary key not null, " +
                "icon_provider_name text, " +
                "icon_provider_res_name text, " +
                "icon_url text, " +
                "FOREIGN KEY(icon_app_ID) " +
                "REFERENCES MainTable(main_ID) )");

        db.execSQL("CREATE TABLE BlockedTable ( " +
                "blocked_app_ID integer primary key AUTOINCREMENT not null, " +
                "blocked_app_pkg_name text, " +
                "blocked_app_block_state integer )");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The steps are cumulative: a version 2 database gets both IconsTable and BlockedTable,
        // and a version 3 database only BlockedTable.
        if (oldVersion < 3) {
            db.execSQL("CREATE TABLE IconsTable ( " +
                    "icon_app_ID integer primary key not null, " +
                    "icon_provider_name text, " +
                    "icon_provider_res_name text, " +
                    "icon_url text, " +
                    "FOREIGN KEY(icon_app_ID) " +
                    "REFERENCES MainTable(main_ID) )");
        }
        if (oldVersion < 4) {
            db.execSQL("CREATE TABLE BlockedTable ( " +
                    "blocked_app_ID integer primary key AUTOINCREMENT not null, " +
                    "blocked_app_pkg_name text, " +
                    "blocked_app_block_state integer )");
        }
    }

    Context getContext() {
        return context;
    }

    private String[] idArgs(long id) {
        return new String[]
        { String.valueOf(id) };
    }

    private MainTableElement findMainRow(SQLiteDatabase db, long mainId) {
        return queryMainRow(db, "main_ID=?", idArgs(mainId));
    }
    private MainTableElement findChildRow(SQLiteDatabase db, long containerId) {
        return queryMainRow(db, "main_containerId=?", idArgs(containerId));
    }

    /**
     * Returns the first matching row or null, with childCount set to the number of further
     * matches. Example: three rows in a folder give the first child with childCount 2.
     */
    private MainTableElement queryMainRow(SQLiteDatabase db, String whereClause, String[] args) {
        Cursor cursor = db.query("MainTable",
                DbSchema.MainColumns.columns, whereClause, args, null, null, null);

        MainTableElement element = null;
        try {
            if (cursor.moveToNext()) element = new MainTableElement(cursor);
            else return null;

            if (cursor.moveToNext()) {
                if (element != null)
                    element.incrementChildCount();
                while (cursor.moveToNext()) {
                    if (element != null)
                        element.incrementChildCount();
                }
            }

        } finally {
            cursor.close();
        }
        return element;
    }

    /**
     * A snapshot of one MainTable row, read by index in ID, container, position order; later
     * database changes do not update it.
     */
    private class MainTableElement {
        final long id;
        final long containerId;
        final int position;
        int childCount = 0;

        private MainTableElement(Cursor cursor) {
            this.id = cursor.getLong(0);
            this.containerId = cursor.getLong(1);
            this.position = cursor.getInt(2);
        }

        void incrementChildCount() {
            childCount++;
        }

        int getChildCount() {
            return childCount;
        }

        @Override
        public String toString() {
            return "MainTable Element: [ID=" + id + ", containerId=" + containerId + ", position=" + position + "]";
        }
    }


    /**
     * Each call creates a new DbBuilder bound to this helper.
     */
    public DbBuilder createBuilder() {
        return new DbBuilder(this);
    }

    public DbValidator createValidator(AppManager.UninstallPayload payload, String... packages) {
        return new DbValidator(this, payload, packages);
    }

}
