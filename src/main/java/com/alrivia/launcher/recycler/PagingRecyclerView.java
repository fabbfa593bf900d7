/*
 * Pages a horizontal grid of icons. Swipe, touch-up, scroll-end and tap gestures are turned into
 * page moves, or into the tap listener. Each move is posted as a Runnable that updates
 * currentPage, scrolls to an adapter position on the target page and then tells the paging
 * listener. Page offsets come from the layout manager when it implements PageOffsetProvider, or
 * otherwise from a fallback that reads child view edges. When the adapter is an IconAdapterDrag,
 * drag events go through a handler that auto-scrolls near the edges and can add a page at the end.
 * Settling on an earlier page after leaving the last one removes a page. setupGrid or
 * setupGridLite must run first, since paging needs the grid params.
 */
package com.alrivia.launcher.recycler;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.DragEvent;
import android.view.View;

import com.alrivia.ios.launcher.R;
import com.alrivia.launcher.SelectionListener;
import com.alrivia.launcher.gesture.AutoScroller;
import com.alrivia.launcher.gesture.GestureHelper;
import com.alrivia.launcher.recycler.adapter.IconAdapterDrag;

public class PagingRecyclerView extends RecyclerView {
    private static final String TAG = PagingRecyclerView.class.getSimpleName();

    /**
     * Changed only by the posted Runnable in scrollByPages and by resetToFirstPage, so it can lag
     * the requested page until that Runnable runs.
     */
    private int currentPage;
    private SelectionListener pagingListener;
    private RecyclerGridParams gridParams;
    private IconAdapterDrag iconAdapter;
    private SingleTapListener singleTapListener;

    private DragHandler dragHandler;
    /**
     * Page on which scrolling last stopped exactly aligned; onScrollStateChanged compares it with
     * currentPage to detect leaving the last page.
     */
    private int lastSettledPage = 0;

    private GestureHelper.GestureCallback gestureListener = new GestureHelper.GestureCallback() {
        @Override
        public boolean onSwipeLeft() {
            // A swipe moves exactly one page and consumes the event.
            scrollByPages(1, true);
            return true;
        }

        @Override
        public boolean onSwipeRight() {
            scrollByPages(-1, true);
            return true;
        }

        // Touch-up and scroll end only snap and return false, so the event is not consumed.
        @Override
        public boolean onTouchUp() {
            snapToNearestPage();
            return false;
        }

        @Override
        public boolean onScrollEnd() {
            snapToNearestPage();
            return false;
        }

        @Override
        public boolean onTap() {
            if (singleTapListener != null) {
                return singleTapListener.onSingleTap();
            }
            return false;
        }
    };

    public PagingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setupGrid(RecyclerGridParams gridParams) {
        this.gridParams = gridParams;
        int pagePadding = getContext().getResources().getDimensionPixelSize(R.dimen.recycler_page_padding);
        // The full setup also sizes the view caches and pools, which setupGridLite skips in favour
        // of a low-quality drawing cache.
        PageGridLayoutManager gridLayoutManager = new PageGridLayoutManager(gridParams, pagePadding, true);
        setLayoutManager(gridLayoutManager);
        setupRecycler();
    }

    public void setupGridLite(RecyclerGridParams gridParams) {
        this.gridParams = gridParams;
        int pagePadding = getContext().getResources().getDimensionPixelSize(R.dimen.recycler_page_padding);
        LayoutManager layoutManager = new PageGridLayoutManager(gridParams, pagePadding, true);
        setLayoutManager(layoutManager);
        setHasFixedSize(true);
        setDrawingCacheEnabled(true);
        setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
        setOnTouchListener(GestureHelper.createTouchListener(getContext(), gestureListener));
    }

    @Override
    public void setLayoutManager(LayoutManager layout) {
        // The offset provider is chosen before the manager is installed, so it always matches the
        // current layout manager.
        if (layout instanceof PageOffsetProvider) {
            pageOffsetProvider = ((PageOffsetProvider) layout);
        } else {
            pageOffsetProvider = new PageOffsetCalculator();
        }
        super.setLayoutManager(layout);
    }


    public void setPagingListener(SelectionListener pagingListener) {
        this.pagingListener = pagingListener;
    }

    public void resetToFirstPage() {
        // Needs an IconAdapterDrag adapter, since iconAdapter is called without a null check. The
        // listener receives 0 here, while scrollByPages reports currentPage + 1.
        iconAdapter.removePage();
        scrollToPosition(0);
        currentPage = 0;
        lastSettledPage = 0;
        if (pagingListener != null) {
            pagingListener.onPageSelected(0);
        }
    }

    public void scrollToPage(final int page) {
        // The delta is taken from currentPage when this is called. For example, on page 1,
        // scrollToPage(3) posts a move of 2.
        scrollByPages(page - getCurrentPage(), true);
    }

    public void jumpToPage(final int page) {
        scrollByPages(page - getCurrentPage(), false);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // Only this adapter type gets drag support; any other adapter also clears an earlier drag
        // listener.
        if (adapter instanceof IconAdapterDrag) {
            iconAdapter = ((IconAdapterDrag) adapter);
            dragHandler = new DragHandler();
            setOnDragListener(dragHandler);
        } else {
            setOnDragListener(null);
            Log.w(TAG, "setAdapter: adapter is not an instance of IconAdapter. Dragging will not be supported.");
        }
        super.setAdapter(adapter);
    }

    private void scrollByPages(final int delta, final boolean smooth) {
        // Grid params are set only by setupGrid or setupGridLite.
        if (gridParams == null) {
            throw new IllegalStateException("Should have grid params set!");
        }

        // Posted, so the page is computed and scrolled after any pending layout or message on this
        // view.
        post(new Runnable() {
            @Override
            public void run() {
                int newPage = currentPage + delta;
                // An out-of-range page keeps the current one, so the scroll still runs and
                // realigns that page.
                if (newPage >= 0 && newPage < getPageCount()) {
                    currentPage = newPage;
                } else {
                    newPage = currentPage;
                }
                final int targetPosition;
                if (delta < 0 && newPage >= 0) {
                    // Moving back targets the last cell of the new page and moving forward targets
                    // its first cell. With 20 cells, going back to page 1 targets 39 and going
                    // forward to page 2 targets 40.
                    targetPosition = ((newPage + 1) * gridParams.getCellCount()) - 1;
                } else {
                    targetPosition = newPage * gridParams.getCellCount();
                }
                if (smooth) {
                    smoothScrollToPosition(targetPosition);
                } else {
                    scrollToPosition(targetPosition);
                }

                if (pagingListener != null) {
                    // Reported 1-based.
                    pagingListener.onPageSelected(currentPage + 1);
                }
            }

        });
    }

    public boolean snapToNearestPage() {
        final int pageOffset = pageOffsetProvider.getPageOffset(currentPage);
        // Moves once the page is more than a third of the width off. With width 900, an offset of
        // 350 goes back a page, -350 goes forward, and anything within 300 realigns the current
        // page.
        if (pageOffset > 0 && pageOffset > getWidth() / 3) {
            scrollByPages(-1, true);
        } else if (pageOffset < 0 && pageOffset * -1 > getWidth() / 3) {
            scrollByPages(1, true);
        } else {
            scrollByPages(0, true);
        }
        return true;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public int getPageCount() {
        if (iconAdapter == null) {
            return 1;
        }
        // Integer division counts only whole pages. For example, 45 items with 20 cells gives 2.
        return iconAdapter.getItemCount() / gridParams.getCellCount();
    }

    // Implementation details.

    private PageOffsetProvider pageOffsetProvider;

    private void setupRecycler() {
        setHasFixedSize(true);
        // The view cache holds one page of items.
        setItemViewCacheSize(gridParams.getCellCount());
        // setMaxRecycledViews takes a view type; the layout ids apply only where the adapter uses
        // them as view types. Each type pools up to two pages of views.
        getRecycledViewPool().setMaxRecycledViews(R.layout.recyclerview_app, gridParams.getCellCount() * 2);
        getRecycledViewPool().setMaxRecycledViews(R.layout.recyclerview_fill, gridParams.getCellCount() * 2);
        getRecycledViewPool().setMaxRecycledViews(R.layout.recyclerview_folder, gridParams.getCellCount() * 2);
        setOnTouchListener(GestureHelper.createTouchListener(getContext(), gestureListener));
    }

    @Override
    public void onScrollStateChanged(int state) {
        if (state != SCROLL_STATE_IDLE) {
            return;
        }
        // Acts only when scrolling has stopped with the current page exactly aligned.
        if (pageOffsetProvider.getPageOffset(currentPage) == 0) {
            if (lastSettledPage == getPageCount() - 1) {
                // Settling on an earlier page after resting on the last one drops a page. For
                // example, with 4 pages, having last settled on 3 and now settling on 2,
                // removePage runs and the listener is given the new count.
                if (currentPage < lastSettledPage) {
                    iconAdapter.removePage();
                    if (pagingListener != null) {
                        pagingListener.onPageCountChanged(getPageCount());
                    }
                }
            }
            lastSettledPage = currentPage;
        }
    }


    public boolean forwardDragEvent(View dragTarget, DragEvent event) {
        // Without drag support, forwarded events are refused.
        if (dragHandler != null) {
            return dragHandler.onDrag(dragTarget, event);
        }
        return false;
    }


    public void setSingleTapListener(SingleTapListener singleTapListener) {
        this.singleTapListener = singleTapListener;
    }

    public interface SingleTapListener {
        boolean onSingleTap();
    }

    private class DragHandler implements View.OnDragListener, AutoScroller.AutoScrollCallback {
        private AutoScroller autoScroller = new AutoScroller(DragHandler.this, 500, true, true);

        @Override
        public boolean onDrag(View view, DragEvent event) {
            // The auto-scroll result is not used; the adapter's answer decides whether the event
            // is consumed.
            handleDragEvent(event);
            return iconAdapter.onDrag(view, event);
        }

        private boolean handleDragEvent(final DragEvent event) {
            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_LOCATION:
                    // Scroll when dragging near the left or right edge
                    int targetDir = event.getX() < getWidth() / 12 ? -1 : 0;

                    targetDir = event.getX() > getWidth() - getWidth() / 12 ? 1 : targetDir;
                    return autoScroller.setDirection(targetDir);
                default:
                    // Every other drag action, including start, drop and end, stops auto-scroll
                    // and realigns the page.
                    autoScroller.stop();
                    snapToNearestPage();
                    return false;
            }
        }

        @Override
        public void onAutoScroll(int direction) {
            if (direction == 1) {
                final int nextPage = currentPage + 1;
                // Dragging forward past the last page asks the adapter for a new page before
                // scrolling onto it.
                if (nextPage >= getPageCount()) {
                    iconAdapter.canAddPage();
                    if (pagingListener != null) {
                        pagingListener.onPageCountChanged(getPageCount());
                    }
                }
            }
            scrollByPages(direction, true);
            // The drag-over state is cleared because the cells under the pointer change after the
            // page move.
            iconAdapter.clearDragOver();
        }
    }

    private class PageOffsetCalculator implements PageOffsetProvider {
        @Override
        public int getPageOffset(int page) throws NullPointerException {
            // Prefers the left edge of the page's first cell.
            final View pageView = getLayoutManager().findViewByPosition(page * gridParams.getCellCount());
            if (pageView == null) {
                final View offsetItem = getLayoutManager().findViewByPosition(((page + 1) * gridParams.getCellCount()) - 1);
                if (offsetItem != null) {
                    // Falls back to the last cell's right edge relative to the view width. For
                    // example, right 1100 with width 1080 gives 20. When neither cell is laid out,
                    // the result is 0.
                    return offsetItem.getRight() - getWidth();
                }
                Log.e(TAG, "getCurrentPageOffset: Failed to get the offsets for page " + page);
                return 0;
            }
            return pageView.getLeft();
        }
    }

    /**
     * Signed pixel offset of a page from the aligned position; snapToNearestPage and onScrollEnd
     * read it.
     */
    interface PageOffsetProvider {
        int getPageOffset(int page) throws NullPointerException;
    }
}
