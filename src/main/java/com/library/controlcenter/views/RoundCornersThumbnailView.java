/*
 * Clips the image drawing to a rounded rectangle whose corner radius follows the view's size. The
 * clip path is rebuilt whenever the size changes and applied around the normal image draw.
 */
package com.library.controlcenter.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * Image clipped to a rounded square (a contact's photo or initial on the today page).
 */
public class RoundCornersThumbnailView extends AppCompatImageView {

    private final Path clipPath = new Path();
    private final RectF bounds = new RectF();

    public RoundCornersThumbnailView(Context context) {
        super(context);
    }

    public RoundCornersThumbnailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundCornersThumbnailView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        bounds.set(0, 0, w, h);
        clipPath.reset();
        // The radius is a quarter of the shorter side, so a 48×48 view gets 12-pixel corners.
        float radius = Math.min(w, h) / 4f;
        clipPath.addRoundRect(bounds, radius, radius, Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // save() and restore() keep the clip limited to the image, so drawing done after onDraw is
        // not cut.
        canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
