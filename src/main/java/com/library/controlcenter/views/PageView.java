package com.library.controlcenter.views;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Follows a ViewPager for a view that floats over its pages: each page may hold an anchor view
 * (the place the floating view belongs on that page), and every scroll step is reported to the
 * OnPageScrollListener with the page being scrolled to.
 */
public class PageView implements ViewPager.OnPageChangeListener {

    public interface OnPageScrollListener {
        /**
         * @param positionSize how far the scroll has moved from page position towards nextPage, 0 to 1
         * @param nextPage     the page scrolled to, or null when at rest or it has no anchor
         */
        void onPageScrolled(int position, float positionOffset, float positionOffsetPixels,
                            int pageSize, float positionSize, Page nextPage);
    }

    public static class Page {
        public final int index;
        View anchor;

        Page(int index) {
            this.index = index;
        }
    }

    private final Page[] pages;
    private OnPageScrollListener scrollListener;
    private int currentPage;

    public PageView(int pageCount) {
        pages = new Page[pageCount];
        for (int i = 0; i < pageCount; i++) pages[i] = new Page(i);
    }

    public void setOnPageScrollListener(OnPageScrollListener listener) {
        this.scrollListener = listener;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    protected Page getPage(int index) {
        return index >= 0 && index < pages.length ? pages[index] : null;
    }

    /**
     * Sets the anchor of a page; null when the page no longer shows it.
     */
    public void setView(int page, View anchor) {
        Page target = getPage(page);
        if (target == null) return;
        target.anchor = anchor;
        onAnchorChanged(page);
    }

    protected void onAnchorChanged(int page) {
    }

    /**
     * Lets the view rest on a page, as after the pager settled there.
     */
    public void setPage(int page) {
        currentPage = page;
        onPageScrolled(page, 0f, 0);
    }

    /**
     * The pager's width, the size of one page scroll.
     */
    protected int getPageSize() {
        return 0;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        Page next = positionOffset > 0 ? getPage(position + 1) : null;
        if (next != null && next.anchor == null) next = null;
        if (scrollListener != null) {
            scrollListener.onPageScrolled(position, positionOffset, positionOffsetPixels,
                    getPageSize(), positionOffset, next);
        }
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
