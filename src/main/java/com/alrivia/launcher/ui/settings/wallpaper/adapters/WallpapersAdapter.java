/*
 * Feeds a grid of wallpaper thumbnails. getView builds or recycles a RatioImageView sized from the
 * width given at construction, and Picasso loads the thumbnail URL for that position into it,
 * showing a placeholder meanwhile. Each finished load reports success or failure to the listener,
 * which must be set before views are requested. setList replaces the data and asks the attached
 * view to refresh.
 */
package com.alrivia.launcher.ui.settings.wallpaper.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.alrivia.ios.launcher.R;
import com.alrivia.launcher.ui.settings.wallpaper.WallpaperData;
import com.alrivia.launcher.ui.view.RatioImageView;

import java.util.List;

public class WallpapersAdapter extends BaseAdapter {

    /**
     * Thumbnail width in pixels, from which getView derives the height.
     */
    private int imageWidth;
    private List<WallpaperData> list;
    public WallpapersAdapterListener wallpapersAdapterListener;

    public void setWallpapersAdapterListener(WallpapersAdapterListener wallpapersAdapterListener) {
        this.wallpapersAdapterListener = wallpapersAdapterListener;
    }

    public WallpapersAdapter(int imageWidth, List<WallpaperData> list) {
        this.imageWidth = imageWidth;
        this.list = list;
    }

    public void setList(List<WallpaperData> list){
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position rather than the WallpaperData, so callers look the item up in their
        // own list.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        RatioImageView imageViewWallpaper;
        if (view == null) {
            // Only a newly created view gets its size and scale type, and a recycled view keeps
            // the ones it was given then. For example, with imageWidth 300 the height is 300 *
            // 1.77 = 531.0, which the cast truncates to 531 pixels.
            imageViewWallpaper = new RatioImageView(parent.getContext());
            // Portrait thumbnail, roughly 16:9 height to width
            imageViewWallpaper.setLayoutParams(new AbsListView.LayoutParams(imageWidth, (int) (imageWidth*1.77)));
            imageViewWallpaper.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            imageViewWallpaper = (RatioImageView) view;
        }
        // When the list is empty, no load starts, but the view is still returned.
        if(list.size() > 0) {
            // The placeholder stays visible in the view until this position's thumbnail arrives or
            // the load fails.
            Picasso.with(parent.getContext()).load(list.get(position).getTurl()).placeholder(R.drawable.placeholder)
                    .into(imageViewWallpaper, new Callback() {
                        @Override
                        public void onSuccess() {
                            wallpapersAdapterListener.onImageLoaded();
                        }

                        @Override
                        public void onError() {
                            wallpapersAdapterListener.onImageLoadingError();
                        }
                    });
        }
        return imageViewWallpaper;
    }

    public interface WallpapersAdapterListener {
        void onImageLoaded();
        void onImageLoadingError();
    }

}
