/*
 * Draws four corner images in a touch-through overlay window and animates them in and out on
 * behalf of CornersService.OverlayController. Views are inflated lazily on the first animateIn. A
 * local PrefsReceiver, registered when the view is constructed, reapplies size, window type,
 * per-corner visibility and color whenever a matching preference broadcast arrives. Those values
 * are read fresh from CornersPrefs or the default SharedPreferences rather than from the intent;
 * the one exception is the corner mask carried by visibility broadcasts.
 */
package com.alrivia.launcher.roundcorners;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.transition.AutoTransition;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;

import com.alrivia.ios.launcher.R;
import com.alrivia.launcher.roundcorners.utils.CornersPrefs;
import com.alrivia.launcher.roundcorners.utils.ViewUtils;
import com.library.controlcenter.util.overlay.Overlay;
import com.alrivia.launcher.roundcorners.views.CornerImageView;

@SuppressLint("ViewConstructor")
public class CornersView extends FrameLayout implements Overlay {

    private CornerImageView[] cornerViews = new CornerImageView[4];
    private boolean inflated = false;
    private PrefsReceiver prefsReceiver;

    private final CornersService.OverlayController controller;
    /**
     * Last color applied to the views, or the mid-fade color captured when a fade is interrupted;
     * it is the start value of the next animated change.
     */
    private int cornersColor;
    private ValueAnimator colorAnimator;

    private class PrefsReceiver extends BroadcastReceiver {

        private PrefsReceiver() {
            IntentFilter filter = new IntentFilter();
            filter.addAction(CornersPrefs.KEY_PREF_CORNERS_SIZE);
            filter.addAction(CornersPrefs.KEY_PREF_CORNERS_ABOVE_STATUS);
            filter.addAction(CornersPrefs.KEY_PREF_CORNERS_VISIBILITY);
            filter.addAction(CornersPrefs.KEY_PREF_CORNERS_COLOR);
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            if (CornersPrefs.KEY_PREF_CORNERS_SIZE.equals(intent.getAction())) {
                Transition transition = new AutoTransition();
                transition.setDuration(50);
                // beginDelayedTransition must run before layoutCorners so it records the old sizes
                // and animates to the new ones over 50 ms.
                TransitionManager.beginDelayedTransition(CornersView.this, transition);
                layoutCorners();
            } else if (CornersPrefs.KEY_PREF_CORNERS_ABOVE_STATUS.equals(intent.getAction())) {
                applyWindowType(true);
            } else if (CornersPrefs.KEY_PREF_CORNERS_VISIBILITY.equals(intent.getAction())) {
                // The extra is a bit mask of corners to update, not a single index; without it all
                // four corners are updated.
                int id = intent.getIntExtra(CornersPrefs.PREF_ID, -1);
                if (id != -1) {
                    setCornerVisibility(id, true);
                } else {
                    setAllCornersVisible(true);
                }
            } else if (CornersPrefs.KEY_PREF_CORNERS_COLOR.equals(intent.getAction())) {
                applyCornersColor(true);
            }
        }

    }

    CornersView(CornersService.OverlayController controller) {
        super(controller.getContext());
        this.controller = controller;
        this.prefsReceiver = new PrefsReceiver();
    }

    @Override
    public void animateIn(boolean animated) {
        if (!inflated) {
            setupViews();
        }

        if (animated) {
            animateCorners(0.0f, 1.0f, new OvershootInterpolator(), new Runnable() {
                @Override
                public void run() {
                    controller.onOverlayVisibilityChanged(CornersView.this, true);
                }
            });

        } else {
            // Without animation the corners jump straight to full scale and the controller is told
            // at once, with false.
            for (CornerImageView cornerView : cornerViews) {
                cornerView.setScaleXY(1.0f);
            }
            controller.onOverlayVisibilityChanged(this, false);
        }

    }

    private void setupViews() {
        // setContent comes first because the cast below needs this view to already carry
        // WindowManager.LayoutParams.
        controller.setContent(this, false);

        // setup layout params
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) getLayoutParams();
        lp.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        // With applyNow false only lp.type is changed on the same object; the setLayoutParams call
        // below applies it together with the touch flag.
        applyWindowType(false);
        setLayoutParams(lp);

        inflate(getContext(), R.layout.overlay_corners, this);

        // Fills the four slots from the first four children of the inflated layout, in layout
        // order.
        ViewUtils.collectChildViews(this, cornerViews, 0);

        layoutCorners();
        setAllCornersVisible(false);
        // Color is applied without animation here so cornersColor holds the preference color, not
        // 0, before any later animated change starts from it.
        applyCornersColor(false);
        inflated = true;
    }

    private void layoutCorners() {
        int size = CornersPrefs.getCornersSize(getContext());
        for (View cornerView : cornerViews) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) cornerView.getLayoutParams();
            params.width = size;
            params.height = size;
            cornerView.setLayoutParams(params);
        }

        // set up pivot points
        cornerViews[0].setPivot(0, 0);
        // Pivots sit at view 0's top-left, 1's top-right, 2's bottom-left and 3's bottom-right;
        // with size 55, view 3 pivots at (55, 55), so its scaling grows and shrinks from that
        // point.
        cornerViews[1].setPivot(size, 0);
        cornerViews[2].setPivot(0, size);
        cornerViews[3].setPivot(size, size);
    }

    private void applyWindowType(boolean applyNow) {
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) getLayoutParams();
        // A missing preference counts as true; true picks TYPE_SYSTEM_OVERLAY and false picks
        // TYPE_SYSTEM_ALERT.
        lp.type = PreferenceManager.getDefaultSharedPreferences(getContext())
                .getBoolean(CornersPrefs.KEY_PREF_CORNERS_ABOVE_STATUS, true)
                ? WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        if (applyNow) {
            setLayoutParams(lp);
            if (isAttachedToWindow()) {
                controller.finalizeRelease();
            }
        }
    }

    private void setAllCornersVisible(boolean animated) {
        setCornerVisibility(15, animated);
    }

    private void setCornerVisibility(int cornerToBeSet, boolean animated) {
        // Bit i of both masks stands for cornerViews[i]. Example: a stored visibility of 0b0101
        // with mask 15 shows corners 0 and 2 and hides 1 and 3; mask 0b0010 touches only corner 1,
        // which is shown only if bit 1 of the preference is set.
        int visibility = CornersPrefs.getCornersVisibility(getContext());
        OvershootInterpolator interpolator = new OvershootInterpolator();
        AnticipateInterpolator anticipateInterpolator = new AnticipateInterpolator();
        for (int i = 0; i < cornerViews.length; i++) {
            int cornerMask = 1 << i;
            if ((cornerToBeSet & cornerMask) > 0) {
                cornerViews[i].animateVisibility((cornerMask & visibility) > 0, interpolator, anticipateInterpolator, animated);
            }
        }
    }

    private void applyCornersColor(boolean animated) {
        int color = CornersPrefs.getCornersColor(getContext());
        // If a fade is running, its current value becomes the new start and it is cancelled, so a
        // second change mid-fade continues from the color on screen instead of jumping.
        if (colorAnimator != null) {
            cornersColor = (int) colorAnimator.getAnimatedValue();
            colorAnimator.cancel();
            colorAnimator = null;
        }
        if (animated) {
            colorAnimator = ValueAnimator.ofArgb(cornersColor, color);
            colorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    setCornersColor((int) animation.getAnimatedValue());
                }
            });
            colorAnimator.start();
        } else {
            setCornersColor(color);
        }
    }

    private void setCornersColor(int color) {
        for (int i = 0; i < cornerViews.length; i++) {
            cornerViews[i].setColor(color);
        }
        cornersColor = color;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Rect displayRect = controller.getDisplayRect();
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) getLayoutParams();
        // Sizes the window to the controller's display rect on each configuration change, such as
        // rotation, then pushes the new size through the controller.
        lp.width = displayRect.width();
        lp.height = displayRect.height();

        controller.updateLayout(this);
    }

    private void animateCorners(float startScale, float endScale, TimeInterpolator interpolator, Runnable whenDone) {
        for (CornerImageView view : cornerViews) {
            // Corners animate over the given scale range with no per-view callback. whenDone hangs
            // on the container's alpha animation, so when it fires depends on that animation's
            // duration, not on the corners'.
            view.animateScale(startScale, endScale, interpolator, null);
        }
        animate()
                .alpha(1.0f)
                .withEndAction(whenDone);
    }

    @Override
    public void animateOut(boolean animated) {
        if (animated) {
            // Corners scale from -1 to 0, and the controller hears of it only once the container's
            // alpha animation ends.
            animateCorners(-1.0f, 0.0f, new AnticipateInterpolator(), new Runnable() {
                @Override
                public void run() {
                    controller.onViewHidden(CornersView.this, true);
                }
            });
        } else {
            controller.onViewHidden(this, false);
        }
    }

    @Override
    public void destroy() {
        // The prefs receiver is removed separately through unregisterReceiver(), which the service
        // calls from onDestroy.
        if (colorAnimator != null) {
            // Stops a running fade so its update listener stops recoloring the views.
            colorAnimator.cancel();
        }
    }

    @Override
    public int getAnimationDuration(Class<? extends Overlay> from) {
        return 0;
    }

    @Override
    public View getViewForOverlay() {
        return this;
    }

    void unregisterReceiver() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(prefsReceiver);
    }
}
