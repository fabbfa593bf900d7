/*
 * Measures and lays out a ConstraintLayout once per screen orientation and replays the results
 * afterwards. onMeasure stores the measured width and height in a slot chosen by the Configuration
 * orientation value. onLayout runs the real layout the first time an orientation is seen and
 * records every child's bounds; on a later switch back to that orientation it re-applies those
 * bounds directly. Both caches persist until invalidateCache clears them.
 */
package com.library.controlcenter.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.util.Log;

/**
 * Caches the measured size and the children's bounds per orientation and reuses them
 * instead of measuring and laying out again.
 */
public class CachedMeasureLayout extends ConstraintLayout {

    /**
     * Indexed by Configuration.orientation (0 undefined, 1 portrait, 2 landscape), hence three
     * slots; null until the first measure and again after invalidateCache.
     */
    private Point[] measuredSizes;

    /**
     * -1 matches no orientation, so the first onLayout after construction or invalidateCache
     * always enters the replay logic.
     */
    private int lastOrientation = -1;
    private final Rect[][] childBounds = new Rect[3][];

    public CachedMeasureLayout(Context context) {
        super(context);
    }

    public CachedMeasureLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CachedMeasureLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (measuredSizes == null)
            measuredSizes = new Point[3];
        int orientation = getContext().getResources().getConfiguration().orientation;
        // Once a size is stored the measure specs are no longer consulted: a portrait pass
        // measured at 1080x600 reports 1080x600 on every later portrait pass.
        if (measuredSizes[orientation] == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            measuredSizes[orientation] = new Point(getMeasuredWidth(), getMeasuredHeight());
        }
        else {
            setMeasuredDimension(measuredSizes[orientation].x,
                    measuredSizes[orientation].y);
        }
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int orientation = getContext().getResources().getConfiguration().orientation;
        // While the orientation stays the same nothing is laid out again, so children keep the
        // positions from the last pass that did run.
        if (orientation != lastOrientation) {
            if (childBounds[orientation] == null) {
                super.onLayout(changed, l, t, r, b);
                childBounds[orientation] = new Rect[getChildCount()];
                for (int i = 0; i < getChildCount(); i++)
                    childBounds[orientation][i] = captureChildBounds(i);
            }
            else if (childBounds[orientation] != null
                    && childBounds[orientation].length == getChildCount()) {
                for (int i = 0; i < getChildCount(); i++)
                    layoutChildFromCache(orientation, i);
            }
            else if (childBounds[orientation] == null) {
                Log.e("MeasureConstraint", "layoutChildren: missing bounds");
            }
            else {
                Log.e("MeasureConstraint", "layoutChildren: view count changed " +
                        "but measured cache was not invalidated");
            }
        }
        lastOrientation = orientation;
    }

    private Rect captureChildBounds(int index) {
        return new Rect(getChildAt(index).getLeft(), getChildAt(index).getTop(),
                getChildAt(index).getRight(), getChildAt(index).getBottom());
    }

    private void layoutChildFromCache(int orientation, int index) {
        getChildAt(index).layout(childBounds[orientation][index].left, childBounds[orientation][index].top,
                childBounds[orientation][index].right, childBounds[orientation][index].bottom);
    }

    /**
     * Call after children are added or removed, so the next passes measure and lay out for real.
     */
    public void invalidateCache() {
        measuredSizes = null;
        childBounds[Configuration.ORIENTATION_PORTRAIT] = null;
        childBounds[Configuration.ORIENTATION_LANDSCAPE] = null;
        lastOrientation = -1;
    }
}
