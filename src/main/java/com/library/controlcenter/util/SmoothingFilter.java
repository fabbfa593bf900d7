/*
 * Maps a stream of inputs in 0..1 to outputs that change direction without jumping. Rising inputs
 * ease toward 1 from the last low output, and falling inputs scale toward 0 from the last high
 * output.
 */
package com.library.controlcenter.util;

/**
 * Smooths values out.
 */
public final class SmoothingFilter {
    private final float startValue = 0f;
    private final float endValue = 1f;

    private float currentOutput = 0f;
    private float maxInput = 0f;
    private float minInput = 1f;
    private float outputAtMax = 0f;
    private float outputAtMin = 0f;
    private float lastInput = 0f;


    public float filter(float input) {
        // Inputs at or beyond either end pin the range to 0..1 and return the clamped input.
        if (input <= 0f || input >= 1f) {
            resetRange();
            currentOutput = android.support.v4.math.MathUtils.clamp(input, startValue, endValue);
            lastInput = input;
            return currentOutput;
        }

        if (input > maxInput) {
            maxInput = input;
        }
        if (input < minInput) {
            minInput = input;
        }

        if (input > lastInput) {
            // Example after reset(): 0.5 gives 0, 0.75 gives 0.5, 0.6 gives 0.5*0.6/0.75 = 0.4,
            // then 0.8 gives 0.4 + 0.6*(0.2/0.4) = 0.7.
            currentOutput = outputAtMin + (endValue - outputAtMin) * ((input - minInput) / (endValue - minInput));
            maxInput = input;
            outputAtMax = currentOutput;

        } else if (input < lastInput) {
            currentOutput = (outputAtMax * input) / maxInput;
            minInput = input;
            outputAtMin = currentOutput;
        }

        lastInput = input;
        return currentOutput;
    }

    private void resetRange() {
        maxInput = 1f;
        minInput = 0f;
        outputAtMax = endValue;
        outputAtMin = startValue;
    }

    public void reset() {
        maxInput = 0f;
        minInput = 1f;
        currentOutput = 0f;
        outputAtMax = 0f;
        outputAtMin = 0f;
        lastInput = 0f;
    }
}
