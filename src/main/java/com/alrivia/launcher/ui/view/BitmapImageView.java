/*
 * An image view that remembers the bitmap it was given so it can skip drawing once that bitmap is
 * recycled, and that plays a press feedback of scale and color tint. The ScaleColorFeedback
 * receives this view as its host, and each drawable state change asks it to refresh. Each animator
 * update copies its current color and scale onto this view and onto any views set with
 * setTargetViews.
 */
package com.alrivia.launcher.ui.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.alrivia.launcher.ui.view.feedback.PressFeedbackHost;
import com.alrivia.launcher.ui.view.feedback.ScaleColorFeedback;

public class BitmapImageView extends android.support.v7.widget.AppCompatImageView implements ValueAnimator.AnimatorUpdateListener, PressFeedbackHost {
    private Bitmap bitmap;
    private final ScaleColorFeedback pressAnimator = new ScaleColorFeedback(this);
    private View[] targetViews;

    public BitmapImageView(Context context) {
        this(context, null);
    }

    public BitmapImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BitmapImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // Kept so onDraw can check whether this bitmap has since been recycled.
        bitmap = bm;
        if (bitmap != null && bitmap.isRecycled())
            Log.e("BMPImageView", "setImageBitmap: was bound a recycled bitmap!");
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Never draw recycled bitmaps!
        if (bitmap != null && bitmap.isRecycled()) {
            Log.e("BMPImageView", "onDraw: skipped drawing! bitmap is recycled!");
            return;
        }

        super.onDraw(canvas);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Shares the other view's Bitmap instance rather than making a new one, so recycling it
     * affects both views.
     */
    public void copyBitmapFrom(BitmapImageView otherView) {
        setImageBitmap(otherView.bitmap);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Pressing and releasing change the drawable state, so this is where the feedback learns
        // about touches.
        pressAnimator.refresh();
    }

    public void setDoIconPressAnimation(boolean enabled) {
        pressAnimator.setEnabled(enabled);
    }

    public void setOnIconPressAnimationListener(PressFeedbackHost.PressStateListener listener) {
        pressAnimator.setListener(listener);
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        setColorFilter(pressAnimator.getColor());
        setScaleX(pressAnimator.getScale());
        setScaleY(pressAnimator.getScale());

        // Targets get the same scale as this view, but only ImageView targets also get the tint,
        // since only they offer setColorFilter.
        if (targetViews != null && targetViews.length > 0) {
            for (View target : targetViews) {
                target.setScaleX(pressAnimator.getScale());
                target.setScaleY(pressAnimator.getScale());
                if (target instanceof ImageView) ((ImageView) target).setColorFilter(pressAnimator.getColor());
            }
        }
    }

    public BitmapImageView setTargetViews(View... targetViews) {
        this.targetViews = targetViews;
        return this;
    }
}
