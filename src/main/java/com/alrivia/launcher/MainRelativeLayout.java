/*
 * RelativeLayout that watches touches on their way to its children and, at the start of each
 * gesture, asks its hosting MainLauncherActivity to hide the system UI when a hide is pending. It
 * never consumes touches itself.
 */
package com.alrivia.launcher;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class MainRelativeLayout extends RelativeLayout {

    final MainLauncherActivity activity;

    public MainRelativeLayout(Context context) {
        this(context, null);
    }

    public MainRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MainRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Falls back to null when inflated under any other context, so the touch hook below does
        // nothing.
        if (getContext() instanceof MainLauncherActivity) {
            activity = (MainLauncherActivity) getContext();
        } else {
            activity = null;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {

        // Only the first finger down of a gesture triggers the check.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {

            if (activity != null && activity.isSystemUiHidePending()) {
                activity.hideSystemUi();
            }
        }

        return super.onInterceptTouchEvent(event);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }
}
