/*
 * Names the columns of the launcher tables and builds ContentValues rows for them. Each nested
 * class pairs a values builder with its column array. The static arrays at the end join those
 * arrays for queries over joined tables, and columnCount is the width of allColumns.
 */
package com.alrivia.launcher.appmanager.database;

import android.content.ContentValues;

public abstract class DbSchema {
    private abstract static class ArrayUtil{

        /**
         * Sums the lengths first, then copies each array, in argument order, into one array of
         * that size.
         */
        private static String[] concat(String[]...arrays){
            int size = 0;
            for (String[] array : arrays){
                size += array.length;
            }

            final String[] newArray = new String[size];

            int offset = 0;
            for (String[] array : arrays){
                System.arraycopy(array, 0, newArray, offset, array.length);
                offset += array.length;
            }

            return newArray;
        }
    }
    abstract static class IconColumns{

        static ContentValues iconValuesWithProvider(long appId,
                                                    final String providerName,
                                                    final String providerResName){
            // Each icon row carries exactly one source: this variant writes NULL to icon_url, and
            // the other variant writes NULL to both provider columns.
            ContentValues values = new ContentValues(4);
            values.put("icon_app_ID", appId);
            values.put("icon_provider_name", providerName);
            values.put("icon_provider_res_name", providerResName);
            values.putNull("icon_url");
            return values;
        }

        static ContentValues iconValuesWithUrl(long appId,
                                               final String iconUrl){
            ContentValues values = new ContentValues(4);
            values.put("icon_app_ID", appId);
            values.putNull("icon_provider_name");
            values.putNull("icon_provider_res_name");
            values.put("icon_url", iconUrl);
            return values;
        }

        static final String[] columns = new String[]{
                "icon_app_ID",
                "icon_provider_name",
                "icon_provider_res_name",
                "icon_url"
        };
    }

    abstract static class BlockedAppColumns{
        static ContentValues blockedAppValues(final String packageName, boolean isBlocked){
            ContentValues values = new ContentValues(2);
            values.put("blocked_app_pkg_name", packageName);
            // SQLite binding stores the boolean as the integer 1 or 0.
            values.put("blocked_app_block_state", isBlocked);
            return values;
        }

        static final String[] columns = new String[]{
                "blocked_app_ID",
                "blocked_app_pkg_name",
                "blocked_app_block_state"
        };
    }

    abstract static class FolderColumns{
        static ContentValues folderValues(long mainId, final String title){
            ContentValues values = new ContentValues(2);
            // folder_ID takes the folder's MainTable row id, just as app_ID does for apps.
            values.put("folder_ID", mainId);
            values.put("folder_label", title);
            return values;
        }

        static final String[] columns = new String[]{
                "folder_ID",
                "folder_label"
        };
    }

    abstract static class AppColumns{
        static ContentValues appValues(long mainId, final String packageName, final String title,
                                       int versionCode, final String activityName){
            // Capacity 5 matches the five columns written.
            ContentValues values = new ContentValues(5);
            values.put("app_ID", mainId);
            values.put("app_package", packageName);
            values.put("app_label", title);
            values.put("app_version", versionCode);
            values.put("app_activity_alias", activityName);
            return values;
        }

        static final String[] columns = new String[]{
                "app_ID",
                "app_package",
                "app_label",
                "app_version",
                "app_activity_alias"
        };
    }

    abstract static class MainColumns{

        /**
         * slot is the position within containerId; DbBuilder counts it from 0.
         */
        static ContentValues mainValues(long containerId, int slot){
            ContentValues values = new ContentValues(2);
            values.put("main_containerId", containerId);
            values.put("main_position", slot);
            return values;
        }

        static final String[] columns = new String[]{
                "main_ID",
                "main_containerId",
                "main_position"
        };
    }

    /**
     * Main (3) + App (5) + Icon (4) columns give 12. It is declared before the arrays that read
     * it, because static fields initialize in textual order and a null here would fail in concat.
     */
    static final String[] allColumns = ArrayUtil.concat(MainColumns.columns, AppColumns.columns, IconColumns.columns);
    /**
     * 3 main + 2 folder columns give 5.
     */
    static final String[] mainAndFolderColumns = ArrayUtil.concat(MainColumns.columns, FolderColumns.columns);
    /**
     * allColumns plus the 2 folder columns give 14.
     */
    static final String[] appAndFolderColumns = ArrayUtil.concat(DbSchema.allColumns, DbSchema.FolderColumns.columns);
    static final int columnCount = DbSchema.allColumns.length;

}
