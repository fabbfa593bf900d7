/*
 * Notification list page: inflates the center layout, hosts a recycler driven by a notifications
 * adapter, and reports scrolls to the clock panel. Showing the page connects the adapter, and
 * hiding it disconnects the adapter and resets expansion. Pager scrolling can collapse an expanded
 * notification.
 */
package com.library.controlcenter.service.pager;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import com.library.controlcenter.R;
import com.library.controlcenter.service.ContentLifecycle;
import com.library.controlcenter.service.NotificationView;
import com.library.controlcenter.service.notificationlist.NormalNotificationViewHolder;
import com.library.controlcenter.service.notificationlist.NotificationsAdapter;

public class NotificationPage extends FrameLayout implements ViewPager.OnPageChangeListener, ContentLifecycle {

    private NotificationView notificationView;
    private RecyclerView notificationRecycler;
    private NotificationsAdapter notificationAdapter;

    public NotificationPage(NotificationView notificationView) {
        super(notificationView.getContext());
        this.notificationView = notificationView;
        initView();
        // Lets child views draw outside this page's bounds.
        setClipChildren(false);
    }

    private void initView() {
        inflate(getContext(), R.layout.v_viewpager_center, this);
        setupRecycler();
    }

    private void setupRecycler() {
        notificationRecycler = findViewById(R.id.notificationRecycler);
        notificationRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        notificationAdapter = new NotificationsAdapter(notificationView);
        notificationRecycler.setAdapter(notificationAdapter);
        notificationRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // 1 is this page's pager position; the weather page reports 0.
                notificationView.clockPanel.onContentScrolled(1);
            }
        });
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Each time the page is attached, the list starts again at the top.
        notificationRecycler.scrollToPosition(0);
    }

    @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Position 0 means the weather page is the left page on screen. An offset below 0.75, such
        // as 0.5, collapses the expanded notification, while 0.8, or any scroll from position 1,
        // does nothing.
        if (position == 0 && positionOffset < 0.75F) {
            notificationAdapter.expandNotification((NormalNotificationViewHolder) null);
        }
    }

    @Override public void onPageSelected(int position) {
        // nothing to do
    }

    @Override public void onPageScrollStateChanged(int state) {
        // nothing to do
    }

    @Override public void onShow() {
        notificationAdapter.connect();
    }

    @Override public void onHide() {
        notificationAdapter.disconnect();
        notificationAdapter.setExpanded(null, false);
    }
    public void removeAdCard() {
        notificationAdapter.removeAdCard();
    }

}
