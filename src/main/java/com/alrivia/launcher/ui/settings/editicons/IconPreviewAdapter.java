/*
 * Shows one pack's drawables in a grid and reports the tapped drawable's name together with the
 * pack's package. Names are resolved against the pack's own Resources, fetched once in the
 * constructor, so each name must exist as a drawable in that package.
 */
package com.alrivia.launcher.ui.settings.editicons;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alrivia.ios.launcher.R;

import java.util.ArrayList;
import java.util.List;

public class IconPreviewAdapter extends RecyclerView.Adapter {

    private final List<String> drawableNames;
    private final IconPreviewFragment.IconPreviewListener listener;
    private Resources resources;
    String packageName;


    public IconPreviewAdapter(Context context, ArrayList<String> drawableNames, IconPreviewFragment.IconPreviewListener listener, String packName) {
        this.drawableNames = drawableNames;
        this.listener = listener;
        this.packageName = packName;
        try {
            // If the package is not installed, resources stays null.
            resources = context.getPackageManager().getResourcesForApplication(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public IconPreviewViewHolder inflateItemHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_previewitem, parent, false);
        return new IconPreviewViewHolder(view);
    }

    public void bindItem(final IconPreviewViewHolder holder, final int position) {
        // The id is looked up by name at bind time. IconPreviewFragment passes a list already
        // filtered to names that resolve to a drawable in this package.
        int drawableResId = resources.getIdentifier(drawableNames.get(position), "drawable", packageName);
        Drawable drawable = resources.getDrawable(drawableResId);

        holder.iconView.setImageDrawable(drawable);
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != listener) {
                    // getAdapterPosition is read at click time, so the reported name follows the
                    // holder's current position rather than the position it was first bound at.
                    listener.onPackIconSelected(packageName, drawableNames.get(holder.getAdapterPosition()));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return drawableNames.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((IconPreviewViewHolder) holder, position);
    }

    /**
     * Holds the cell's root, which receives the click, and the ImageView that shows the drawable.
     */
    public class IconPreviewViewHolder extends RecyclerView.ViewHolder {
        final View rootView;
        final ImageView iconView;

        IconPreviewViewHolder(View view) {
            super(view);
            rootView = view;
            iconView = (ImageView) view.findViewById(R.id.v_prev_icon_item);
        }

    }
}
