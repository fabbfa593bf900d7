/*
 * Collects the calendar instances for the next day for the calendar widget. It lists the visible
 * calendars, queries each one's instances in a window from now to the same time tomorrow, sorts
 * the combined list by start time and tells the adapter to redraw the calendar row. Loading runs
 * once in the constructor, and a missing calendar permission reaches the caller as a
 * SecurityException.
 */
package com.library.controlcenter.service.adapter;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

import com.debug.log.Logger;
import com.library.controlcenter.R;
import com.library.controlcenter.service.model.CalendarEvent;
import com.library.controlcenter.widgets.WidgetItem;

public class CalendarItem extends ListItem {

    private final ItemAdapter adapter;

    private Context context;
    private ArrayList<CalendarEvent> events;

    /**
     * Throws SecurityException without calendar read permission; ItemAdapter catches it and leaves
     * the calendar row out.
     */
    public CalendarItem(Context context, ItemAdapter adapter) throws SecurityException {
        this.adapter = adapter;
        this.context = context;
        events = new ArrayList<>();
        loadEvents();
        Logger.debug("Calendar Item new");
    }

    @Override
    public int getViewType() {
        return R.layout.vh_left_calendar;
    }

    private void loadEvents() throws SecurityException {
        String[] projection = {
                CalendarContract.Calendars._ID
        };

        Cursor calendarCursor = null;

        // Only calendars with VISIBLE = 1 are read, in ascending id order, so events are gathered
        // one calendar at a time in id order.
        calendarCursor = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, projection, CalendarContract.Calendars.VISIBLE + " = 1", null, CalendarContract.Calendars._ID + " ASC");
        if (calendarCursor != null && calendarCursor.moveToFirst()) {
            //Iterate over all calendars
            do {
                //Calendar id
                long calendarID = calendarCursor.getLong(0);
                // The instances URI carries the time window, and the selection narrows it to this
                // calendar's id, passed as a string argument.
                Cursor eventCursor = context.getContentResolver().query(buildInstancesUri(),
                        new String[]{CalendarContract.Instances.TITLE, CalendarContract.Instances.BEGIN, CalendarContract.Instances.END, CalendarContract.Instances.DISPLAY_COLOR},
                        CalendarContract.Instances.CALENDAR_ID + " = ?",
                        new String[]{calendarID + ""}
                        , null);
                while (eventCursor.moveToNext()) {
                    String title = eventCursor.getString(0);
                    long dtStart = eventCursor.getLong(1);
                    long dtEnd = eventCursor.getLong(2);
                    int displayColor = eventCursor.getInt(3);
                    Logger.debug(Integer.toHexString(displayColor));
                    events.add(new CalendarEvent(title, dtStart, dtEnd, displayColor));
                }
                eventCursor.close();
            }
            while (calendarCursor.moveToNext ());
        }

        if(calendarCursor != null)
            calendarCursor.close();

        // Sorts ascending by startTime; Collections.sort is stable, so two events starting at the
        // same moment keep their calendar-id order.
        Collections.sort(events, new Comparator() {
            public int compare(Object o1, Object o2) {
                return compareEvents((CalendarEvent)o1, (CalendarEvent) o2);
            }

            public int compareEvents(CalendarEvent o1, CalendarEvent o2) {
                return Long.compare(o1.startTime, o2.startTime);
            }
        });

        adapter.notifyWidgetChanged(WidgetItem.WidgetType.CALENDAR);

    }


    /**
     * Builds an URI for the event dates query
     * @return Fully configured URI
     */
    private Uri buildInstancesUri()
    {
        Uri.Builder eventUriBuilder = CalendarContract.Instances.CONTENT_URI.buildUpon();

        // The window starts at the current instant and ends one calendar day later; adding
        // DAY_OF_YEAR keeps the wall-clock time, so across a daylight-saving change the span is 23
        // or 25 hours.
        long now = Calendar.getInstance().getTimeInMillis();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.setTimeInMillis(now);
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);

        // The Instances URI takes begin and then end in milliseconds as two path segments; for
        // example, now = 1000 on a plain 24-hour day appends 1000 and 86401000.
        ContentUris.appendId(eventUriBuilder, now);
        ContentUris.appendId(eventUriBuilder, tomorrow.getTimeInMillis());

        return eventUriBuilder.build();
    }

    public ArrayList<CalendarEvent> getEvents() {
        return events;
    }
}
