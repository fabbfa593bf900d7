/*
 * Splits one ad's comma-separated image value into a list of URLs and serves it to an AdapterView,
 * one full-size, center-cropped image per position, loaded through Picasso. The list is built once
 * in the constructor, so the count and items stay fixed for the adapter's life.
 */
package com.caldano.homeadslibrary.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.caldano.homeadslibrary.ads.AdData;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * The images of one ad for the banner's AdapterViewFlipper: the ad's images value is a
 * comma-separated list of image URLs.
 */
public class AdImagesAdapter extends BaseAdapter {

    private final Context context;
    private final List<String> images = new ArrayList<>();

    public AdImagesAdapter(Context context, AdData adData) {
        this.context = context;
        for (String image : adData.getImages().split(",")) {
            // Entries are trimmed and blank ones dropped, so "a.png, ,b.png" gives two images and
            // an empty value gives a count of zero.
            if (!image.trim().isEmpty()) images.add(image.trim());
        }
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public String getItem(int position) {
        return images.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A passed-in view is reused as it comes; a new ImageView with its layout and crop is
        // built only when none is given.
        ImageView imageView = (ImageView) convertView;
        if (imageView == null) {
            imageView = new ImageView(context);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        Picasso.with(context).load(getItem(position)).into(imageView);
        return imageView;
    }
}
