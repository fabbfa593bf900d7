/*
 * Turns touch events into swipe, tap, touch-up and scroll-end callbacks. createTouchListener wraps
 * a GestureDetectorCompat, with long press turned off, around a GestureHelper. The detector's
 * fling and scroll events set the helper's scrolled flag, and the returned listener uses that flag
 * on ACTION_UP to choose onScrollEnd over onTouchUp. The callbacks' boolean results become the
 * listener's consumed result.
 */
package com.alrivia.launcher.gesture;

import android.content.Context;
import android.support.v4.view.GestureDetectorCompat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class GestureHelper extends GestureDetector.SimpleOnGestureListener
{
    public interface GestureCallback
    {
        boolean onSwipeRight();
        boolean onSwipeLeft();

        boolean onTap();
        boolean onTouchUp();
        boolean onScrollEnd();
    }

    private GestureCallback callback;

    private boolean scrolled;

    public static View.OnTouchListener createTouchListener(Context context, final GestureCallback callback)
    {
        final GestureHelper helper = new GestureHelper(callback);

        final GestureDetectorCompat detector = new GestureDetectorCompat(context, helper);
        detector.setIsLongpressEnabled(false);

        return new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                boolean consumed = detector.onTouchEvent(motionEvent);

                // When the detector consumed the event, for example an up event ending a swipe
                // whose callback returned true, no scroll-end or touch-up callback follows. CANCEL
                // clears the flag without any callback.
                if(consumed)
                    return true;
                else if(helper.scrolled && motionEvent.getAction() == MotionEvent.ACTION_UP)
                {
                    helper.scrolled = false;
                    return helper.callback.onScrollEnd();
                }
                else if(motionEvent.getAction() == MotionEvent.ACTION_UP)
                {
                    helper.scrolled = false;
                    return helper.callback.onTouchUp();
                }
                else if(motionEvent.getAction() == MotionEvent.ACTION_CANCEL)
                    helper.scrolled = false;
                return false;
            }
        };
    }

    public GestureHelper(GestureCallback callback)
    {
        this.callback = callback;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        boolean result = false;

        try
        {
            // A fling counts as vertical when |vy| exceeds 1.5 times |vx|. With vx 1000 and vy
            // 1600 it is vertical (1600 > 1500), so it only marks a scroll and returns false, and
            // the up event then reaches onScrollEnd. With vx 900 and vy 1000 it is not vertical
            // (1000 < 1350), and since 900 passes the 800 px/s threshold it calls onSwipeRight.
            // Horizontal speeds between -800 and 800 also count as a scroll.
            double factor = 1.5;

            // Don't swipe if vertical movement is much larger than horizontal
            if(Math.abs(velocityY) > Math.abs(velocityX) * factor)
            {
                scrolled = true;
                return result;
            }
            else if (velocityX > 800)
            {
                scrolled = false;
                return callback.onSwipeRight();
            }
            else if (velocityX < -800)
            {
                scrolled = false;
                return callback.onSwipeLeft();
            }
            else
                scrolled = true;
        }
        catch (Exception exception)
        {
            Log.e("Fling", "There was an error processing the Fling event:" + exception.getMessage());
        }

        return result;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
        // Marks the gesture as a scroll but returns false, so the detector does not consume the
        // move events.
        scrolled = true;
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e)
    {
        // The detector delivers this only after ruling out a double tap, through its own delayed
        // message rather than on the up event.
        return callback.onTap();
    }
}
