/*
 * Reports to a one-shot listener when this layout has settled. A layout pass that changes nothing
 * notifies at once, while a pass that changes bounds schedules the notice 200 ms later. Each
 * dispatch clears the listener, so each setSettledListener call yields at most one
 * onLayoutSettled.
 */
package com.alrivia.launcher.ui.view;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.util.Log;

public class AppTabCustomLayout extends ConstraintLayout {
    private AppTabCustomLayout.LayoutSettledListener settledListener;
    /**
     * Delayed settle notice, which removes any other queued copies of itself before dispatching.
     */
    private Runnable settleRunnable = new Runnable() {
        @Override
        public void run() {
            removeCallbacks(this);
            if (settledListener != null) {
                dispatchSettled();
            }
        }
    };

    public AppTabCustomLayout(Context context) {
        super(context);
    }

    public AppTabCustomLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppTabCustomLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        Log.d("ATConstraintLayout", "onLayout performed: " + changed);
        if (!changed) {
            dispatchSettled();
        } else {
            // Each changed pass queues another copy. dispatchSettled removes them all, so only the
            // first copy to run, or an unchanged pass, notifies.
            postDelayed(settleRunnable,200L);
        }
    }

    private void dispatchSettled() {
        removeCallbacks(settleRunnable);
        if (settledListener != null) settledListener.onLayoutSettled();
        // Cleared after notifying so later layout passes stay silent until a new listener is set.
        settledListener = null;
    }

    @Override
    public void requestLayout() {
        super.requestLayout();
        Log.d("ATConstraintLayout", "requestLayout "+isInLayout());
    }

    public AppTabCustomLayout setSettledListener(LayoutSettledListener listener) {
        Log.d("ATConstraintLayout", "setLayoutSettledListener "+listener);
        settledListener = listener;
        return this;
    }

    public interface LayoutSettledListener {
        void onLayoutSettled();
    }
}
