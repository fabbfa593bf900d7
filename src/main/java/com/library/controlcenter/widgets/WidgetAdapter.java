/*
 * Backs the widget settings list: it loads WidgetItems through WidgetListProvider, binds each to a
 * WidgetViewHolder, and receives indicator taps back from the holders. Enabled widgets are
 * switched off directly. Disabled ones either switch on at once or first ask the
 * WidgetActionListener host for a permission, and the host calls toggleWidget once access is
 * granted.
 */
package com.library.controlcenter.widgets;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.library.controlcenter.R;
import com.library.controlcenter.util.PreferenceStore;
import com.library.controlcenter.widgets.defaults.WidgetListProvider;

import java.util.ArrayList;

public class WidgetAdapter extends RecyclerView.Adapter<WidgetViewHolder> {

    public interface WidgetActionListener {
        void requestCalendarPermission();
        void requestContactsPermission();
        void requestLocationPermission();
    }

    private static final String BROADCAST_WIDGETS_CHANGED = "WidgetSettingsActivity.BROADCAST_WIDGETS_CHANGED";

    /**
     * Built once in the constructor and changed in place; positions in it are the ones the
     * WidgetListProvider constants name.
     */
    private final ArrayList<WidgetItem> widgets;
    private WidgetActionListener listener;
    private Context context;

    public WidgetAdapter( Context context, WidgetActionListener listener ) {
        this.context = context;
        this.listener = listener;
        widgets = WidgetListProvider.loadWidgets( context );
    }

    @Override
    public WidgetViewHolder onCreateViewHolder( ViewGroup parent, int viewType ) {
        View itemView = LayoutInflater.from( parent.getContext() ).inflate( R.layout.vh_widget, parent, false );
        return new WidgetViewHolder( itemView, this );
    }

    @Override
    public void onBindViewHolder( WidgetViewHolder holder, int position ) {
        holder.bind( widgets.get( position ) );
    }

    @Override
    public int getItemCount() {
        return widgets.size();
    }

    /**
     * Example: tapping position 2 while it is disabled calls requestContactsPermission and changes
     * nothing yet; position 1 needs no permission and toggles immediately. Positions with no case
     * are ignored.
     */
    public void onItemClicked( int position ) {
        if ( widgets.get( position ).getEnabled() ) {
            toggleWidget( position );
            return;
        }

        switch ( position ) {
            case WidgetListProvider.PERMISSION_WIDGET_CALENDAR:
                listener.requestCalendarPermission();
                break;
            case WidgetListProvider.PERMISSION_WIDGET_APPS:
                toggleWidget( position );
                break;
            case WidgetListProvider.PERMISSION_WIDGET_CONTACTS:
                listener.requestContactsPermission();
                break;
            case WidgetListProvider.PERMISSION_WIDGET_LOCATION:
                listener.requestLocationPermission();
                break;
        }

    }

    /**
     * Flips one item, redraws the whole list, tells local receivers the set changed, and saves the
     * full list so loadWidgets returns it next time.
     */
    void toggleWidget( int position ) {
        WidgetItem item = widgets.get( position );
        item.setEnabled( !item.getEnabled() );
        notifyDataSetChanged();

        // Notify receivers that the widget list changed
        LocalBroadcastManager.getInstance( context ).sendBroadcast( new Intent( BROADCAST_WIDGETS_CHANGED ) );
        PreferenceStore.setWidgets( context, widgets );
    }
}
