/*
 * Holds one widget row's views and draws a WidgetItem into them. Only the indicator icon is
 * clickable; a tap on it is forwarded to the adapter with the holder's current position.
 */
package com.library.controlcenter.widgets;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.library.controlcenter.R;

public class WidgetViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final TextView titleView;

    private final ImageView iconView;
    private final ImageView indicatorView;

    private final WidgetAdapter adapter;

    public WidgetViewHolder( View itemView, WidgetAdapter adapter ) {
        super( itemView );
        this.adapter = adapter;

        titleView = (TextView) itemView.findViewById( R.id.vh_widget_title );
        iconView = (ImageView) itemView.findViewById( R.id.vh_widget_icon );
        indicatorView = (ImageView) itemView.findViewById( R.id.vh_widget_indicator );

        indicatorView.setOnClickListener( this );
    }

    void bind( WidgetItem item ) {
        titleView.setText( item.title );
        // An item titled exactly "Calendar" shows the dedicated calendar icon view instead of an
        // image resource; the default calendar item has -1 for both ids.
        if ( !item.title.equals( "Calendar" ) ) {
            iconView.setImageResource( item.iconRes );
            if ( item.backgroundRes != -1 ) {
                iconView.setBackgroundResource( item.backgroundRes );
            }
        } else {
            itemView.findViewById( R.id.vh_widget_calendar_icon ).setVisibility( View.VISIBLE );
        }
        // A minus icon marks an enabled widget, whose tap removes it; a plus icon marks a disabled
        // one.
        indicatorView.setImageResource( item.enabled ? R.drawable.ic_substract_icon : R.drawable.ic_add_icon );
    }

    @Override
    public void onClick( View view ) {
        adapter.onItemClicked( getAdapterPosition() );
    }

}
