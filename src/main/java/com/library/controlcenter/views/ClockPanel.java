package com.library.controlcenter.views;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The notification panel's big clock. It floats over the pager and sits on the clock row of the
 * page shown (page 0 the today list, page 1 the notification list): scrolling a page's list or
 * the pager moves it along, and it hides when the page's clock row is scrolled away.
 */
public class ClockPanel extends PageView {

    public static class Config {
        /** Distance kept from the top of a page's clock row, in pixels. */
        final int offset;

        Config(int offset) {
            this.offset = offset;
        }
    }

    /**
     * @param offsetDp distance from the top of the clock row, in dp of the host's display
     */
    public static Config createConfig(View host, int offsetDp) {
        float density = host.getResources().getDisplayMetrics().density;
        return new Config(Math.round(offsetDp * density));
    }

    private final View root;
    private Config config = new Config(0);
    private final int[] location = new int[2];

    public ClockPanel(View root) {
        super(2);
        this.root = root;
    }

    public void setController(OnPageScrollListener controller) {
        setOnPageScrollListener(controller);
    }

    public void setGravity(int gravity) {
        ViewGroup.LayoutParams params = root.getLayoutParams();
        if (params instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) params).gravity = gravity | Gravity.CENTER_HORIZONTAL;
            root.setLayoutParams(params);
        }
    }

    public void setConfig(Config config) {
        this.config = config;
    }

    /**
     * A page's clock row was bound (or recycled: null).
     */
    public void update(int page, View anchor) {
        setView(page, anchor);
    }

    @Override
    protected void onAnchorChanged(int page) {
        onContentScrolled(page);
    }

    /**
     * A page's list scrolled: the clock follows the page's clock row when that page is shown.
     */
    public void onContentScrolled(int page) {
        if (page != getCurrentPage()) return;
        Float y = anchorY(page);
        if (y == null) {
            root.setAlpha(0f);
        } else {
            root.setAlpha(1f);
            root.setTranslationY(y);
        }
    }

    /**
     * Top of the page's clock row relative to the clock's parent, or null when it is not shown.
     */
    private Float anchorY(int index) {
        Page page = getPage(index);
        if (page == null || page.anchor == null || !page.anchor.isAttachedToWindow()
                || !(root.getParent() instanceof View)) return null;
        page.anchor.getLocationInWindow(location);
        int anchorTop = location[1];
        ((View) root.getParent()).getLocationInWindow(location);
        return (float) (anchorTop - location[1] + config.offset);
    }

    @Override
    public void setPage(int page) {
        super.setPage(page);
        onContentScrolled(page);
    }

    @Override
    protected int getPageSize() {
        return root.getWidth();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        super.onPageScrolled(position, positionOffset, positionOffsetPixels);
        // Between two pages the clock moves from one page's clock row towards the other's.
        Float from = anchorY(position);
        Float to = anchorY(position + 1);
        if (from != null && to != null) {
            root.setAlpha(1f);
            root.setTranslationY(from + (to - from) * positionOffset);
        } else if (positionOffset == 0) {
            onContentScrolled(position);
        }
    }

    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);
        onContentScrolled(position);
    }
}
