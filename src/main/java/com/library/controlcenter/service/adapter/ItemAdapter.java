/*
 * Backs the panel's RecyclerView with a list of ListItem rows built once at construction. The
 * clock comes first, then each enabled widget in the provider's order, then an ad row for
 * non-premium users, and the edit row last. Widget items load their own data and call
 * notifyWidgetChanged, which redraws only the row recorded for that widget type. View types are
 * the items' layout ids, which BaseViewHolder.create turns into holders.
 */
package com.library.controlcenter.service.adapter;

import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.ArrayList;

import com.debug.log.Logger;
import com.library.controlcenter.service.NotificationView;
import com.library.controlcenter.service.viewholder.BaseViewHolder;
import com.library.controlcenter.service.viewholder.ClockViewHolder;
import com.library.controlcenter.util.PreferenceStore;
import com.library.controlcenter.widgets.WidgetItem;
import com.library.controlcenter.widgets.defaults.WidgetListProvider;

/**
 * Main items adapter for the recycler
 */
public class ItemAdapter extends RecyclerView.Adapter {

    private final Context context;
    public final NotificationView notificationView;

    private ArrayList<ListItem> items;

    private WeatherItem weatherItem;
    /**
     * Maps each added widget type to its index in items; the indexes stay valid because nothing is
     * inserted or removed after initItems.
     */
    private ArrayMap<WidgetItem.WidgetType, Integer> itemPositions;
    /**
     * Index of the ad row, or -1 when the user is premium and there is no ad row.
     */
    private int adPosition = -1;

    public ItemAdapter(NotificationView notificationView, Context context) {
        this.context = context;
        this.notificationView = notificationView;
        initItems();
    }

    /** Prepares and loads initial items */
    private void initItems() {
        // Created before the list, so the same instance becomes the weather row and is returned by
        // getWeatherItem even when weather is disabled.
        weatherItem = new WeatherItem(this);
        items = new ArrayList<>();
        itemPositions = new ArrayMap<>();

        items.add(new ClockItem());
        ArrayList<WidgetItem> widgets = WidgetListProvider.loadWidgets(context);
        for (WidgetItem widget : widgets) {
            if (widget.getEnabled()) addWidget(widget.type);
        }
        Logger.debug(PreferenceStore.isPremiumUser(context));
        if(!PreferenceStore.isPremiumUser(context)) {
            items.add(new FacebookNativeAdItem(context, this));
            // For example, the clock at 0 with APPS and WEATHER enabled at 1 and 2 puts the ad at
            // 3 and the edit row at 4.
            adPosition = items.size() - 1;
        }
        items.add(new EditItem());
    }

    private void addWidget(WidgetItem.WidgetType type) {
        try {
            switch (type) {
                case APPS:
                    items.add(new AppsItem(context, this));
                    break;
                case CALENDAR:
                    items.add(new CalendarItem(context,this));
                    break;
                case WEATHER:
                    items.add(weatherItem);
                    break;
                case CONTACTS:
                    items.add(new ContactsItem(context, this));
            }

            // Recorded only after the add succeeds, so a widget whose constructor threw
            // SecurityException gets neither a row nor a position.
            itemPositions.put(type, items.size() - 1);
        } catch (SecurityException se) {
            Logger.error("Cannot add " + type + " to recycler, invalid permissions.");
        }
    }

    /**
     * Premium status is read only in initItems, so becoming premium needs a new adapter.
     */
    public void logPremiumWarning() {
        Logger.debug("Cannot dynamically transform into premium - recreate the adapter instead.");
    }


    /** Creates a view holder */
    public BaseViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        return BaseViewHolder.create(this, parent, viewType);
    }

    /** Binds to a view holder */
    public void bindViewHolder(BaseViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    /** Notifies that a certain type of item state has changed */
    public void notifyWidgetChanged(WidgetItem.WidgetType type) {
        Integer index = itemPositions.get(type);

        if (index != null) {
            notifyItemChanged(index);
        }
        else {
            Logger.debug("notifyItemChanged, this type has no item representing it: " + type);
        }
    }

    public WeatherItem getWeatherItem() {
        return weatherItem;
    }


    // Base adapter logic


    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The layout resource id doubles as the view type, so rows with the same layout share
        // holders.
        return items.get(position).getViewType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((BaseViewHolder) holder, position);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        attachViewHolder((BaseViewHolder) holder);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        detachViewHolder((BaseViewHolder) holder);
    }

    /**
     * Slot 0 of the clock panel holds the clock row's view only while it is attached; detaching
     * clears the slot.
     */
    public void attachViewHolder(BaseViewHolder holder) {
        if (holder instanceof ClockViewHolder) {
            notificationView.clockPanel.setView(0, holder.itemView);
        }
    }

    public void detachViewHolder(BaseViewHolder holder) {
        if (holder instanceof ClockViewHolder) {
            notificationView.clockPanel.setView(0, null);
        }
    }

}
