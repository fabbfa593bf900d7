/*
 * Shows one calendar event as a colour bar, a title and a time range. init inflates the row layout
 * and keeps its three views, and setEventData fills them from a CalendarEvent whose start and end
 * are epoch milliseconds.
 */
package com.library.controlcenter.views;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.library.controlcenter.R;
import com.library.controlcenter.service.model.CalendarEvent;

import java.text.DateFormat;
import java.util.Calendar;

public class ViewCalendarEvent extends FrameLayout {

    private AppCompatTextView titleView;
    private AppCompatTextView timeView;
    private View              colorView;

    public ViewCalendarEvent(Context context) {
        super(context);
        init();
    }

    public ViewCalendarEvent(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ViewCalendarEvent(Context context, AttributeSet attrs,
                             int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.v_calendar_event, this);
        colorView = findViewById(R.id.v_calendar_e_color);
        titleView = (AppCompatTextView) findViewById(R.id.v_calendar_e_title);
        timeView = (AppCompatTextView) findViewById(R.id.v_calendar_e_time);
    }

    public void setEventData(CalendarEvent event) {
        colorView.setBackgroundColor(event.color);
        titleView.setText(event.title);
        Calendar calendarStart = Calendar.getInstance();
        calendarStart.setTimeInMillis(event.startTime);
        Calendar calendarEnd = Calendar.getInstance();
        calendarEnd.setTimeInMillis(event.endTime);
        calendarEnd.get(Calendar.DAY_OF_YEAR);
        // Both times use the default locale's short time format, for example 9:00 AM and 10:30 AM
        // in a US locale, joined as 9:00 AM-10:30 AM.
        String startTime = DateFormat.getTimeInstance(DateFormat.SHORT)
                .format(calendarStart.getTime());
        String endTime = DateFormat.getTimeInstance(DateFormat.SHORT)
                .format(calendarEnd.getTime());
        String time;
        Calendar todayCal = Calendar.getInstance();
        // Only DAY_OF_YEAR is compared with today and the year is not checked, so an event
        // starting on any other day, earlier or later, gets the Tommorow prefix.
        if (calendarStart.get(Calendar.DAY_OF_YEAR) == todayCal.get(Calendar.DAY_OF_YEAR)) {
            time = startTime + "-" + endTime;
        }
        else {
            time = "Tommorow " + startTime + "-" + endTime;
        }
        timeView.setText(time);
    }
}
