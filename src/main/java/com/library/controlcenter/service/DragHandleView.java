/*
 * Builds a full-width slide-out view pinned to the top centre of the screen, whose content is a
 * notification view tied to the owning control panel manager. The view receives its own touches,
 * and the inflated thumb child acts as the drag thumb. Sliding in runs the base animation and then
 * reports visibility to the manager. Sliding out reports the hide first and then stops the current
 * animation.
 */
package com.library.controlcenter.service;

import android.annotation.SuppressLint;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import com.library.controlcenter.R;
import com.library.controlcenter.util.overlay.Overlay;

@SuppressLint("ViewConstructor")
public class DragHandleView extends SlideOutView implements Overlay, View.OnTouchListener {
    private View thumbView;

    public DragHandleView(ControlPanelManager owner) {
        // isExtraLarge returns false, so the standard drag-handle height is always passed to the
        // base constructor and the tinted background below is not set.
        super(owner, isExtraLarge() ? R.dimen.drag_handle_noti_size_height_extra_large : R.dimen.drag_handle_noti_size_height, R.style.AppTheme);

        if (isExtraLarge())
            setBackgroundColor(0x550000FF);
    }

    @Override
    void setupViews() {
        ((WindowManager.LayoutParams) getLayoutParams()).width = WindowManager.LayoutParams.MATCH_PARENT;

        inflate(getContext(), R.layout.view_overlay_noti, this);

        thumbView = findViewById(R.id.viewThumb);

        setOnTouchListener(this);
    }

    @Override
    protected View getDragThumb() {
        return thumbView;
    }

    @Override
    int getViewsGravity() {
        return Gravity.TOP | Gravity.CENTER_HORIZONTAL;
    }

    @Override
    SlideOutContentBase createContent() {
        return createNotificationView();
    }

    NotificationView createNotificationView() {
        return new NotificationView(this, (ControlPanelManager) host);
    }

    @Override
    public void animateIn(boolean vertical) {
        super.animateIn(vertical);

        ((ControlPanelManager) host).onOverlayVisibilityChanged(this, vertical);
    }

    @Override
    public void animateOut(boolean vertical) {
        ((ControlPanelManager) host).onViewHidden(this, vertical);

        cancelAnimation();
    }

    private static boolean isExtraLarge() {
        return false;
    }
}
