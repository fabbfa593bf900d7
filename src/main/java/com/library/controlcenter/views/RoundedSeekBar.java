package com.library.controlcenter.views;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * SeekBar with its inner range fixed at 0-10000, while callers work in a coarser "rounded" range
 * from 0 to roundedMax.
 */
public class RoundedSeekBar extends AppCompatSeekBar {

    public interface OnRoundedProgressChangeListener extends OnSeekBarChangeListener {
        void onRoundedProgressChanged(RoundedSeekBar seekBar, int progress, boolean fromUser);
    }

    private SeekBar.OnSeekBarChangeListener externalListener;
    /**
     * Always the real SeekBar listener; setOnSeekBarChangeListener only stores the external
     * listener it forwards to.
     */
    protected final SeekBar.OnSeekBarChangeListener internalListener
            = new SeekBar.OnSeekBarChangeListener() {

        int progress;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // With roundedMax 15, inner progress 3400 gives round(5.1) = 5.
            this.progress = toRoundedProgress(progress);
            // The rounded callback fires only when the rounded value changes, while
            // onProgressChanged below fires for every inner step.
            if (this.progress != roundedProgress) {
                roundedProgress = this.progress;
                if (externalListener instanceof OnRoundedProgressChangeListener)
                    ((OnRoundedProgressChangeListener) externalListener)
                            .onRoundedProgressChanged(RoundedSeekBar.this, roundedProgress, pendingUserChange);
            }
            // External listeners get pendingUserChange instead of the framework's fromUser flag.
            // It reads true only after markUserChange and is cleared after each callback.
            if (externalListener != null)
                externalListener.onProgressChanged(seekBar, progress, pendingUserChange);
            pendingUserChange = false;
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            if (externalListener != null)
                externalListener.onStartTrackingTouch(seekBar);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (externalListener != null)
                externalListener.onStopTrackingTouch(seekBar);
        }
    };

    private int roundedProgress;
    private int roundedMax;
    /**
     * False while the superclass constructor runs, so setMax calls made during construction go
     * through. Afterwards only 10000 is accepted.
     */
    private boolean maxLocked = false;
    private boolean pendingUserChange;

    public RoundedSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        super.setOnSeekBarChangeListener(internalListener);
        super.setMax(10000);
        maxLocked = true;
    }

    public RoundedSeekBar(Context context) {
        this(context, null);
    }

    public RoundedSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        externalListener = listener;
    }

    /**
     * Used to set volume to the right notch, reflecting external events
     * <p/>
     * Call with care
     *
     * @param progress The rounded progress in range [0, maxProgress]
     */
    synchronized public void setRoundedProgress(int progress) {
        applyRoundedProgress(progress, false);
    }

    public void applyRoundedProgress(int progress, boolean fromUser) {
        progress = android.support.v4.math.MathUtils.clamp(progress, 0, roundedMax);
        // An unchanged rounded value does nothing, so no listener fires.
        if (progress != roundedProgress) {
            this.roundedProgress = progress;
            // Rounded to inner: roundedMax 15 and progress 5 give round(5 / 15 * 10000) = 3333.
            progress = Math.round((float) this.roundedProgress / roundedMax * 10000.0F);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                super.setProgress(progress, fromUser);
            else
                super.setProgress(progress);
        }
    }

    /**
     * Get the mapped progress value
     *
     * @return the mapped progress in the range [0, getRoundedMax()]
     */
    public int getRoundedProgress() {
        return roundedProgress;
    }

    /**
     * Set the max int used in reflecting the progress
     */
    synchronized public void setRoundedMax(int max) {
        // Current progress is not rescaled here; set the rounded progress again after changing the
        // max.
        this.roundedMax = max;
    }

    /**
     * Get the max of the rounded progress range
     */
    public int getRoundedMax() {
        return roundedMax;
    }

    /**
     * Convert inner SeekBar progress to the rounded range
     *
     * @param innerProgress The SeekBar progress in range [0, 10000]
     * @return The rounded progress
     */
    public int toRoundedProgress(int innerProgress) {
        return Math.round(innerProgress / 10000.0F * roundedMax);
    }

    @Override
    synchronized public void setMax(int max) {
        // After construction any value other than 10000 throws IllegalArgumentException.
        if (!maxLocked || max == 10000)
            super.setMax(max);
        else
            throw new IllegalArgumentException("max value cannot be modified - must be equal to INNER_MAX (10000)."
                    + " Use setRoundedMax and setRoundedProgress instead.");
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
    }

    @Override
    public synchronized int getProgress() {
        return super.getProgress();
    }

    @Override
    public synchronized int getMax() {
        return super.getMax();
    }

    /**
     * Should be called before onProgressChanged is called externally.
     */
    protected void markUserChange() {
        pendingUserChange = true;
    }

    /**
     * Progress changes a touch makes are the user's; programmatic ones in between are not.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        markUserChange();
        boolean handled = trackTouch(event);
        pendingUserChange = false;
        return handled;
    }

    /**
     * Moves the bar for a touch.
     */
    protected boolean trackTouch(MotionEvent event) {
        return super.onTouchEvent(event);
    }

}
