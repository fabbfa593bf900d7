/*
 * Grid adapter over drawable resource ids from this app. A tap turns the id back into its bare
 * entry name, without package or type, and passes that name to the listener.
 */
package com.alrivia.launcher.ui.settings.editicons;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alrivia.ios.launcher.R;

import java.util.ArrayList;

public class ResourceIconAdapter extends RecyclerView.Adapter {

    private final ArrayList<Integer> resourceIds;
    private final IconSetFragment.IconSetListener listener;

    public ResourceIconAdapter(ArrayList<Integer> resourceIds, IconSetFragment.IconSetListener listener) {
        this.resourceIds = resourceIds;
        this.listener=listener;
    }


        public ResourceIconViewHolder inflateItemHolder(ViewGroup parent, int viewType) {
            final View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_item, parent, false);
            return new ResourceIconViewHolder(view);
        }


        public void bindItem(final ResourceIconViewHolder holder, final int position) {
            // setImageResource loads the drawable by id from this app's resources.
            holder.iconView.setImageResource(resourceIds.get(position));
            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != listener) {
                        // The id is resolved through the view context's resources, so the result
                        // is the entry name within this app.
                        String entryName = holder.iconView.getContext().getResources().getResourceEntryName(resourceIds.get(position));
                        listener.onResourceIconSelected(entryName);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return resourceIds.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateItemHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
           // The cast holds because onCreateViewHolder only ever returns a ResourceIconViewHolder.
           bindItem((ResourceIconViewHolder)holder, position);
        }

        /**
         * Caches the cell's root and its ImageView once, when the holder is created.
         */
        public class ResourceIconViewHolder extends RecyclerView.ViewHolder {
            public final View rootView;
            public final ImageView iconView;

            public ResourceIconViewHolder(View view) {
                super(view);
                rootView = view;
                iconView = (ImageView) view.findViewById(R.id.v_prev_icon_item);
            }

        }
    }
