/*
 * Hosts the panel content: a clock area, a view pager of control pages and a blurred copy of the
 * system wallpaper drawn behind them, all slid vertically by the drag handle view passed in. The
 * constructor inflates the layout, hands itself to the manager as content and registers with
 * ControlService so it is released when the service is destroyed. Attaching loads the wallpaper
 * and shows the clock. onShow and onHide start and stop listening for clock and settings changes.
 * Touches in the lowest part of the panel can start a drag that is forwarded to the host.
 */
package com.library.controlcenter.service;

import android.annotation.SuppressLint;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.library.controlcenter.R;
import com.library.controlcenter.service.pager.ControlPagerAdapter;
import com.library.controlcenter.service.tiles.ClockTile;
import com.library.controlcenter.views.ClippedImageView;
import com.library.controlcenter.views.ClockPanel;
import com.library.controlcenter.views.TouchInterceptor;

@SuppressLint("ViewConstructor")
public class NotificationView extends SlideOutContentBase<ControlPanelManager>
        implements ControlService.Releasable {

    public ClockPanel clockPanel;
    private final View contentView;
    private final TouchInterceptor touchHelper;
    private ClockTile clockController;
    private View clockRoot;
    private ViewPager pager;
    private ControlPagerAdapter pagerAdapter;
    private BroadcastReceiver settingsReceiver;
    private ClippedImageView wallpaperView;

    public NotificationView(DragHandleView host, ControlPanelManager manager) {
        super(host, manager);
        // Inflates noti_content into this view; the content, clock and pager are looked up from it
        // afterwards.
        inflate(getContext(), R.layout.noti_content, this);

        contentView = findViewById(R.id.content);
        // The content starts one display height above its place, off-screen, until sliding moves
        // it.
        contentView.setTranslationY(-host.getDisplayHeight());

        manager.setContent(this, false);
        // This registration is paired with removeListener in cancelPendingCleanup.
        manager.getService().addListener(this);

        // initialize the views:
        initClock();
        initPager();
        initWallpaper();

        touchHelper = new TouchInterceptor.VerticalTouchInterceptor(this, 1.2f);
    }

    private void initClock() {
        clockRoot = findViewById(R.id.v_root_clock);
        clockController = new ClockTile(this, clockRoot);
        clockPanel = new ClockPanel(clockRoot);
        clockPanel.setController(clockController);
        clockPanel.setGravity(Gravity.TOP);
        clockPanel.setConfig(ClockPanel.createConfig(this, 5));
    }

    private void initPager() {
        pager = findViewById(R.id.v_root_viewPager);
        pagerAdapter = new ControlPagerAdapter(this);
        pager.setAdapter(pagerAdapter);
        // The pager opens on page 1. onShow and onConfigurationChanged keep the clock panel on
        // the same page.
        pager.setCurrentItem(1);
        // Page changes reach both the notification page and the clock panel.
        pager.addOnPageChangeListener(pagerAdapter.getNotificationPage());
        pager.addOnPageChangeListener(clockPanel);
    }

    private void initWallpaper() {
        wallpaperView = new ClippedImageView(getContext(), R.style.Wallpaper);
        wallpaperView.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Index 0 puts the wallpaper first among the children, so it draws beneath the inflated
        // content.
        addView(wallpaperView, 0);
    }

    /**
     * Reads the current wallpaper, blurs a downscaled copy through BlurBuilder and shows it
     * center-cropped; onDetachedFromWindow clears it again.
     */
    private void loadWallpaper() {
        Drawable original = WallpaperManager.getInstance(getContext()).getDrawable();
        BitmapDrawable blurred = app.resources.BlurBuilder.with(getContext())
                .load((BitmapDrawable) original)
                .downscale(8).radius(20).getDrawable();

        wallpaperView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        wallpaperView.setImageDrawable(blurred);
    }

    @Override
    void onSlide(int y, float offset) {
        super.onSlide(y, offset);
        if (wallpaperView != null) {
            // The wallpaper is clipped to display height plus y. For example, on a 1920 px
            // display a y of -1000 leaves 920 px visible.
            wallpaperView.setClipHeight(host.getDisplayHeight() + y);
        }
    }

    @Override
    protected void translateChildren(int x, int y) {
        // Only vertical movement is applied; horizontal translation is pinned to 0.
        contentView.setTranslationX(0);
        contentView.setTranslationY(y);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Answers.getInstance().logContentView(new ContentViewEvent().putContentName("Notification View").putContentType("Open"));
        // The wallpaper is reloaded on every attach and cleared on detach, so the view holds no
        // bitmap while off the window.
        loadWallpaper();

        clockController.show();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        wallpaperView.setImageDrawable(null);

        clockController.hide();
    }

    @Override
    public void onShow() {
        pagerAdapter.onShow();

        IntentFilter filter = new IntentFilter();
        filter.addAction("ControlService.BROADCAST_ACTION_PREMIUM_ACTIVATED");
        filter.addAction("WidgetSettingsActivity.BROADCAST_WIDGETS_CHANGED");

        // A new receiver is made on every open. onHide, release and cancelPendingCleanup all unregister it.
        settingsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Premium activation rebuilds the pager pages; a widget change runs
                // cleanupChildren.
                if ("ControlService.BROADCAST_ACTION_PREMIUM_ACTIVATED".equals(intent.getAction())) {
                    onPremiumActivated();
                } else if ("WidgetSettingsActivity.BROADCAST_WIDGETS_CHANGED".equals(intent.getAction())) {
                    cleanupChildren();
                }
            }
        };

        clockPanel.setPage(pager.getCurrentItem());
        clockController.startListening();
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(settingsReceiver, filter);
    }

    @Override
    public void onHide() {
        pagerAdapter.onHide();
        clockController.stopListening();
        unregisterSettingsReceiver();
    }

    /**
     * Closes this panel: the handle slides back to its resting place.
     */
    public void closePanel() {
        setOpen(true);
    }

    public void setOpen(boolean open) {
        host.slide(true, open);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // ACTION_MASK strips the pointer index so multi-touch variants match the plain actions.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_UP:
                touchHelper.reset();
                break;
            case MotionEvent.ACTION_DOWN:
                float y = event.getY();
                // A down in the top 85% is never intercepted, leaving it to the children. Example:
                // on a 2000 px tall panel, only downs with y of 1700 or more can start a drag.
                if (y < getHeight() * 0.85f) {
                    touchHelper.reset();
                    return false;
                }
                touchHelper.reset();
                break;
            case MotionEvent.ACTION_CANCEL:
                touchHelper.reset();
                break;
        }
        // For other events, the interceptor's answer decides whether this view takes over the
        // gesture.
        return touchHelper.onInterceptTouch(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Events are only handled while the interceptor reports a drag; they are then passed to
        // the host's touch handler, after a reset on up or cancel.
        if (touchHelper.isDragging()) {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    touchHelper.reset();
                    break;
            }
            return host.onTouch(this, event);
        }
        return false;
    }

    @Override
    public void release() {
        clockController.release();
        unregisterSettingsReceiver();
    }

    private void unregisterSettingsReceiver() {
        if (settingsReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(settingsReceiver);
            settingsReceiver = null;
        }
    }

    @Override
    public void cancelPendingCleanup() {
        super.cancelPendingCleanup();
        clockController.pause();
        manager.getService().removeListener(this);
        unregisterSettingsReceiver();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        clockPanel.setPage(pager.getCurrentItem());
    }

    private void onPremiumActivated() {
        pagerAdapter.refreshPages();
    }
}
