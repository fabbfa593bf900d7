/*
 * Shows IconItem rows, each with a label and an icon, in a list, and turns a tap into one of two
 * listener calls. The list is kept by reference, and a null listener makes taps do nothing.
 */
package com.alrivia.launcher.ui.settings.editicons;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrivia.ios.launcher.R;
import com.alrivia.launcher.ui.settings.editicons.model.IconItem;

import java.util.List;

public class IconAdapter extends RecyclerView.Adapter {

    private final List<IconItem> entries;
    private final IconPackPickerFragment.IconPackPickListener listener;

    public IconAdapter(List<IconItem> items, IconPackPickerFragment.IconPackPickListener listener) {
        this.entries = items;
        this.listener = listener;
    }


    /**
     * Each row uses the fragment_iconpack layout. attachToRoot is false because RecyclerView
     * attaches the view itself.
     */
    public IconViewHolder inflateItemHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_iconpack, parent, false);
        return new IconViewHolder(view);
    }


    public void bindItem(final IconViewHolder holder, final int position) {
        // The holder keeps the bound item, so the click handler passes on the same object that was
        // drawn.
        holder.entry = entries.get(position);
        holder.nameView.setText(entries.get(position).label);
        holder.iconView.setImageDrawable(entries.get(position).icon);
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != listener) {
                    Log.e("click","rest: "+entries.get(position).label);
                    // Rows with resetRow set trigger a reset instead of a selection.
                    if(entries.get(position).resetRow)
                        listener.onIconReset();
                    else
                        listener.onIconSelected(holder.entry);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
       // The cast holds because onCreateViewHolder only ever returns an IconViewHolder.
       bindItem((IconViewHolder) holder, position);
    }

    /**
     * Caches the row's views once, when the holder is created, so binding does no findViewById
     * lookups.
     */
    public class IconViewHolder extends RecyclerView.ViewHolder {
        public final View rootView;
        public final TextView nameView;
        public final ImageView iconView;
        public IconItem entry;

        public IconViewHolder(View view) {
            super(view);
            rootView = view;
            nameView = (TextView) view.findViewById(R.id.item_name);
            iconView = (ImageView) view.findViewById(R.id.item_icon);
        }
    }
}
