/*
 * Supplies a two-page pager, with the weather page at position 0 and the notification page at
 * position 1, and forwards show, hide and refresh events to both pages. Both pages are built once
 * in the constructor and reused, so destroying and re-instantiating a position re-adds the same
 * view instance.
 */
package com.library.controlcenter.service.pager;

import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.library.controlcenter.R;
import com.library.controlcenter.service.ContentLifecycle;
import com.library.controlcenter.service.NotificationView;

public class ControlPagerAdapter extends PagerAdapter implements ContentLifecycle {

    private NotificationView notificationView;
    private final NotificationPage notificationPage;
    private final WeatherPage weatherPage;

    public ControlPagerAdapter(NotificationView notificationView) {
        this.notificationView = notificationView;
        notificationPage = new NotificationPage(notificationView);
        weatherPage = new WeatherPage(this, notificationView);
    }

    /**
     * Each page view is its own key object, because instantiateItem returns the view it added.
     */
    @Override public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override public Object instantiateItem(ViewGroup container, int position) {
        switch (position) {
            case 0:
                container.addView(weatherPage);
                return weatherPage;
            case 1:
                container.addView(notificationPage);
                return notificationPage;
            // Not reached while getCount returns 2; the inflated view is not added to the
            // container.
            default:
                return LayoutInflater.from(container.getContext())
                    .inflate(R.layout.v_viewpager_center, container, false);
        }
    }

    @Override public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override public int getCount() {
        return 2;
    }

    public NotificationPage getNotificationPage() {
        return notificationPage;
    }

    @Override public void onShow() {
        notificationPage.onShow();
        weatherPage.onShow();
    }

    @Override public void onHide() {
        notificationPage.onHide();
        weatherPage.onHide();
    }

    /**
     * Calls into the weather adapter that onShow creates, so onShow must have run first.
     */
    public void refreshPages() {
        weatherPage.refresh();
        notificationPage.removeAdCard();
    }

}
