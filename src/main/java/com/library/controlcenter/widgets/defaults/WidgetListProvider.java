/*
 * Supplies the widget list: the saved list from PreferenceStore when it has any entries, otherwise
 * a fresh default list of four disabled widgets.
 */
package com.library.controlcenter.widgets.defaults;

import android.content.Context;

import com.library.controlcenter.R;
import com.library.controlcenter.util.PreferenceStore;
import com.library.controlcenter.widgets.WidgetItem;

import java.util.ArrayList;

public class WidgetListProvider {

    /**
     * These constants double as list indexes. In the default order, 0 is Calendar, 1 Selected
     * Apps, 2 Favourites (contacts) and 3 Weather, which is the item the location permission
     * unlocks.
     */
    public static final int PERMISSION_WIDGET_CALENDAR = 0;
    public static final int PERMISSION_WIDGET_APPS = 1;
    public static final int PERMISSION_WIDGET_CONTACTS = 2;
    public static final int PERMISSION_WIDGET_LOCATION = 3;

    private static ArrayList<WidgetItem> defaultWidgets () {
        ArrayList<WidgetItem> widgets = new ArrayList<>();
        widgets.add( new WidgetItem( WidgetItem.WidgetType.CALENDAR, "Calendar", -1, -1, false ) );
        widgets.add(  new WidgetItem( WidgetItem.WidgetType.APPS, "Selected Apps", R.drawable.ic_compass, R.drawable.bg_all_apps_icon, false ));
        widgets.add(  new WidgetItem( WidgetItem.WidgetType.CONTACTS, "Favourites", R.drawable.ic_call_white, R.drawable.bg_call_icon, false ));
        widgets.add(  new WidgetItem( WidgetItem.WidgetType.WEATHER, "Weather", R.drawable.ic_weather_app, R.drawable.bg_weather_app_icon, false ));
        return widgets;
    }

    public static ArrayList<WidgetItem> loadWidgets( Context context ) {
        ArrayList<WidgetItem> savedWidgetData = PreferenceStore.getWidgets( context );
        // An empty saved list counts as nothing saved, so the defaults are rebuilt.
        if ( savedWidgetData.size() > 0 ) {
            return savedWidgetData;
        }

        // Build defaults
        return defaultWidgets();
    }

}
