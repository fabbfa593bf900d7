/*
 * Keeps hosted widget views when clearViews is called; they are cleared only through releaseViews,
 * which calls the parent implementation.
 */
package com.alrivia.launcher.widgetmanager;

import android.appwidget.AppWidgetHost;
import android.content.Context;

public class WidgetHost extends AppWidgetHost {

    public WidgetHost(Context context, int hostId) {
        super(context, hostId);
    }

    @Override
    protected void clearViews() {
        // Views are kept here; releaseViews() clears them
    }

    public void releaseViews() {
        super.clearViews();
    }

}
