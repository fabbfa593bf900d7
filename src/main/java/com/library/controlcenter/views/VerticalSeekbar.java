/*
 * Turns the RoundedSeekBar vertical by swapping width and height for measuring and sizing, then
 * rotating the canvas so the horizontal drawing runs from bottom to top. Touch is handled here: a
 * drag past the slop moves the bar, a still finger becomes a long click after the long-press
 * timeout, and lifting without a long press sets the value at that point.
 */
package com.library.controlcenter.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * RoundedSeekBar drawn and dragged bottom to top (the control center's volume and brightness
 * bars).
 */
public class VerticalSeekbar extends RoundedSeekBar {

    public VerticalSeekbar(Context context) {
        super(context);
    }

    public VerticalSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalSeekbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The parent class sizes itself as if the view were lying on its side.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        // The parent measured with swapped specs, so the result is swapped back for the real view.
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // Together these two steps map drawing x to screen height, bottom to top. A drawn point
        // (x, y) lands on screen at (y, height − x), so x = 0 is at the bottom.
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    /**
     * Moves the bar to a rounded value, animated or not, without it counting as the user's.
     */
    public void updateProgress(int progress, boolean animate) {
        applyRoundedProgress(progress, animate);
    }

    /**
     * A finger held still on the bar for the long-press time is a long click (the volume tile
     * opens the sound sliders so); it does not move the bar.
     */
    private final Runnable longPressTask = new Runnable() {
        @Override
        public void run() {
            // The flag stays set until the next ACTION_DOWN, so the following ACTION_UP does not
            // move the bar.
            longPressed = true;
            performLongClick();
        }
    };
    private float downY;
    private boolean dragging;
    private boolean longPressed;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected boolean trackTouch(MotionEvent event) {
        // A disabled bar does not consume the touch.
        if (!isEnabled()) return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // This keeps a scrolling parent from taking the vertical drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                setPressed(true);
                downY = event.getY();
                dragging = false;
                longPressed = false;
                postDelayed(longPressTask, ViewConfiguration.getLongPressTimeout());
                internalListener.onStartTrackingTouch(this);
                break;
            case MotionEvent.ACTION_MOVE:
                // Only vertical travel past the slop starts a drag, which cancels the pending long
                // press. After a long press has fired, movement is ignored.
                if (!dragging && !longPressed && Math.abs(event.getY() - downY)
                        > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    dragging = true;
                    removeCallbacks(longPressTask);
                }
                if (dragging) moveTo(event);
                break;
            case MotionEvent.ACTION_UP:
                removeCallbacks(longPressTask);
                // A tap without a drag still jumps the bar to where the finger lifted.
                if (!longPressed) moveTo(event);
                setPressed(false);
                internalListener.onStopTrackingTouch(this);
                break;
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(longPressTask);
                setPressed(false);
                internalListener.onStopTrackingTouch(this);
                break;
        }
        return true;
    }

    private void moveTo(MotionEvent event) {
        // The usable track runs between the top and bottom padding. With no room, the event is
        // ignored.
        int available = getHeight() - getPaddingTop() - getPaddingBottom();
        if (available <= 0) return;
        float y = Math.max(0, Math.min(available, event.getY() - getPaddingTop()));
        // The value is inverted so the bottom is 0 and the top is the maximum. Example: a
        // 200-pixel track, max 100 and y = 50 give round(100 × 150 / 200) = 75.
        setProgress(Math.round(getMax() * (available - y) / available));
        // This runs the size-change path again with the current size, through the override above
        // that swaps width and height.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }
}
