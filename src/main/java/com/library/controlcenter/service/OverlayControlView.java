/*
 * An overlay that shows a drag thumb and a slide-out control center panel, built on SlideOutView.
 * The first animateIn makes the base class create the content and call setupViews. setupViews
 * inflates the layout, routes touches into the base drag logic and registers a local broadcast
 * receiver for thumb visibility and gravity changes, which destroy unregisters. Showing and hiding
 * scale the drag thumb and report to the host, either when the animation ends or at once. Intents
 * that the sliding panel manager hands back are started as new-task activities.
 */
package com.library.controlcenter.service;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.transition.TransitionManager;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.OvershootInterpolator;

import com.crashlytics.android.Crashlytics;
import com.library.controlcenter.R;
import com.library.controlcenter.SlidingPanelManager;
import com.library.controlcenter.util.PreferenceStore;

@SuppressLint("ViewConstructor")
public class OverlayControlView extends SlideOutView<ControlServiceBridge, ControlCenterView> implements SlidingPanelManager.IntentCallback {

    private View thumb;
    private View dragThumb;
    private BroadcastReceiver thumbReceiver;

    public OverlayControlView(ControlServiceBridge host) {
        super(host, R.dimen.drag_handle_size_height);
    }

    @Override
    public void animateIn(boolean withAnimation) {
        // The super call must come first: on the first call it runs setupViews, which assigns
        // dragThumb, so dragThumb would still be null below without it.
        super.animateIn(withAnimation);
        if (withAnimation) {
            // The thumb starts at zero scale so the overshoot animation grows it from nothing, and
            // the host hears of the visibility only once that animation ends.
            dragThumb.setScaleX(0f);
            dragThumb.setScaleY(0f);
            dragThumb.animate().scaleX(1f).scaleY(1f).setInterpolator(new OvershootInterpolator()).withEndAction(new Runnable() {
                @Override
                public void run() {
                    host.onOverlayVisibilityChanged(OverlayControlView.this, true);
                }
            });
        } else {
            dragThumb.setScaleX(1f);
            dragThumb.setScaleY(1f);
            host.onOverlayVisibilityChanged(OverlayControlView.this, false);
        }
    }

    @Override
    void setupViews() {
        inflate(getContext(), R.layout.view_overlay, this);
        dragThumb = findViewById(R.id.viewDragThumb);
        // The view is its own touch listener, so touches on it reach SlideOutView.onTouch and
        // drive the drag.
        setOnTouchListener(this);
        thumb = findViewById(R.id.viewThumb);
        // At setup the visibility is applied without a transition; later, broadcast-driven updates
        // animate.
        updateThumbVisibility(false);
        // The content already exists here because animateIn calls createContent before setupViews;
        // ready intents come back through onIntentReady.
        new SlidingPanelManager(getContext(), getSlideOutContent()).setCallback(this);
        // Reacts to thumb visibility and gravity changes sent by the control service
        thumbReceiver = new ThumbReceiver();
        IntentFilter filter = new IntentFilter("ControlService.BROADCAST_ACTION_THUMB_VISIBILITY");
        filter.addAction("ControlService.BROADCAST_ACTION_THUMB_GRAVITY");
        // The registration lasts until destroy; setupViews runs once per view because animateIn
        // guards it with the initialized flag.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(thumbReceiver, filter);
    }

    @Override
    protected ControlCenterView createContent() {
        return createControlCenterView();
    }

    /**
     * A separate factory hook, so a subclass can supply another ControlCenterView while
     * createContent stays unchanged.
     */
    protected ControlCenterView createControlCenterView() {
        return new ControlCenterView(this, host);
    }

    @Override
    int getViewsGravity() {
        // With the top preference the strip sits at the top end corner, otherwise it is centred at
        // the bottom; updateLayoutParams in the base class reads this.
        return PreferenceStore.isGravityTop(getContext()) ? Gravity.TOP | Gravity.END : Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
    }

    @Override
    protected View getDragThumb() {
        return dragThumb;
    }

    private class ThumbReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            // No extras are read, and both actions just make the view re-read the stored
            // preferences.
            if ("ControlService.BROADCAST_ACTION_THUMB_VISIBILITY".equals(intent.getAction())) {
                updateThumbVisibility(true);
            } else if ("ControlService.BROADCAST_ACTION_THUMB_GRAVITY".equals(intent.getAction())) {
                refreshGravity();
            }
        }
    }

    private void updateThumbVisibility(boolean withAnimation) {
        // The layout change is animated only when requested and only on Lollipop or later.
        if (withAnimation && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            TransitionManager.beginDelayedTransition(this);
        // INVISIBLE rather than GONE, so the thumb keeps its space in the layout.
        thumb.setVisibility(PreferenceStore.isThumbVisible(getContext()) ? VISIBLE : INVISIBLE);
    }

    @Override
    public void animateOut(boolean withAnimation) {
        if (withAnimation) {
            // The host is told, and the content children cleaned up, only after the anticipate
            // animation finishes.
            dragThumb.animate().scaleX(0f).scaleY(0f).setInterpolator(new AnticipateInterpolator()).withEndAction(new Runnable() {
                @Override
                public void run() {
                    host.onViewHidden(OverlayControlView.this, true);
                    getSlideOutContent().cleanupChildren();
                    cancelAnimation();
                }
            });
        } else {
            host.onViewHidden(this, false);
            getSlideOutContent().cleanupChildren();
            cancelAnimation();
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        // The field is cleared after unregistering, so a second destroy call skips the unregister.
        if (thumbReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(thumbReceiver);
            thumbReceiver = null;
        }
    }

    @Override
    public void onIntentReady(Intent intent) {
        if (intent != null) {
            // Starting an activity from a context that is not an activity requires
            // FLAG_ACTIVITY_NEW_TASK, and this view's context comes from its host.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                getContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // A missing target activity is logged to Crashlytics instead of crashing, and a
                // null intent is ignored.
                Crashlytics.logException(e);
            }
        }
    }
}
