/*
 * A two-page horizontal scroller that snaps between page 0 and page 1, driven by swipes and
 * releases reported through GestureHelper's callbacks. Any page request other than 0 is treated as
 * page 1. Each snap is posted, updates currentPage and reports it to the paging listener. On page
 * 1 it intercepts only touches above the edge view's top, and a gesture detector decides those. A
 * move to page 0 is refused while the paging recycler is past its first page.
 */
package com.alrivia.launcher.ui.view;

import android.content.Context;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

import com.alrivia.launcher.SelectionListener;
import com.alrivia.launcher.gesture.GestureListener;
import com.alrivia.launcher.gesture.GestureHelper;
import com.alrivia.launcher.recycler.PagingRecyclerView;

public class HorizontalScrollViewWithEdge extends HorizontalScrollView implements GestureHelper.GestureCallback {
    GestureListener edgeGestureListener = new GestureListener() {
        @Override
        public boolean handleGesture(MotionEvent beginEvent, MotionEvent currentEvent) {
            // Returns true only when a start event exists and the finger moved right, or not at
            // all, while the recycler is on page 0. Any leftward move, or a rightward one with the
            // recycler past page 0, yields false.
            if (beginEvent == null) return false;
            else if (currentEvent.getX() - beginEvent.getX() < 0) {
                return false;
            } else if (currentEvent.getX() - beginEvent.getX() > 0 && pagingRecycler.getCurrentPage() > 0) {
                return false;
            } else {
                return true;
            }
        }
    };
    private GestureDetectorCompat gestureDetector;
    private PagingRecyclerView pagingRecycler;
    private SelectionListener pagingListener;
    private View edgeView;
    private int currentPage;
    private Runnable pendingScroll;
    private ScrollChangedListener scrollListener;

    public HorizontalScrollViewWithEdge(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOnTouchListener(GestureHelper.createTouchListener(getContext(), this));
        gestureDetector = new GestureDetectorCompat(getContext(), edgeGestureListener);
        gestureDetector.setIsLongpressEnabled(false); // Disable longpress

        setHorizontalScrollBarEnabled(false);
    }

    public void setPagingListener(SelectionListener pagingListener) {
        this.pagingListener = pagingListener;
    }

    public void setPagingViews(PagingRecyclerView pagingRecycler, View edgeView) {
        this.pagingRecycler = pagingRecycler;
        this.edgeView = edgeView;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (currentPage == 1) {
            // On page 1, touches at or below the edge view's top are never intercepted, so the
            // views beneath keep them.
            if (ev.getY() < edgeView.getTop())
                return gestureDetector.onTouchEvent(ev);
            else
                return false;
        } else {
            return super.onInterceptTouchEvent(ev);
        }
    }

    public void scrollToPage(int pageNumber) {
        scrollPageBy(pageNumber, true);
    }

    /*
     * Use this method if the view won't be drawn right away
     */
    public void scrollToPageDeferred(int index) {
        // Jumps without animation once the view has a width, re-posting itself until then. A newer
        // deferred request or an animated scroll makes this runnable stale, and the identity check
        // then stops it.
        final int page = index == 0 ? 0 : 1;
        pendingScroll = new Runnable() {
            @Override
            public void run() {
                if (pendingScroll != this) return;
                if (getWidth() > 0) {
                    scrollTo(page * getWidth(), 0);
                    currentPage = page;
                    pagingListener.onPageSelected(currentPage);
                    pendingScroll = null;
                } else {
                    post(this);
                }
            }
        };
        post(pendingScroll);
    }

    /*
     * Posts the scroll and cancels any pending deferred scroll
     */
    private void scrollPageBy(int pageNumber, final boolean notify) {
        final int page = pageNumber == 0 ? 0 : 1;
        // Drops a request for page 0 while the recycler shows a later page, and only logs it.
        if (pagingRecycler.getCurrentPage() > 0 && page == 0) {
            Log.e("HorizontalScrollView", "scrollPageBy: SHOULD NOT BE SCROLLING WHILE RECYCLER IS OVER 0");
            return;
        }

        post(new Runnable() {
            @Override
            public void run() {
                // Cancels a queued deferred scroll so it cannot jump back after this animated one.
                if (pendingScroll != null) {
                    removeCallbacks(pendingScroll);
                    pendingScroll = null;
                }
                // The target x is the page times the width, for example 0 or 1080 on a view 1080
                // pixels wide.
                smoothScrollTo(page * getWidth(), 0);
                currentPage = page;
                if (notify)
                    pagingListener.onPageSelected(currentPage);
            }
        });
    }

    /*
     * Gesture callback
     */

    @Override
    public boolean onSwipeRight() {
        scrollToPage(0);
        return true;
    }

    @Override
    public boolean onSwipeLeft() {
        scrollToPage(1);
        return true;
    }

    @Override
    public boolean onTouchUp() {
        // Snaps by thirds. On a 900 px view, page 0 moves to page 1 once scrolled past 300, and
        // page 1 returns to page 0 once below 600.
        if (currentPage == 0) {
            if (getScrollX() > getWidth() / 3) {
                scrollToPage(1);
            } else {
                scrollToPage(0);
            }
        } else {
            if (getScrollX() < getWidth() - getWidth() / 3) {
                scrollToPage(0);
            } else {
                scrollToPage(1);
            }
        }

        return true;
    }

    @Override
    public boolean onScrollEnd() {
        // A finished scroll snaps exactly like a release.
        return onTouchUp();
    }

    public int getCurrentPage() {
        return currentPage;
    }

    /*
     * Scroll listeners
     */

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Reports each horizontal offset change before the superclass handles it.
        scrollListener.onScrolled(l);
        super.onScrollChanged(l, t, oldl, oldt);
    }

    public void setOnScrollChangedListener(ScrollChangedListener listener) {
        scrollListener = listener;
    }

    @Override
    public boolean onTap() {
        return false;
    }

    public interface ScrollChangedListener {
        void onScrolled(int left);
    }
}
