package com.alrivia.launcher.ui.view.feedback;

import android.view.View;

/**
 * Holds the callback interface used by {@link ScaleColorFeedback}.<br>
 * <strong>NOTE</strong>: {@link ScaleColorFeedback} only animates once it has been enabled through
 * {@link ScaleColorFeedback#setEnabled(boolean)} with {@code true} or by setting a non-null listener.
 */
public interface PressFeedbackHost {
    /**
     * Implement this to get the callbacks for press events
     *  after animating to pressed state
     *  and after animating to released state.
     */
    interface PressStateListener {
        /**
         * The callback for animation ending of scale and color when animation to pressed.
         * @param view the host
         */
        void onPressed(View view);

        /**
         * The callback for animation ending of scale and color when animation to released.
         * @param view the host
         */
        void onReleased(View view);
    }
}
