/*
 * Supplies full-screen wallpaper pages to a ViewPager. Each page is a new ImageView that Picasso
 * fills from the WallpaperData URL at that position, and the registered listener hears whether
 * each load succeeded or failed. The pager adds a page through instantiateItem, removes it through
 * destroyItem, and matches pages to keys through isViewFromObject, because the key returned is the
 * view itself. The listener must be set before any page is created, since both callbacks call it
 * directly.
 */
package com.alrivia.launcher.ui.settings.wallpaper.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.alrivia.launcher.ui.settings.wallpaper.WallpaperData;

import java.util.List;

public class ViewPagerWallpaperAdapter extends PagerAdapter {

    Context context;
    LayoutInflater layoutInflater;
    List<WallpaperData> list;
    ViewPagerWallpaperAdapterListener viewPagerWallpaperAdapterListener;

    public void setViewPagerWallpaperAdapterListener(ViewPagerWallpaperAdapterListener viewPagerWallpaperAdapterListener) {
        this.viewPagerWallpaperAdapterListener = viewPagerWallpaperAdapterListener;
    }

    public interface ViewPagerWallpaperAdapterListener {
        void imageOnSuccess();

        void imageOnError();
    }

    public ViewPagerWallpaperAdapter(Context context, List<WallpaperData> list) {
        this.context = context;
        this.list = list;

        layoutInflater = LayoutInflater.from(context);
    }

    /**
     * Only swaps the backing list. The pager is not notified, so the caller must call
     * notifyDataSetChanged before getCount and new pages reflect the change.
     */
    public void setList(List<WallpaperData> list) {
        this.list = list;
    }

    @Override
    public int getCount() {
        Log.e("size","size: " + list.size());
        return list.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // This identity check works because instantiateItem returns the ImageView itself as the
        // page key.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final ImageView imageView = new ImageView(container.getContext());
        imageView.setLayoutParams(new ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The load is asynchronous, so the callbacks run later, after the view has already been
        // added and returned.
        Picasso.with(context).load(list.get(position).getUrl())
                .into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        viewPagerWallpaperAdapterListener.imageOnSuccess();
                        // The position tag is set only after a successful load, so a page without
                        // a tag has not finished loading.
                        imageView.setTag(position);
                    }

                    @Override
                    public void onError() {
                        viewPagerWallpaperAdapterListener.imageOnError();
                    }
                });

        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The key is the ImageView added in instantiateItem, so the cast holds for every object
        // this adapter created.
        container.removeView((View) object);
    }

}
