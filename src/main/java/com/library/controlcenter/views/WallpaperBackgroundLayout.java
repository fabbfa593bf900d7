/*
 * Base for panel views that sit on a blurred copy of the current wallpaper and report clicks on
 * empty space through a ControlViewListener. The constructor inserts the wallpaper image before
 * any subclass adds its own content.
 */
package com.library.controlcenter.views;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public abstract class WallpaperBackgroundLayout extends RelativeLayout {

    private ControlViewListener controlViewListener;

    public interface ControlViewListener {
        void onBackgroundClicked();
    }

    public WallpaperBackgroundLayout(Context context) {
        super(context);
        setupWallpaperBackground();
    }

    protected void setupWallpaperBackground() {
        ImageView background = new ImageView(getContext());
        background.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // Index 0 places it first in drawing order, behind everything subclasses inflate
        // afterwards, and CENTER_CROP fills the layout without distortion.
        addView(background, 0);
        background.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Drawable wallpaperDrawable = WallpaperManager.getInstance(getContext()).getDrawable();
        background.setImageDrawable(app.resources.BlurBuilder.with(getContext())
                .load((BitmapDrawable) wallpaperDrawable)
                .downscale(8)
                .radius(20)
                .getDrawable());
    }

    public void setControlViewListener(ControlViewListener listener) {
        controlViewListener = listener;
    }

    /**
     * Null until setControlViewListener is called; subclasses call onBackgroundClicked on it
     * directly.
     */
    public ControlViewListener getControlViewListener() {
        return controlViewListener;
    }
}
