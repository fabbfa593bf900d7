/*
 * Defines the widget table's name, columns and create statement, and turns one widget and its list
 * position into a row.
 */
package com.alrivia.launcher.widgetmanager;

import android.content.ContentValues;

abstract class WidgetTable{

    static String TABLE_NAME = "WidgetsTable";

    static  String ID_COLUMN = "Widget_Id";

    static String POSITION_COLUMN = "Widget_position";

    static String WIDTH_COLUMN = "Widget_width";

    static  String HEIGHT_COLUMN = "Widget_height";

    static String PACKAGE_COLUMN = "Widget_Packagename";

    /**
     * The widget id is the primary key, so two items sharing an id cannot both be stored.
     */
    static  String CREATE_SQL =
            "CREATE TABLE " + TABLE_NAME + " ( " +
                    ID_COLUMN + " integer primary key not null, " +
                    POSITION_COLUMN + " integer not null, " +
                    WIDTH_COLUMN + " integer not null, " +
                    HEIGHT_COLUMN + " integer not null," +
                    PACKAGE_COLUMN + " text not null)";
    /**
     * This order fixes the indexes the database loaders read: 0 id, 1 position, 2 width, 3 height,
     * 4 package.
     */
    static  String[] COLUMNS = {ID_COLUMN, POSITION_COLUMN, WIDTH_COLUMN, HEIGHT_COLUMN, PACKAGE_COLUMN};

    static ContentValues toContentValues(ProviderWidgetItem item, int position) {
        ContentValues values = new ContentValues(5);
        values.put(ID_COLUMN, item.getWidgetId());
        values.put(POSITION_COLUMN, position);
        values.put(WIDTH_COLUMN, item.getSpanX());
        values.put(HEIGHT_COLUMN, item.getSpanY());
        // The provider's package name is stored so that removePackageWidgets can delete rows by
        // package.
        values.put(PACKAGE_COLUMN, item.getProviderInfo().provider.getPackageName());
        return values;
    }

}
