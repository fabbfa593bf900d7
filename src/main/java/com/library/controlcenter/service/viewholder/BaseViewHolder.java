/*
 * Common base for the panel's row holders, typed by the item each one binds. create is the single
 * factory: it inflates the layout named by the view type and picks the matching subclass, which
 * then receives items through bind. host gives subclasses the adapter, which they use to close the
 * panel.
 */
package com.library.controlcenter.service.viewholder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.debug.log.Logger;
import com.library.controlcenter.R;
import com.library.controlcenter.service.adapter.ItemAdapter;

public abstract class BaseViewHolder<DATATYPE> extends RecyclerView.ViewHolder {
    /**
     * Package-private so the subclasses in this package can reach host.notificationView.
     */
    ItemAdapter host;

    public BaseViewHolder(ItemAdapter host, View itemView) {
        super(itemView);
        this.host = host;
    }

    protected <T extends View> T findViewById(int id) {
        // Unchecked cast: the caller's target type decides T, so a mismatched view fails with
        // ClassCastException where the result is assigned.
        return (T) itemView.findViewById(id);
    }

    public Context getContext() {
        return itemView.getContext();
    }

    // The view type is the layout resource id of the holder's layout.
    public static BaseViewHolder create(ItemAdapter host, ViewGroup parent, int viewType) {
        Logger.log("createVHForType", parent.getContext().getResources().getResourceEntryName(viewType));
        // attachToRoot is false because RecyclerView attaches the holder's view itself; parent
        // only supplies the layout params.
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        if (viewType == R.layout.vh_left_apps) return new AppsViewHolder(host, view);
        else if (viewType == R.layout.vh_left_calendar) return new CalendarViewHolder(host, view);
        else if (viewType == R.layout.vh_left_contacts) return new ContactsViewHolder(host, view);
        else if (viewType == R.layout.vh_left_weather) return new WeatherViewHolder(host, view);
        else if (viewType == R.layout.vh_left_clock) return new ClockViewHolder(host, view);
        else if (viewType == R.layout.vh_facebook_native_ad) return new NativeAdViewHolder(host, view);
        else if (viewType == R.layout.vh_left_edit) return new EditViewHolder(host, view);
        else throw new IllegalArgumentException("Unknown viewtype: " + parent.getContext().getResources().getResourceName(viewType));
    }

    public abstract void bind(DATATYPE item);
}
