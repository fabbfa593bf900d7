/*
 * A window-manager overlay that is a single thumb-high strip, and that slides a content panel in
 * and out as the user drags vertically. The strip's LayoutParams.y is the position state. Touch
 * moves change it within 0 to displayHeight minus thumbSize, and every change passes through
 * setPosition, which tells the content how far it has slid and shows or hides the drag thumb. On
 * release the velocity picks a target, SnapUtils snaps it, and a ValueAnimator moves there while
 * the host relays out each frame. animateIn must run before anything else, since it lazily creates
 * the content and the views.
 */
package com.library.controlcenter.service;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Vibrator;
import android.support.constraint.ConstraintLayout;
import android.support.v4.math.MathUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.WindowManager;

import com.library.controlcenter.util.PreferenceStore;
import com.library.controlcenter.util.SnapUtils;
import com.library.controlcenter.util.ViewConstraintUtils;
import com.library.controlcenter.util.overlay.Overlay;
import com.library.controlcenter.util.overlay.OverlayManager;

abstract class SlideOutView<OM extends OverlayManager, CONTENT extends SlideOutContentBase<OM>> extends
        ConstraintLayout implements View.OnTouchListener, Overlay {

    /**
     * Supplies the context, the display rect and the default layout params, and gets updateLayout
     * after each position change.
     */
    protected final OM host;
    /**
     * Pixel height of the strip, and also the offset that keeps it inside the display.
     */
    protected final int thumbSize;
    /**
     * The current slide animation; a new drag and refreshGravity both cancel it.
     */
    private Animator animator;
    /**
     * Non-null only while a drag is active: startDrag sets it and finishDrag clears it, which also
     * rejects a nested startDrag.
     */
    private View dragView;
    /**
     * startY and startRawY hold the window y and the finger's raw screen y at drag start; each
     * move adds the finger's travel to startY.
     */
    private int startY;
    private float startRawY;
    private VelocityTracker velocityTracker;
    /**
     * Cached in animateIn and on configuration change, then used for clamping and for the slide
     * ratio.
     */
    private int displayHeight;
    /**
     * Bottom until updateLayoutParams replaces it with getViewsGravity.
     */
    private int gravity = Gravity.BOTTOM;
    private CONTENT content;
    private boolean initialized = false;
    /**
     * Sets the thumb visibility to <code>invisible</code>
     */
    private final Runnable hideThumbTask = new Runnable() {
        @Override
        public void run() {
            getDragThumb().setVisibility(View.INVISIBLE);
        }
    };

    SlideOutView(OM host, int thumbSizeRes, int theme) {
        super(host.getContext(), null, theme);
        this.host = host;
        // The dimension resource is turned into pixels once; the theme argument goes to the
        // layout's third constructor parameter.
        thumbSize = getContext().getResources().getDimensionPixelSize(thumbSizeRes);
    }

    SlideOutView(OM host, int thumbSizeRes) {
        this(host, thumbSizeRes, 0);
    }

    @Override
    public void animateIn(boolean withAnimation) {
        // displayHeight is refreshed on every call, while the block below runs only once. Its
        // order matters: layout params must exist before updateLayoutParams casts them, and the
        // content must exist before subclasses use it in setupViews.
        displayHeight = host.getDisplayRect().height();
        if (!initialized) {
            host.applyDefaultLayoutParams(this);
            content = createContent();
            setupViews();
            updateLayoutParams(false);
            initialized = true;
        }
    }

    abstract void setupViews();

    /**
     * Gets the actual gravity for horizontal positioning
     */
    private int getHorizontalGravity() {
        // Keeps only the horizontal bits: TOP | END gives END, and BOTTOM | CENTER_HORIZONTAL
        // gives CENTER_HORIZONTAL.
        return gravity == Gravity.CENTER ? Gravity.CENTER_HORIZONTAL : gravity & Gravity.LEFT | gravity & Gravity.START | gravity & Gravity.RIGHT | gravity &
                Gravity.END | gravity & Gravity.CENTER_HORIZONTAL;
    }

    private void updateLayoutParams(boolean forceRelayout) {
        gravity = getViewsGravity();
        ((WindowManager.LayoutParams) getLayoutParams()).gravity = Gravity.TOP | getHorizontalGravity();
        // The window gravity is always TOP plus the horizontal part, so y counts from the display
        // top, and the window is only thumbSize high.
        getLayoutParams().height = thumbSize;
        if (ViewConstraintUtils.hasFlag(gravity, Gravity.BOTTOM)) {
            // With bottom gravity the strip's top edge sits thumbSize above the display bottom,
            // for example bottom 1920 and thumb 48 give y 1872.
            final Rect rect = host.getDisplayRect();
            ((WindowManager.LayoutParams) getLayoutParams()).y = rect.bottom - thumbSize;
        } else if (ViewConstraintUtils.hasFlag(gravity, Gravity.TOP)) {
            ((WindowManager.LayoutParams) getLayoutParams()).y = 0;
        } else {
            // Gravity without TOP or BOTTOM is rejected, since only vertical sliding is handled.
            throw new IllegalArgumentException("Gravity top or bottom required (sliding to sides NYI");
        }
        // Relayout is done only when asked for and only once the view is attached to a window.
        if (forceRelayout && isAttachedToWindow()) {
            host.updateLayout(this);
        }
    }

    abstract int getViewsGravity();

    /**
     * Empty hook that refreshGravity calls after the layout params are refreshed.
     */
    public void onReset() {
    }

    /**
     * Re-applies the desired gravity: cancels any running animation, slides the panel back without animation,
     * updates the layout params to the current gravity and resets the content
     */
    public final void refreshGravity() {
        cancelAnimation();
        slide(true, false);
        // The slide above computes its target with the old gravity, and only then does the new
        // gravity replace the layout params.
        updateLayoutParams(true);
        onReset();
        if (content != null) {
            content.updateRotation();
        }
    }

    @Override
    public void destroy() {
        cancelAnimation();
        if (content != null) {
            // The content is null if animateIn never ran.
            content.cancelPendingCleanup();
        }
    }

    final boolean isDragViewDetached() {
        // True when a drag began on a view that has since left this layout, and false when no drag
        // is active.
        return dragView != null && !isChild(dragView);
    }

    /*
     * Checks whether a view is direct child
     */
    boolean isChild(View child) {
        return child.getParent() == this;
    }

    public int getDisplayWidth() {
        return host.getDisplayRect().width();
    }

    public int getDisplayHeight() {
        // Unlike the width, this is the cached value, which can be stale until the next animateIn
        // or configuration change.
        return displayHeight;
    }

    protected CONTENT getSlideOutContent() {
        return content;
    }

    abstract CONTENT createContent();

    /**
     * Cancels the running slide animation
     */
    protected void cancelAnimation() {
        // Only a running animator is cancelled and cleared; a finished one keeps its reference
        // until replaced.
        if (animator != null && animator.isRunning()) {
            animator.cancel();
            animator = null;
        }
    }

    public void vibrate() {
        com.debug.log.Logger.log("VIBRATOR: " + PreferenceStore.isVibration(getContext()));
        if (PreferenceStore.isVibration(getContext())) {
            final Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(50);
            }
        }
    }

    protected abstract View getDragThumb();

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // getAction is compared unmasked, so secondary-pointer actions fall to default and are not
        // consumed.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startDrag(v, event);
                return true;
            case MotionEvent.ACTION_MOVE:
                // A move with no preceding down starts the drag here.
                if (dragView == null) {
                    startDrag(v, event);
                }
                // For example, startY 500 with the finger 120 px higher gives 380, clamped to 0 to
                // displayHeight minus thumbSize.
                setPosition(MathUtils.clamp(startY + (int) (event.getRawY() - startRawY), 0,
                        displayHeight - thumbSize));
                host.updateLayout(this);
                // Only move events feed the tracker; the down event is not added.
                velocityTracker.addMovement(event);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                finishDrag();
                return true;
            default:
                return false;
        }
    }

    /**
     * While a drag is active, a second call is logged and ignored.
     */
    private synchronized void startDrag(View v, MotionEvent event) {
        if (dragView != null) {
            Log.e("SlideOutViewAbs", "startDragEvent: drag event is already active! Triggered by " + dragView);
            return;
        }
        vibrate();
        velocityTracker = VelocityTracker.obtain();
        // The start is capped at displayHeight minus thumbSize, the same upper bound the move
        // clamp uses.
        startY = Math.min(getParamsY(), displayHeight - thumbSize);
        startRawY = event.getRawY();
        dragView = v;
        // Any running slide animation is stopped so it no longer moves the window during the drag.
        cancelAnimation();
        // no more interception of any kind
        if (v.getParent() != null) {
            v.getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    /**
     * Takes an Integer so animator values pass straight in; null is ignored.
     */
    private void setPosition(Integer newY) {
        final WindowManager.LayoutParams params = (WindowManager.LayoutParams) getLayoutParams();
        if (newY == null) {
            return;
        }
        params.y = newY;
        final float ratio;
        if (ViewConstraintUtils.hasFlag(gravity, Gravity.BOTTOM)) {
            // With bottom gravity the ratio is 1 at y 0 and 0 at the lowest position: with
            // displayHeight 1000 and thumb 50, y 475 gives 1 - 475/950 = 0.5.
            ratio = 1 - (float) newY / (displayHeight - thumbSize);
            content.onSlide(newY, ratio);
        } else {
            ratio = (float) newY / (displayHeight - thumbSize);
            // With top gravity the ratio grows with y, and the offset is y + thumbSize*ratio -
            // displayHeight: y 950 gives 950 + 50 - 1000 = 0, and y 0 gives -1000.
            content.onSlide(newY + (int) (thumbSize * ratio) - displayHeight, ratio);
        }
        // the thumb is hidden as soon as the panel is partly visible
        if (ratio > 0) {
            // The hide is posted to the content's queue, and skipped while the content is
            // detached.
            if (content.isAttachedToWindow()) {
                content.post(hideThumbTask);
            }
        } else {
            getDragThumb().setVisibility(View.VISIBLE);
        }
    }

    private int getParamsY() {
        return ((WindowManager.LayoutParams) getLayoutParams()).y;
    }

    private FlingResult createFlingAnimation(int startY, float velocity, boolean animated) {
        final ValueAnimator animator;
        final Rect rect = host.getDisplayRect();
        final int finalY;
        // A speed under 575 is ignored, so a slow release snaps from where it is; otherwise the
        // velocity is added, e.g. y 400 and velocity 900 give 1300, snapped within 0 to
        // rect.bottom minus thumbSize.
        finalY = SnapUtils.snapToPoint((int) (startY + (Math.abs(velocity) < 575 ? 0 : velocity)), 0,
                rect.bottom - thumbSize);
        if (animated) {
            // The animation starts at the current window y; the startY argument only feeds the
            // snap target, which is how slide passes its target.
            animator = ValueAnimator.ofInt(getParamsY(), finalY);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    setPosition((Integer) animation.getAnimatedValue());
                    if (isAttachedToWindow()) {
                        host.updateLayout(SlideOutView.this);
                    } else {
                        // The animation cancels itself once the view has left the window.
                        cancelAnimation();
                    }
                }
            });
            animator.setInterpolator(new android.support.v4.view.animation.LinearOutSlowInInterpolator());
        } else {
            // Without animation the position jumps at once, and the caller relays out.
            setPosition(finalY);
            animator = null;
        }
        return new FlingResult(finalY, animator);
    }

    private synchronized void finishDrag() {
        final FlingResult flingResult;
        if (dragView == null) {
            Log.e("SlideOutViewAbs", "finishDragAndFling: No view - illegal state");
            return;
        }
        dragView = null;
        // Units of 1150 give pixels per 1150 ms, the scale the 575 threshold is compared against.
        velocityTracker.computeCurrentVelocity(1150);
        flingResult = createFlingAnimation(getParamsY(), velocityTracker.getYVelocity(), true);
        if (flingResult.animator != null) {
            animator = flingResult.animator;
            animator.start();
        } else {
            host.updateLayout(this);
            cancelAnimation();
        }

        try {
            velocityTracker.recycle();
        } catch (IllegalStateException ignored) {
        }

        velocityTracker = null;
    }

    public void slide(boolean show, boolean withAnimation) {
        final FlingResult result = createFlingAnimation(ViewConstraintUtils.hasFlag(gravity,
                Gravity.BOTTOM) ? show ? displayHeight : 0 : show ? 0 : displayHeight, 0, withAnimation);
        if (result.animator != null) {
            animator = result.animator;
            animator.start();
        } else {
            host.updateLayout(this);
            cancelAnimation();
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        cancelAnimation();
        final boolean slideOutState;
        // Records whether the panel was fully out under the old height before displayHeight is
        // refreshed, then restores that state without animation.
        if (ViewConstraintUtils.hasFlag(gravity, Gravity.TOP)) {
            slideOutState = getParamsY() >= displayHeight - thumbSize;
        } else {
            slideOutState = getParamsY() <= 0;
        }
        displayHeight = host.getDisplayRect().height();
        content.onConfigurationChange(newConfig);
        slide(!slideOutState, false);
    }

    @Override
    public int getAnimationDuration(Class<? extends Overlay> overlay) {
        return 0;
    }

    @Override
    public View getViewForOverlay() {
        return this;
    }

    /**
     * Pairs the snapped target y with its animator, which is null when the move was applied at
     * once.
     */
    private static final class FlingResult {

        final int position;
        final ValueAnimator animator;

        public FlingResult(int position,
                           ValueAnimator animator) {
            this.position = position;
            this.animator = animator;
        }

    }
}
