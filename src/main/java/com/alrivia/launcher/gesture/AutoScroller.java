/*
 * Fires onAutoScroll with a stored direction after a fixed delay, on the Handler of the thread
 * that created the instance. setDirection starts the timer when the direction changes, and stop
 * cancels it. After firing, runScroll clears the direction unless it is retained and reschedules
 * only when repeating. The one-argument constructor uses 600 ms, a single shot and no retention.
 */
package com.alrivia.launcher.gesture;

import android.os.Handler;

public class AutoScroller
{
    public interface AutoScrollCallback
    {
        void onAutoScroll(int direction);
    }

    private final Handler handler = new Handler();
    private final Runnable scrollTask = new Runnable()
    {
        @Override
        public void run()
        {
            runScroll();
        }
    };

    private int currentDirection = 0; // 0 means no direction
    private final int delayMillis; // delay between each scroll event
    private final boolean repeating; // reschedule after each scroll

    private final boolean retainDirection;

    private AutoScrollCallback callback;

    public AutoScroller(AutoScrollCallback callback)
    {
        this.callback = callback;
        this.delayMillis = 600;
        this.repeating = false;
        this.retainDirection = false;
    }

    public AutoScroller(AutoScrollCallback callback, int delayMillis, boolean repeating, boolean retainDirection)
    {
        this.delayMillis = delayMillis;
        this.repeating = repeating;
        this.callback = callback;
        this.retainDirection = retainDirection;
    }

    // returns whether a new scroll timeout was started
    public boolean setDirection(int direction)
    {
        if(direction == 0)
        {
            stop();
            return false;
        }

        // Repeating the current direction neither restarts nor delays the timer: setDirection(1)
        // at 0 ms and again at 300 ms still fires at 600 ms with the default delay.
        if(direction == currentDirection)
            return false;

        stop();
        currentDirection = direction;
        schedule();

        return true;
    }

    private void runScroll()
    {
        callback.onAutoScroll(currentDirection);

        // Clearing the direction lets a later setDirection with the same value start a new timer.
        if(!retainDirection)
            currentDirection = 0;

        if(repeating)
            schedule();
    }

    private void schedule()
    {
        handler.postDelayed(scrollTask, delayMillis);
    }

    public void stop()
    {
        handler.removeCallbacks(scrollTask);
        currentDirection = 0;
    }
}
