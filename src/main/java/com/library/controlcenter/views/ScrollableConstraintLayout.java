/*
 * Lets a horizontal drag scroll the layout sideways when its visible children reach past the right
 * edge. The layout keeps the drag for itself once the finger passes the touch slop and there is
 * room to scroll. The touch handler then moves scrollX within 0 to the overflow and reports every
 * change to the listeners.
 */
package com.library.controlcenter.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import java.util.ArrayList;

/**
 * Constraint layout whose children may reach past its right edge (landscape); a horizontal drag
 * scrolls them into view. Scroll changes go to the registered listeners.
 */
public class ScrollableConstraintLayout extends CachedMeasureLayout {

    public interface OnScrollListener {
        void onScroll(ScrollableConstraintLayout layout, int scrollX, int scrollY);
    }

    private final ArrayList<OnScrollListener> scrollListeners = new ArrayList<>();
    /**
     * Read once in the constructor; horizontal movement must exceed this many pixels before a drag
     * turns into scrolling.
     */
    private final int touchSlop;
    private float downX;
    private float lastX;
    private boolean scrolling;

    public ScrollableConstraintLayout(Context context) {
        this(context, null);
    }

    public ScrollableConstraintLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScrollableConstraintLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void addOnScrollListener(OnScrollListener listener) {
        scrollListeners.add(listener);
    }

    /**
     * Call before children change size or visibility, so the next pass measures them again.
     */
    public void prepareLayoutChange() {
        // This only drops the cached measurement. Unlike refreshConstraints, it requests no layout
        // pass.
        invalidateCache();
    }

    /**
     * Lays the children out again after placeholders or visibilities changed.
     */
    public void refreshConstraints() {
        invalidateCache();
        requestLayout();
    }

    /**
     * Returns how far the content overflows. Example: a 1000-pixel-wide layout with its rightmost
     * visible child ending at 1180 and 20 pixels of right padding gives 200. GONE children are
     * ignored, and the result is never below 0.
     */
    private int getMaxScrollX() {
        int right = 0;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).getVisibility() != GONE) right = Math.max(right, getChildAt(i).getRight());
        }
        return Math.max(0, right + getPaddingRight() - getWidth());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Each new gesture starts unclaimed, measured from where the finger went down.
                downX = lastX = event.getX();
                scrolling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // The gesture is claimed only when there is overflow to scroll and the horizontal
                // travel exceeds the slop. The parent is then told not to intercept, so it cannot
                // steal the drag.
                if (!scrolling && getMaxScrollX() > 0 && Math.abs(event.getX() - downX) > touchSlop) {
                    scrolling = true;
                    // lastX is reset to the crossing point, so the content does not jump by the
                    // slop distance on the first scroll step.
                    lastX = event.getX();
                    if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
        }
        // Returning true once scrolling takes the rest of the gesture away from the touched child.
        return scrolling || super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!scrolling) return super.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Moving the finger left scrolls the content right. Example: lastX 300, event x
                // 260 and scrollX 50 give a target of 90, which is then clamped to 0 through the
                // maximum.
                int target = (int) (getScrollX() + lastX - event.getX());
                scrollTo(Math.max(0, Math.min(target, getMaxScrollX())), 0);
                lastX = event.getX();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                scrolling = false;
                break;
        }
        return true;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Listeners are called for every scroll change, including the clamped steps from scrollTo
        // above. They are never removed.
        for (OnScrollListener listener : scrollListeners) {
            listener.onScroll(this, l, t);
        }
    }
}
