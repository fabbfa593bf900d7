/*
 * Wraps an inflated layout holding an image and a name label, passing text, URIs and drawables
 * straight to the matching child.
 */
package com.library.controlcenter.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.library.controlcenter.R;

public class ImageViewWithText extends FrameLayout {

    private RoundCornersThumbnailView imageView;
    private TextView nameView;

    public ImageViewWithText(Context context) {
        super(context);
        bindViews();
    }

    public ImageViewWithText(Context context, AttributeSet attrs) {
        super(context, attrs);
        bindViews();
    }

    public ImageViewWithText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        bindViews();
    }

    /**
     * Must run before any setter, since the setters use the two children found here.
     */
    private void bindViews() {
        inflate(getContext(), R.layout.v_fav_contact, this);
        nameView = (TextView) findViewById(R.id.v_fav_contact_name);
        imageView = (RoundCornersThumbnailView) findViewById(R.id.v_fav_contact_image);
    }

    public void setImageText(String text) {
        nameView.setText(text);
    }

    public void setImageUri(Uri uri) {
        imageView.setImageURI(uri);
    }

    /**
     * Only the inner image child changes; either setter may be used alone, alongside setImageText.
     */
    public void setImageDrawable(Drawable icon) {
        imageView.setImageDrawable(icon);
    }
}
