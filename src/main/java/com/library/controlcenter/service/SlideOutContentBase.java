/*
 * Base for full-screen content that a SlideOutView host slides in and out as a window overlay
 * through an OverlayManager. onSlide moves the children along with the slide, adds the window as
 * soon as the offset leaves 0 and removes it at 0. Show and hide are debounced: the first attach
 * calls onShow, while a detach schedules onHide 5 seconds later unless a reattach cancels it;
 * cancelPendingCleanup runs onHide at once.
 */
package com.library.controlcenter.service;

import android.content.res.Configuration;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.library.controlcenter.util.ViewConstraintUtils;
import com.library.controlcenter.util.overlay.OverlayManager;

abstract class SlideOutContentBase<OM extends OverlayManager>
        extends FrameLayout implements ContentLifecycle {

    protected final SlideOutView<OM, ?> host;
    protected final OM manager;

    /**
     * True between onShow and onHide, so each runs once per cycle.
     */
    private boolean childrenAttached;
    private Runnable cleanupTask = new Runnable() {
        @Override
        public void run() {
            if (childrenAttached) {
                cleanupChildren();
            }
        }
    };

    SlideOutContentBase(SlideOutView<OM, ?> host, OM manager) {
        super(manager.getContext());
        this.host = host;
        this.manager = manager;
    }

    void onSlide(int y, float offset) {
        if (ViewConstraintUtils.hasAnyFlag(
                host.getViewsGravity(), new int[]{Gravity.BOTTOM, Gravity.TOP})) {
            translateChildren(0, y);
        }

        if (offset == 0) {
            // At offset 0 the window is removed only while the host's drag view is not detached.
            if (isAttachedToWindow() && !host.isDragViewDetached()) {
                manager.removeRawOverlay(SlideOutContentBase.this);
            }
        } else {
            if (!isAttachedToWindow()) {
                manager.addRawOverlay(this);
            }
        }
    }

    protected void translateChildren(int x, int y) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setTranslationX(x);
            getChildAt(i).setTranslationY(y);
        }
    }

    void onConfigurationChange(Configuration configuration) {}

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        host.removeCallbacks(null);
        host.postDelayed(cleanupTask, 5000);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        host.removeCallbacks(cleanupTask);

        if (!childrenAttached) {
            onShow();
        }

        childrenAttached = true;
    }

    final void cleanupChildren() {
        // Removing the pending task first keeps a queued run from reaching this again.
        host.removeCallbacks(cleanupTask);
        if (!childrenAttached) return;
        Log.d("SlideOutContentAbs", "cleanupChildren: cleaning up");
        onHide();
        childrenAttached = false;
    }

    public void updateRotation() {} //To be implemented by the subclass

    public void cancelPendingCleanup() {
        if (childrenAttached) {
            host.removeCallbacks(cleanupTask);
            cleanupChildren();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The content is always measured at exactly the host's display size, whatever the parent's
        // specs.
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(host.getDisplayWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(host.getDisplayHeight(), MeasureSpec.EXACTLY));
    }
}
