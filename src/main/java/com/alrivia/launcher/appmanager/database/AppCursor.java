/*
 * Resolves the main, app, icon and folder column indexes once, at construction, so callers can
 * test what kind of row they hold without looking names up each time. The nested factory is what
 * makes a database query return this type.
 */
package com.alrivia.launcher.appmanager.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

final class AppCursor extends SQLiteCursor {
    final int mainIdColumn;
    final int appIdColumn;
    final int iconAppIdColumn;
    final int folderIdColumn;

    private AppCursor(SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
        super(driver, editTable, query);
        // getColumnIndex gives -1 for a column the query did not select, which the has* checks
        // test before any read.
        mainIdColumn = getColumnIndex("main_ID");
        appIdColumn = getColumnIndex("app_ID");
        iconAppIdColumn = getColumnIndex("icon_app_ID");
        folderIdColumn = getColumnIndex("folder_ID");
    }

    boolean hasAppId(){
        return appIdColumn != -1;
    }

    /**
     * True only when app_ID was selected and is non-null in the current row.
     */
    boolean isAppRow(){
        return hasAppId() && !isNull(appIdColumn);
    }

    boolean hasIconAppId(){
        return iconAppIdColumn != -1;
    }

    boolean hasIcon(){
        return hasIconAppId() && !isNull(iconAppIdColumn);
    }

    final static class CursorFactory implements SQLiteDatabase.CursorFactory{

        @Override
        public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver masterQuery,
                                String editTable, SQLiteQuery query) {
            return new AppCursor(masterQuery, editTable, query);
        }
    }
}
