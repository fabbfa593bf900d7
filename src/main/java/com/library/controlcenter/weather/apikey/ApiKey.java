/*
 * Keeps a list of API keys in a local SQLite table and hands them back wrapped as ApiKey objects.
 * storeApiKeys replaces the whole table in one transaction, and loadApiKeys reads every row and
 * falls back to a single default key, so callers never get an empty list. Each call opens its own
 * helper and closes the database when done, so no connection is shared between calls.
 */
package com.library.controlcenter.weather.apikey;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ApiKey {

    private String key;

    public ApiKey() {
    }

    public ApiKey(String key) {
        this.key = key;
    }

    @Override
    public String toString() {
        // Returns the raw key, which is null when the no-argument constructor was used.
        return key;
    }

    /**
     * Stores the given keys locally, replacing the ones stored before.
     *
     * @param keys to store
     * @return true if the keys are stored, false if keys are null or empty
     */
    public static boolean storeApiKeys(Context context, List<ApiKey> keys) {
        if (keys != null && keys.size() >= 1) {
            final SQLiteDatabase writableDb = new ApiKeyDbHelper(context).getWritableDatabase();
            try {
                // The delete and all inserts run in one transaction. If an exception is thrown
                // before setTransactionSuccessful, endTransaction rolls everything back and the
                // previously stored keys remain.
                writableDb.beginTransaction();

                writableDb.delete("API_KEYS", null, null);

                for (ApiKey key : keys) {
                    final ContentValues values = new ContentValues(1);
                    values.put("KEY_VAL", key.key);
                    writableDb.insert("API_KEYS", null, values);
                }

                writableDb.setTransactionSuccessful();
            } finally {
                writableDb.endTransaction();
                writableDb.close();
            }
            return true;
        } else {
            Log.e("WApiKey", "storeWeatherApiKeys: keys null or empty, discarding update.");
        }
        return false;
    }

    /**
     * @return an iterable list of locally stored keys, or a default key if none is stored
     */
    public static List<ApiKey> loadApiKeys(Context context) {
        final SQLiteDatabase readableDb = new ApiKeyDbHelper(context).getReadableDatabase();
        final List<ApiKey> apiKeyList = new ArrayList<>();
        try {
            final Cursor cursor = readableDb.query("API_KEYS", null, null, null, null, null, null);
            while (cursor.moveToNext()) {
                // The query selects all columns and the table has only KEY_VAL, so index 0 is the
                // key.
                apiKeyList.add(new ApiKey(cursor.getString(0)));
            }
            cursor.close();
        } finally {
            readableDb.close();
        }

        if (apiKeyList.size() < 1) {
            apiKeyList.add(new ApiKey("YOUR_API_KEY"));
        }

        return apiKeyList;
    }

    private static class ApiKeyDbHelper extends SQLiteOpenHelper {
        public ApiKeyDbHelper(Context context) {
            super(context, "w_a", null, 2);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE API_KEYS(KEY_VAL TEXT);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any schema version change drops the table, so stored keys are lost and loadApiKeys
            // returns the default until keys are stored again.
            db.execSQL("DROP TABLE IF EXISTS API_KEYS");
            onCreate(db);
        }
    }

}
