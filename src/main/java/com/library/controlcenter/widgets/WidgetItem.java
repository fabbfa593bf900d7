/*
 * Mutable record for one widget row: fixed type, title and drawable ids, plus an enabled flag that
 * the adapter flips and PreferenceStore persists.
 */
package com.library.controlcenter.widgets;

public class WidgetItem {

    public enum WidgetType {
        CALENDAR,
        WEATHER,
        CONTACTS,
        APPS
    }

    public final WidgetType type;

    public final String title;
    public final int iconRes;
    /**
     * -1 means no background; WidgetViewHolder then leaves the icon background unchanged.
     */
    public final int backgroundRes;
    public boolean enabled;

    public WidgetItem( WidgetType type, String title, int iconRes, int backgroundRes, boolean state ) {
        this.type = type;
        this.title = title;
        this.iconRes = iconRes;
        this.backgroundRes = backgroundRes;
        enabled = state;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled( boolean enabled ) {
        this.enabled = enabled;
    }
}
