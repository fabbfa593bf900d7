/*
 * Blurs whatever the window draws behind this view by capturing it. A pre-draw listener,
 * registered while attached, draws the window into a small bitmap and blurs it before each frame;
 * onDraw then stretches that bitmap over the view. The capturing flag ties capture() and draw()
 * together so the view is left out of its own source.
 */
package com.alrivia.launcher.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;

import com.alrivia.launcher.util.BlurUtils;

/**
 * Shows a blurred copy of the window content behind it. While blur is enabled, each frame draws
 * the window (without this view) into a scaled-down bitmap, blurs it and draws it stretched back
 * over this view's bounds.
 */
public class RealtimeBlurView extends View {

    /**
     * The capture is the view size divided by 8: a 1080x240 view is captured at 135x30, then
     * scaled back up in onDraw.
     */
    private static final int DOWNSAMPLE = 8;
    private static final float RADIUS = 10f;

    private boolean blurEnabled;
    private boolean capturing;
    private Bitmap blurred;
    private final Rect dest = new Rect();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final int[] location = new int[2];
    private final int[] rootLocation = new int[2];

    private final ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            // Capture is skipped when disabled, hidden or zero-sized, and while a capture is
            // already drawing the window.
            if (blurEnabled && getVisibility() == VISIBLE && getWidth() > 0 && getHeight() > 0 && !capturing) {
                capture();
            }
            return true;
        }
    };

    public RealtimeBlurView(Context context) {
        super(context);
    }

    public RealtimeBlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBlurEnabled(boolean enabled) {
        blurEnabled = enabled;
        if (!enabled) {
            // Dropping the bitmap keeps onDraw from showing an old blur if blur is enabled again
            // before the next capture.
            blurred = null;
        }
        invalidate();
    }

    private void capture() {
        View root = getRootView();
        int width = Math.max(1, getWidth() / DOWNSAMPLE);
        int height = Math.max(1, getHeight() / DOWNSAMPLE);
        Bitmap small = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(small);
        getLocationInWindow(location);
        root.getLocationInWindow(rootLocation);
        canvas.scale(1f / DOWNSAMPLE, 1f / DOWNSAMPLE);
        // With the scale applied first, the translation is in full-size pixels and moves the root
        // so this view's top-left lands at the bitmap origin: a view at y 300 in a root at y 0
        // shifts the drawing by -300.
        canvas.translate(rootLocation[0] - location[0], rootLocation[1] - location[1]);
        capturing = true;
        try {
            root.draw(canvas);
        } finally {
            // finally clears the flag even if drawing throws; otherwise draw() would keep skipping
            // and the view would stay blank.
            capturing = false;
        }
        Bitmap result = BlurUtils.blurBitmap(small, 1, RADIUS, getContext());
        // If blurring gives null, the unblurred small bitmap is shown instead.
        blurred = result != null ? result : small;
    }

    @Override
    public void draw(Canvas canvas) {
        // Skipped while the window is drawn into the blur source, so the view does not see itself.
        if (capturing) {
            return;
        }
        super.draw(canvas);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (blurEnabled && blurred != null) {
            dest.set(0, 0, getWidth(), getHeight());
            canvas.drawBitmap(blurred, null, dest, paint);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnPreDrawListener(preDrawListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
        super.onDetachedFromWindow();
    }
}
