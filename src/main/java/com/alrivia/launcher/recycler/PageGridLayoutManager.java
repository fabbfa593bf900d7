/*
 * Places adapter items in pages of a column-by-row grid laid side by side horizontally, and tracks
 * scrolling as a pixel offset. The offset is 0 on the first page and -n times the page width when
 * page n is aligned. The first layout measures one child to fix the item size and the insets that
 * centre the columns within a page. Each fill then derives the visible positions from the offset
 * and places them by page, row and column. While layout is suppressed, which the constructor turns
 * on, every item is laid out at once and scrolling only shifts existing children. The class also
 * reports page offsets to PagingRecyclerView and supplies a smooth scroller that aligns page
 * edges.
 */
package com.alrivia.launcher.recycler;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

import com.crashlytics.android.Crashlytics;

public class PageGridLayoutManager extends RecyclerView.LayoutManager implements PagingRecyclerView.PageOffsetProvider {
    private static final String TAG = PageGridLayoutManager.class.getSimpleName();
    private final int pagePadding;

    public PageGridLayoutManager(RecyclerGridParams gridParams, boolean horizontalScrolling) {
        this(gridParams, 0, horizontalScrolling);
    }

    public PageGridLayoutManager(RecyclerGridParams gridParams, int pagePadding, boolean horizontalScrolling) {
        this.gridParams = gridParams;

        this.horizontalScroll = horizontalScrolling;
        this.pagePadding = pagePadding;

        // Layout starts suppressed; the caller must call setLayoutSuppressed(false) to get
        // windowed filling while scrolling.
        setLayoutSuppressed(true);
    }

    /**
     * Set from the measured first child in onLayoutChildren; 0 until then, which makes
     * updateVisibleIndices return early.
     */
    private int itemWidth;
    private int itemHeight;

    private boolean horizontalScroll = true;

    private RecyclerGridParams gridParams;

    /**
     * Never positive: it is 0 on the first page and falls to getMaxScrollOffset on the last.
     */
    private int scrollOffset; // offset for scrolling in pixels
    private int pageWidth; // in pixels
    private int startInset;
    private int endInset;
    /**
     * Sequential index of the first visible column; -1 forces the next updateVisibleIndices to
     * recompute.
     */
    private int currentFirstIndex = -1;
    /**
     * Field initializers run before the constructor body, so the true set in the constructor
     * overrides this false (and the same holds for horizontalScroll).
     */
    private boolean layoutSuppressed = false;

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return createLayoutParams();
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(Context context, AttributeSet attrs) {
        return createLayoutParams();
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp) {
        // Reuses the caller's own params object, resizing it to the current item size.
        if (lp instanceof PageLayoutParams) {
            ((PageLayoutParams) lp).width = getItemWidth();
            ((PageLayoutParams) lp).height = getItemHeight();
            return (RecyclerView.LayoutParams) lp;
        } else {
            // We're not even our own type? How?
            return createLayoutParams();
        }
    }

    @Override
    public boolean checkLayoutParams(RecyclerView.LayoutParams lp) {
        // Height is overwritten to match, but a width mismatch returns false, which makes
        // RecyclerView swap in params from generateLayoutParams.
        if (lp instanceof PageLayoutParams) {
            // Ensure the passed in param's width matches our size.
            ((PageLayoutParams) lp).height= getItemHeight();
            return ((PageLayoutParams) lp).width == getItemWidth();
        } else {
            return false;
        }
    }

    @Override
    public boolean canScrollHorizontally() {
        return horizontalScroll;
    }

    @Override
    public void onAdapterChanged(RecyclerView.Adapter oldAdapter, RecyclerView.Adapter newAdapter) {
        removeAllViews();
    }

    @Override
    public void onLayoutChildren(final RecyclerView.Recycler recycler, final RecyclerView.State state) {
        // With an empty adapter, every view goes to scrap and nothing is placed.
        if (getItemCount() == 0) {
            detachAndScrapAttachedViews(recycler);
            return;
        }
        if (getChildCount() == 0 && state.isPreLayout()) {
            return;
        }

        if (getChildCount() == 0) {
            View scrap = recycler.getViewForPosition(0);
            addView(scrap);

            // The child's size comes from createLayoutParams. For example, with 1000 px of space,
            // 4 columns and pagePadding 20, the width is 250 - 10 = 240.
            measureChildWithMargins(scrap, 0, 0);
            itemHeight = getDecoratedMeasuredHeight(scrap);
            itemWidth = getDecoratedMeasuredWidth(scrap);
            int horizontalMargin = getHorizontalSpace() - gridParams.getColumns() * itemWidth;
            startInset = horizontalMargin / 2;
            // The leftover width is split, with any odd pixel going to the end. For example, 1001
            // - 4*240 = 41 gives startInset 20 and endInset 21.
            endInset = startInset + horizontalMargin % 2;
            pageWidth = getHorizontalSpace();

            detachAndScrapView(scrap, recycler);

            // The scroll offset is reset only on this first pass. Later relayouts stay on the
            // current page while it exists.
            scrollOffset = 0;
        }
        // Items removed from the end may leave the offset past the new last page.
        scrollOffset = Math.max(scrollOffset, getMaxScrollOffset());
        // Forces updateVisibleIndices to rebuild the list even if the page and column did not
        // change.
        currentFirstIndex = -1;
        detachAndScrapAttachedViews(recycler);
        fillGrid(recycler, state, null);
    }

    private void fillGrid(RecyclerView.Recycler recycler, RecyclerView.State state, SparseIntArray removedCache) {
        updateVisibleIndices();

        // Note: this method ignores the remove cache, instead clearing the layout and laying out from scratch.
        int paddingLeft = getPaddingLeft();

        // Find which views are attached to which postions

        SparseArray<View> viewCache = new SparseArray<View>(getChildCount());

        // Children are keyed by the position stored in their layout params, so a view whose
        // position is still visible can be reattached without rebinding.
        if (getChildCount() != 0) {
            for (int i = 0; i < getChildCount(); i++) {
                viewCache.put(getGridLayoutParams(getChildAt(i)).position, getChildAt(i));
            }

            // Detach all; views that are still visible are reattached when filled.
            for (int i = 0; i < viewCache.size(); i++) {
                detachView(viewCache.valueAt(i));
            }
        }
        // When the width or itemWidth is 0, updateVisibleIndices leaves this list as it was, which
        // starts empty, so nothing is placed.
        for (int i : visibleIndices) {
            if (i >= getItemCount()) {
                Log.e(TAG, "fillGrid: Tried to insert item out of range:" + i + " max:" + getItemCount());
                continue;
            }
            fillItem(recycler, state, viewCache, i, paddingLeft);
        }


        // Remove offscreen views.
        for (int i = 0; i < viewCache.size(); i++) {
            // Whatever fillItem did not take back from the cache is off screen and goes back to
            // the recycler.
            recycler.recycleView(viewCache.valueAt(i));
        }
    }

    private void fillItem(RecyclerView.Recycler recycler,
                          RecyclerView.State state,
                          SparseArray<View> viewCache,
                          int position,
                          int paddingLeft) {
        View scrap = viewCache.get(position);
        final int row;
        if (scrap == null) {
            try {
                // On a NullPointerException, the fetch is retried once; if that also fails, the
                // first exception is reported and this position is skipped.
                scrap = recycler.getViewForPosition(position);
                addView(scrap);
            } catch (NullPointerException ex) { // no scrap?
                Crashlytics.log(Log.ERROR, TAG, "Failed to unscrap? " + ex.getMessage());
                try {
                    scrap = recycler.getViewForPosition(position);
                    addView(scrap);
                } catch (NullPointerException ignored) {
                    Crashlytics.logException(ex);
                    return;
                }
            }
            row = gridParams.rowInPage(position);
            int column = gridParams.columnOf(position);

            // Bookkeeping is written only in the real layout pass, so fillGrid's position lookup
            // reflects real positions.
            if (!state.isPreLayout()) {
                PageLayoutParams layoutParams = getGridLayoutParams(scrap);
                layoutParams.position = position;
                layoutParams.row = row;
                layoutParams.page = gridParams.toSequentialIndex(position);
            }

            measureChildWithMargins(scrap, 0, 0);

            final int page = gridParams.pageOf(position);
            // Java division and remainder truncate toward zero. With pageWidth 1000 and
            // scrollOffset -1300, scrolledPages is 1 and the remainder is -300, so page 2 starts
            // at -300 + 1000 = 700, the same as 2*1000 - 1300.
            int scrolledPages = -scrollOffset / pageWidth;
            // Position of the item's page relative to the current scroll position
            int innerPageScrollOffset = scrollOffset % pageWidth + (page - scrolledPages) * pageWidth;
            final int left = startInset + paddingLeft + innerPageScrollOffset + column * itemWidth;
            // The top edge is the top padding plus row * itemHeight.
            final int top = getPaddingTop() + row * itemHeight;
            layoutDecoratedWithMargins(scrap,
                    left,
                    top,
                    left + itemWidth,
                    top + itemHeight);


        } else {
            // A cached view keeps its earlier bounds; scrolling has already moved it through
            // offsetChildrenHorizontal.
            attachView(scrap);
            viewCache.remove(position);
        }
    }

    @Override
    public void onItemsAdded(RecyclerView recyclerView, int positionStart, int itemCount) {
        requestLayout();
    }

    @Override
    public void onItemsRemoved(RecyclerView recyclerView, int positionStart, int itemCount) {
        Log.d(TAG, "onItemsRemoved: some items were removed:" + positionStart + " - to: " + itemCount);
        // Removals before the first visible column do not trigger a relayout.
        if (gridParams.toSequentialIndex(positionStart) >= currentFirstIndex) {
            requestLayout();
        }
    }

    @Override
    public void scrollToPosition(int position) {
        if (position == 0) {
            scrollOffset = 0;
        } else if (position >= getItemCount()) {
            Log.e(TAG, "scrollToPosition: index out of range! index:" + position + " itemCount:" + getItemCount());
            return;
        } else {
            // For example, if pageOf gives 2 and the space is 1000, the offset becomes -2000. An
            // out-of-range position leaves the offset and layout as they were.
            scrollOffset = -(gridParams.pageOf(position) * getHorizontalSpace());
        }

        requestLayout();
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (getChildCount() == 0) {
            return 0;
        }
        // With no more columns than fit on one page there is nothing to scroll.
        if (getVisibleCount() <= gridParams.getColumns()) {
            return 0;
        }
        int scrolled;
        if (dx < 0) {
            // Moving toward the start clamps at 0. For example, with offset -100 and dx -150,
            // scrolled is 100 and the method returns -100 instead of -150, so RecyclerView shows
            // an edge effect.
            if (scrollOffset - dx > 0) {
                scrolled = -scrollOffset;
                scrollOffset = 0;
            } else {
                scrolled = -dx;
                scrollOffset += scrolled;
            }
        } else {
            // Clamp at the last page
            if (scrollOffset - dx <= getMaxScrollOffset()) {
                scrolled = getMaxScrollOffset() - scrollOffset;
                scrollOffset = getMaxScrollOffset();
            } else {
                scrolled = -dx;
                scrollOffset += scrolled;
            }
        }

        // Translate child views
        offsetChildrenHorizontal(scrolled);
        // While suppressed, every item is already attached, so shifting them is enough.
        if (!layoutSuppressed) {
            fillGrid(recycler, state, null);
        }
        // Return value determines if a boundary has been reached (for edge effects and flings). If
        // returned value does not match original delta (passed in), RecyclerView will draw an EdgeEffect
        return -scrolled;
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        // Position 0 needs no clamping.
        if (position == 0) {
        } else if (position >= getItemCount()) {
            Log.e(TAG, "smoothScrollToPosition: index out of bounds:" + position + ", max:" + getItemCount());
            if (getItemCount() <= 0) {
                return;
            }
            // An out-of-range target is clamped to the last item; with no items, nothing scrolls.
            position = getItemCount() - 1;
        }

        PageSmoothScroller scroller = new PageSmoothScroller(recyclerView.getContext());
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }

    private int getHorizontalSpace() {
        int width = getWidth();
        if (width == 0) {
            Log.d(TAG, "getHorizontalSpace: Recyclerview has no width!");
        }
        // Width minus horizontal padding; it is still returned when the view has no width yet.
        return width - getPaddingRight() - getPaddingLeft();
    }

    private int getColumnCount() {
        return gridParams.toSequentialIndex(getItemCount());
    }

    /**
     * When not suppressed, at most one column more than a page holds is laid out at once, so a
     * partly scrolled page edge can be drawn.
     */
    private int getVisibleCount() {
        if (layoutSuppressed) {
            return getColumnCount();
        }
        if (getColumnCount() >= gridParams.getColumns() + 1) {
            return gridParams.getColumns() + 1;
        }
        return getColumnCount();
    }

    private int getMaxScrollOffset() {
        // For example, items ending on page 2 with 1000 px of space give -2000.
        return -(gridParams.pageOf(getItemCount() -1) *getHorizontalSpace());
    }

    private int[] visibleIndices = {};
    private void updateVisibleIndices() {
        if (itemWidth == 0 || getHorizontalSpace() == 0) {
            return;
        }
        // With 1000 px of space, offset -1300, startInset 20, itemWidth 240 and 4 columns, the
        // page is 1, the scroll on the page is 300, the column is (300 - 20) / 240 = 1 and the
        // index is 1*4 + 1 = 5.
        final int currentPage = (-scrollOffset)/getHorizontalSpace();

        int scrollOnPage = (-scrollOffset) % getHorizontalSpace();

        // Clamped so the last sliver of a page never selects a column past the grid.
        int column = Math.min((scrollOnPage-startInset) / itemWidth, gridParams.getColumns() -1);
        final int index = currentPage * gridParams.getColumns() + column;
        if (index == this.currentFirstIndex) {
            return;
        }
        // Suppressed layout always lists every position, from 0 to the item count minus 1.
        if (layoutSuppressed) {
            currentFirstIndex = 0;
            visibleIndices = new int[getItemCount()];
            for (int i = 0; i < getItemCount(); i++) {
                visibleIndices[i] = i;
            }
        } else {
            currentFirstIndex = index;
            int visibleCount = getVisibleCount();
            // Near the end of the grid, where a full window would run past the column count, only
            // one page of columns is requested.
            int actualVisible = currentFirstIndex + visibleCount > getColumnCount() ? gridParams.getColumns() : visibleCount;
            visibleIndices = gridParams.getSpanIndices(index, actualVisible);
        }
    }

    private PageLayoutParams createLayoutParams() {
        return new PageLayoutParams(getItemWidth(), getItemHeight());
    }

    public int getItemWidth() {
        // Each column gets an equal share of the space, minus its share of padding on both sides
        // of the page.
        return getHorizontalSpace() / gridParams.getColumns() - (pagePadding * 2) / gridParams.getColumns();
    }

    public int getItemHeight() {
        // Each row gets an equal share of the height inside vertical padding.
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / gridParams.getRows();
    }

    private PageGridLayoutManager.PageLayoutParams getGridLayoutParams(View view) {
        return (PageGridLayoutManager.PageLayoutParams) view.getLayoutParams();
    }


    /**
     * All three fields stay at -1 until fillItem fills them in during a real layout pass.
     */
    private class PageLayoutParams extends RecyclerView.LayoutParams {
        private int position = -1;
        private int page = -1;
        private int row = -1;

        public PageLayoutParams(int width, int height) {
            super(width, height);
        }

    }

    @Override
    public int getPageOffset(int page) throws NullPointerException {
        final int pageOffset = page * getHorizontalSpace();
        return scrollOffset + pageOffset;
    }

    /**
     * When true, updateVisibleIndices lists every position and scrollHorizontallyBy stops
     * refilling.
     */
    public void setLayoutSuppressed(boolean ignoreLayout) {
        layoutSuppressed = ignoreLayout;
    }

    private class PageSmoothScroller extends LinearSmoothScroller {
        public PageSmoothScroller(Context context) {
            super(context);
        }

        @Override
        protected int getHorizontalSnapPreference() {
            // A target in the first column aligns to the page start, and any other column aligns
            // to the page end.
            return gridParams.columnOf(getTargetPosition()) == 0 ? SNAP_TO_START : SNAP_TO_END;
        }

        @Override
        public int calculateDxToMakeVisible(View view, int snapPreference) {
            if (snapPreference == SNAP_TO_START) {
                // Brings the view's left edge to startInset, or in the other branch its right edge
                // to endInset from the far side, so the snapped page keeps its centred columns.
                return startInset - view.getLeft();
            } else {
                return getHorizontalSpace() - endInset - view.getRight();
            }
        }

        @Override
        protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
            return super.calculateSpeedPerPixel(displayMetrics);
        }

        @Override
        public PointF computeScrollVectorForPosition(int targetPosition) {
            // Positive x means the target page lies to the right, which is the direction
            // LinearSmoothScroller moves in until the target view is laid out.
            final int pageOffset = gridParams.pageOf(targetPosition) * getHorizontalSpace();
            int offsetNow = scrollOffset + pageOffset;
            return new PointF(offsetNow, 0);
        }

        @Override
        protected int calculateTimeForScrolling(int dx) {
            return super.calculateTimeForScrolling(dx);
        }

        @Override
        protected int calculateTimeForDeceleration(int dx) {
            // Doubling the deceleration time makes the final settle onto the page slower.
            return super.calculateTimeForDeceleration(dx) * 2;
        }
    }
}
