package com.alrivia.launcher.ui.view.feedback;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.PropertyValuesHolder;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.view.View;

/**
 * The feedback for pressing views with animation of scaling and coloring.
 */
public class ScaleColorFeedback implements ValueAnimator.AnimatorUpdateListener,
        PressFeedbackHost {

    private final View view;

    private boolean enabled = false;

    /**
     * The color evaluator
     */
    private static final TypeEvaluator<Integer> COLOR_EVALUATOR = new TypeEvaluator() {
        @Override
        public Object evaluate(float fraction, Object startValue, Object endValue) {
            return interpolateColor(fraction, (Integer) startValue, (Integer) endValue);
        }

        /**
         * Interpolate two color values channel by channel.
         * @param fraction the ratio between the to colors
         * @param colorStart the start color
         * @param colorEnd the end color
         * @return the interpolating color of {@code colorStart} and {@code colorEnd}
         */
        public Integer interpolateColor(float fraction, Integer colorStart, Integer colorEnd) {
            int color = 0;
            // Visits the four 8-bit channels at shifts 0, 8, 16 and 24, alpha last, so every
            // channel is blended on its own.
            for (int i = 0; i <= 24; i += 8) {
                int channelStart = (colorStart >>> i) & 0xFF;
                int channelEnd = (colorEnd >>> i) & 0xFF;
                // The cast truncates toward zero. From 0x00000000 to 0x77000000 at fraction 0.5,
                // alpha is 0 + (int) (119 * 0.5) = 59 (0x3B), giving 0x3B000000.
                int channelInterpolate = channelStart + (int) ((channelEnd - channelStart) * fraction);
                color |= channelInterpolate << i;
            }
            return color;
        }
    };

    /**
     * The state of animation
     */
    private int state = STATE_IDLE;

    //region animation predefined states
    private static final int STATE_IDLE = 0;
    private static final int STATE_ANIMATING_PRESSED = 1;
    private static final int STATE_PRESSED = 2;
    private static final int STATE_ANIMATING_RELEASED = 3;
    //endregion

    private int currentColor = 0;
    private float currentScale = 1.f;

    /**
     * The background animator
     */
    private ValueAnimator animator;
    private AnimatorListenerAdapter pressEndListener;
    private AnimatorListenerAdapter releaseEndListener;
    /**
     * The callback for press events
     */
    private PressStateListener listener;

    public ScaleColorFeedback(View view) {
        this.view = view;
    }

    /**
     * Does nothing until enabled. Otherwise it moves the feedback toward the view's current
     * pressed state.
     */
    public void refresh() {
        if(!enabled) return;
        animateTo(view.isPressed());
    }

    /**
     * Animate to pressed state or released state.
     * @param pressed if {@code true}, the color is animated to a translucent black.
     *                if {@code false}, the color is animated back to transparent.
     *                In both cases the scale is animated to 1.
     */
    private void animateTo(boolean pressed) {
        // While the press animation runs, every request is ignored. Its end listener checks
        // view.isPressed() again and starts the release if it is needed.
        if(state == STATE_ANIMATING_PRESSED) return;
        if(pressed && state == STATE_PRESSED) return;
        if(!pressed && (state == STATE_IDLE || state == STATE_ANIMATING_RELEASED)) return;

        // cancel() on the old animator runs its end listener, which writes the state. The new
        // animation sets the state after this, so its value is the one that stays.
        if(animator != null) {
            animator.cancel();
            animator = null;
        }

        if(pressed) {
            animateToPressed();
        } else {
            animateToReleased();
        }

        // Both animateToPressed() and animateToReleased() must have assigned animator before this
        // line.
        animator.addUpdateListener(this);

        // Let the view follow the animation as well
        if (view instanceof ValueAnimator.AnimatorUpdateListener) {
            animator.addUpdateListener((ValueAnimator.AnimatorUpdateListener) view);
        }

        animator.start();
    }

    private void animateToPressed() {
        // Starts from the last animated scale and color, so a reversal continues from where the
        // previous animation stopped.
        animator = ValueAnimator.ofPropertyValuesHolder(
                PropertyValuesHolder.ofFloat("PROP_SCALE", currentScale, 1f),
                PropertyValuesHolder.ofObject("PROP_COLOR", COLOR_EVALUATOR, currentColor, 0x77000000));

        // Created once and reused by every later press animator.
        if(pressEndListener == null) {
            pressEndListener = new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (listener != null) {
                        listener.onPressed(view);
                    }
                    // Set only after the callback runs. A release that arrived during the
                    // animation was ignored, so it is started here if the view is no longer
                    // pressed.
                    state = STATE_PRESSED;

                    if (!view.isPressed()) {
                        animateTo(false);
                    }
                }
            };
        }

        state = STATE_ANIMATING_PRESSED;
        animator.addListener(pressEndListener);
        animator.setInterpolator(new FastOutSlowInInterpolator());
    }

    private void animateToReleased() {
        animator = ValueAnimator.ofPropertyValuesHolder(
                PropertyValuesHolder.ofFloat("PROP_SCALE", currentScale, 1f),
                PropertyValuesHolder.ofObject("PROP_COLOR", COLOR_EVALUATOR, currentColor, 0));

        if(releaseEndListener == null) {
            releaseEndListener = new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if(listener != null) {
                        listener.onReleased(view);
                    }
                    state = STATE_IDLE;
                }
            };
        }

        state = STATE_ANIMATING_RELEASED;
        animator.addListener(releaseEndListener);
        animator.setInterpolator(new LinearOutSlowInInterpolator());
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * A non-null listener turns the feedback on. Passing null leaves enabled as it was.
     */
    public void setListener(PressStateListener listener) {
        if(listener != null) {
            this.enabled = true; // auto enable
        }
        this.listener = listener;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // The keys must match the property names given to the PropertyValuesHolder objects above.
        currentColor = (Integer) animation.getAnimatedValue("PROP_COLOR");
        currentScale = (Float) animation.getAnimatedValue("PROP_SCALE");
    }

    public int getColor() {
        return currentColor;
    }

    public float getScale() {
        return currentScale;
    }
}
