/*
 * Stores the ordered list of placed widgets in one SQLite table and reads it back. saveWidgets
 * replaces every row inside one transaction and writes each item's list index as its position.
 * Both loaders sort by that position, so a save followed by a load returns the same order.
 * loadSizes returns plain id and span records, while loadWidgets also resolves each id through
 * AppWidgetManager and leaves out rows the system no longer knows. Each method opens and closes
 * its own database handle.
 */
package com.alrivia.launcher.widgetmanager;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.List;

public class WidgetDatabase extends SQLiteOpenHelper{

    private static final String TAG = "c";

    public WidgetDatabase(Context context) {
        super(context, "WidgetData.db", null, 1);
    }

    List<WidgetItem> loadSizes() {
        List<WidgetItem> widgets = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        // Columns come back in WidgetTable.COLUMNS order, so index 0 is the widget id, 2 the width
        // and 3 the height; the position and package columns are not read here.
        Cursor cursor = db.query(WidgetTable.TABLE_NAME,
                WidgetTable.COLUMNS,
                null, null, null, null,
                WidgetTable.POSITION_COLUMN + " ASC");
        try {
            while (cursor.moveToNext()) {
                widgets.add(new WidgetItem(
                        cursor.getInt(0),
                        cursor.getInt(2),
                        cursor.getInt(3))
                );
            }
        } finally {
            cursor.close();
            db.close();
        }
        return widgets;
    }

    List<ProviderWidgetItem> loadWidgets(Context context, AppWidgetManager manager) {
        List<ProviderWidgetItem> widgets = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(WidgetTable.TABLE_NAME,
                WidgetTable.COLUMNS,
                null, null, null, null,
                WidgetTable.POSITION_COLUMN + " ASC");
        try {
            while (cursor.moveToNext()) {
                int id = cursor.getInt(0);
                // A null info means the system has no provider for this id, so the row is skipped
                // from the result but is not deleted from the table here.
                AppWidgetProviderInfo info = manager.getAppWidgetInfo(cursor.getInt(0));
                if (info != null) {
                    widgets.add(new ProviderWidgetItem(
                            id,
                            cursor.getInt(2),
                            cursor.getInt(3),
                            context,
                            info)
                    );
                }
            }
        } finally {
            cursor.close();
            db.close();
        }
        return widgets;
    }

    void saveWidgets(List<ProviderWidgetItem> widgets) {
        int position = 0;
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            // Every row is cleared first, so a null or empty list leaves the table empty; with two
            // items the rows get positions 0 and 1.
            db.delete(WidgetTable.TABLE_NAME, null, null);
            if (widgets != null && !widgets.isEmpty()) {
                for(ProviderWidgetItem widget : widgets) {
                    long inserted = db.insert(
                            WidgetTable.TABLE_NAME,
                            null,
                            WidgetTable.toContentValues(widget, position++));
                    // A failed insert, such as a duplicate widget id against the primary key, is
                    // only logged; the transaction is still marked successful, so the other rows
                    // are kept.
                    if(inserted < 0) {
                        Crashlytics.log(Log.ERROR, TAG, "Failed to insert an item into the database " + widget.getLabel());
                    }

                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    void removePackageWidgets(String packageName) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            db.beginTransaction();
            int deleted = db.delete(
                    WidgetTable.TABLE_NAME,
                    WidgetTable.PACKAGE_COLUMN + " = ?",
                    new String[] {packageName});
            // The delete is committed only when at least one row matched; with no match,
            // endTransaction rolls back a change that removed nothing.
            if(deleted > 0) {
                Log.d(TAG, "onPackageRemoved: removing package deleted " + deleted + " widgets");
                db.setTransactionSuccessful();
            }
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(WidgetTable.CREATE_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table, and every saved widget with it, before recreating it
        // empty.
        db.execSQL("DROP TABLE IF EXISTS " + WidgetTable.TABLE_NAME);
        onCreate(db);
    }

}
