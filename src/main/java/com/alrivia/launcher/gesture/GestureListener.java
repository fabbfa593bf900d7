/*
 * Routes both flings and scrolls to one abstract handleGesture with the down event and the current
 * event, dropping velocities and distances; the final overrides keep subclasses from handling the
 * two separately.
 */
package com.alrivia.launcher.gesture;

import android.view.GestureDetector;
import android.view.MotionEvent;

public abstract class GestureListener extends GestureDetector.SimpleOnGestureListener
{
    @Override
    public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        return handleGesture(e1, e2);
    }

    @Override
    public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
        return handleGesture(e1, e2);
    }

    public abstract boolean handleGesture(MotionEvent e1, MotionEvent e2);
}
