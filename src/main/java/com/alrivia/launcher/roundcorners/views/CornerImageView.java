/*
 * Draws one rounded screen corner from a single top-left image, mirrored at draw time by the half
 * of its parent it sits in, and shows or hides it by scaling about its pivot through the view's
 * property animator.
 */
package com.alrivia.launcher.roundcorners.views;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;

/**
 * One screen corner. Its image is the top-left corner; it is mirrored to match the corner of its
 * parent it sits in.
 */
public class CornerImageView extends AppCompatImageView {

    public CornerImageView(Context context) {
        super(context);
    }

    public CornerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CornerImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setScaleXY(float scale) {
        setScaleX(scale);
        setScaleY(scale);
    }

    public void setPivot(int x, int y) {
        setPivotX(x);
        setPivotY(y);
    }

    /**
     * SRC_IN keeps the image's alpha and replaces its colour, so the corner shape is drawn in the
     * given colour.
     */
    public void setColor(int color) {
        setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    public void animateVisibility(final boolean visible, TimeInterpolator showInterpolator,
                                  TimeInterpolator hideInterpolator, boolean animated) {
        // Cancelling first stops a pending hide from reaching its end action and hiding the view
        // after a newer show.
        animate().cancel();
        if (!animated) {
            setVisibility(visible ? VISIBLE : INVISIBLE);
            return;
        }
        if (visible) {
            // Only a hidden corner restarts from scale 0; one still shrinking grows back from its
            // current scale.
            if (getVisibility() != VISIBLE) setScaleXY(0f);
            setVisibility(VISIBLE);
            animateScale(-1f, 1f, showInterpolator, null);
        } else {
            animateScale(-1f, 0f, hideInterpolator, new Runnable() {
                @Override
                public void run() {
                    setVisibility(INVISIBLE);
                    // Restoring scale 1 lets a later non-animated show appear at full size.
                    setScaleXY(1f);
                }
            });
        }
    }

    /**
     * A negative start scale starts from the current scale.
     */
    public void animateScale(float startScale, float endScale, TimeInterpolator interpolator, Runnable endAction) {
        if (startScale >= 0) setScaleXY(startScale);
        animate().scaleX(endScale).scaleY(endScale).setInterpolator(interpolator).withEndAction(endAction);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        View parent = (View) getParent();
        // Comparing left+right with the parent width tests whether the view's centre is past the
        // parent's middle: left 1030 and right 1080 in a 1080-wide parent give 2110 > 1080, so the
        // image is flipped horizontally about its own centre.
        boolean right = getLeft() + getRight() > parent.getWidth();
        boolean bottom = getTop() + getBottom() > parent.getHeight();
        canvas.save();
        canvas.scale(right ? -1 : 1, bottom ? -1 : 1, getWidth() / 2f, getHeight() / 2f);
        super.onDraw(canvas);
        canvas.restore();
    }
}
