/*
 * An icon button that draws a rounded backdrop behind its image, swaps between idle and active
 * image and backdrop on setState, and plays a scale-and-highlight animation on touch. The backdrop
 * is two round rectangles: a shadow paint, then a white highlight paint whose alpha the press
 * animations change. As a ClippedView provider it hands back the same rounded shape, so a
 * ClippedView can cut a matching hole.
 */
package com.library.controlcenter.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.library.controlcenter.R;

public class ControlCenterAppIcon extends AppCompatImageView implements View.OnTouchListener, ClippedView.ClipPathProvider {

    private boolean pressed = false;
    private boolean armed = false;
    private boolean animateClick;

    private Paint shadowPaint, highlightPaint;
    private RectF bounds;
    private int activeIcon, inactiveIcon;

    private static final String NAMESPACE = "http://schemas.android.com/apk/res-auto";

    /**
     * Both constructors need non-null attrs, since initAttributes reads them directly.
     */
    public ControlCenterAppIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs);
    }

    public ControlCenterAppIcon(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(attrs);
    }

    private void initAttributes(AttributeSet attrs) {
        // The idle image is the raw app:srcCompat resource from the layout, or 0 if absent; the
        // active one defaults to ic_info_primary.
        inactiveIcon = attrs.getAttributeResourceValue(NAMESPACE, "srcCompat", 0);
        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.ControlCenterAppIcon);
        activeIcon = ta.getResourceId(R.styleable.ControlCenterAppIcon_activeIcon, R.drawable.ic_info_primary);
        animateClick = ta.getBoolean(R.styleable.ControlCenterAppIcon_animateClick, true);
        ta.recycle();

        shadowPaint = new Paint();
        shadowPaint.setStyle(Paint.Style.FILL);
        shadowPaint.setColor(Color.BLACK);
        shadowPaint.setAntiAlias(true);
        // Black at alpha 130 of 255 gives the translucent idle backdrop; the highlight starts
        // fully transparent.
        shadowPaint.setAlpha(130);

        highlightPaint = new Paint();
        highlightPaint.setStyle(Paint.Style.FILL);
        highlightPaint.setColor(Color.WHITE);
        highlightPaint.setAlpha(0);

        setOnTouchListener(this);
    }

    /**
     * Sets both images and shows the idle one, without changing the backdrop colour.
     */
    public void setIcons(int idleDrawable, int activeDrawable) {
        this.inactiveIcon = idleDrawable;
        this.activeIcon = activeDrawable;
        setImageResource(idleDrawable);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bounds == null) {
            bounds = new RectF(0, 0, getWidth(), getHeight());
        }
        // Corner radius is a quarter of the height, e.g. 20 px for an 80 px tall icon; shadow,
        // then highlight, then the image on top.
        canvas.drawRoundRect(bounds, bounds.height() / 4, bounds.height() / 4, shadowPaint);
        canvas.drawRoundRect(bounds, bounds.height() / 4, bounds.height() / 4, highlightPaint);
        super.onDraw(canvas);
    }

    public void setState(boolean active) {
        if (active) {
            // setColor also sets alpha to 255, so the active backdrop is opaque white; that is why
            // the inactive branch sets alpha 130 again after black.
            shadowPaint.setColor(Color.WHITE);
            setImageResource(activeIcon);
        } else {
            shadowPaint.setColor(Color.BLACK);
            shadowPaint.setAlpha(130);
            setImageResource(inactiveIcon);
        }
        invalidate();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                animatePress();
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                animateRelease();
                break;
        }
        // Returning false leaves the event unconsumed, so the view's own touch handling and click
        // listeners still run.
        return false;
    }

    private void animateRelease() {
        animate().scaleX(1f).scaleY(1f)
                .setDuration(200).setInterpolator(new DecelerateInterpolator())
                .start();

        // Fades the highlight from alpha 40 back to 0 over 300 ms, redrawing on each frame.
        ValueAnimator animator = ValueAnimator.ofInt(40, 0).setDuration(300);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                highlightPaint.setAlpha((Integer) animation.getAnimatedValue());
                invalidate();
            }
        });
        animator.start();
    }

    private void animatePress() {
        // Scales about the centre, up 10% over 200 ms, while the highlight rises from 0 to 40.
        setPivotX(getWidth() / 2);
        setPivotY(getHeight() / 2);
        animate().scaleX(1.1f).scaleY(1.1f)
                .setDuration(200).setInterpolator(new DecelerateInterpolator())
                .start();

        ValueAnimator animator = ValueAnimator.ofInt(0, 40).setDuration(300);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                highlightPaint.setAlpha((Integer) animation.getAnimatedValue());
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Bounds are rebuilt on the next draw, or by getClipPath if it is asked first.
        bounds = null;
    }

    @Override
    public Path getClipPath(ClippedView clippedView) {
        if (bounds == null) {
            bounds = new RectF(0, 0, getWidth(), getHeight());
        }
        Path path = new Path();
        // In this view's own coordinates; ClippedView shifts it by this view's position.
        path.addRoundRect(bounds, bounds.height() / 4, bounds.height() / 4, Path.Direction.CW);
        return path;
    }
}
