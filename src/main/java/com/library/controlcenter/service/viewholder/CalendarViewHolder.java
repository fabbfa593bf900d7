package com.library.controlcenter.service.viewholder;

import android.view.View;

import com.library.controlcenter.R;
import com.library.controlcenter.service.adapter.CalendarItem;
import com.library.controlcenter.service.adapter.ItemAdapter;
import com.library.controlcenter.views.ViewCalendarEvent;

public class CalendarViewHolder extends BaseViewHolder<CalendarItem> {

    public CalendarViewHolder(ItemAdapter host, View itemView) {
        super(host, itemView);
    }

    @Override
    public void bind(CalendarItem item) {
        // At most two events are shown, taken in list order; a null item or an empty list shows
        // the no-events text. Rows without an event are hidden, so a recycled holder shows no
        // earlier event.
        if(item!=null && item.getEvents().size()>0){
            itemView.findViewById(R.id.no_events_text).setVisibility(View.GONE);
            ViewCalendarEvent calendarEvent = itemView.findViewById(R.id.calendar_event);
            calendarEvent.setVisibility(View.VISIBLE);
            calendarEvent.setEventData(item.getEvents().get(0));
            ViewCalendarEvent calendarEvent2 = itemView.findViewById(R.id.calendar_event_2);
            calendarEvent2.setVisibility(item.getEvents().size()>1 ? View.VISIBLE : View.GONE);
            if(item.getEvents().size()>1) {
                calendarEvent2.setEventData(item.getEvents().get(1));
            }
            }else{
            itemView.findViewById(R.id.calendar_event).setVisibility(View.GONE);
            itemView.findViewById(R.id.calendar_event_2).setVisibility(View.GONE);
            itemView.findViewById(R.id.no_events_text).setVisibility(View.VISIBLE);
        }


    }

}
