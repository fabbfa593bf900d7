/*
 * Acts as a non-drawing spacer at run time, but in the layout editor fills itself with a random
 * bright colour so its bounds are easy to see.
 */
package com.library.controlcenter.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

public class ColoredSpace extends View {
    /**
     * Seed 0, so editor colours follow the same sequence each time the class loads.
     */
    private static final Random random = new Random(0);

    public ColoredSpace(Context context) {
        this(context, null);
    }

    public ColoredSpace(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        // Repeats the draw flag that init already set through the three-argument constructor.
        if(!isInEditMode()) {
            setWillNotDraw(true);
        } else {
            setWillNotDraw(false);
        }
    }

    public ColoredSpace(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ColoredSpace(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        if (!isInEditMode()) {
            setWillNotDraw(true);
        } else {
            // Hue 0 to 360, saturation 0.75 to 1.0, full brightness, so the colours stay vivid.
            float[] hsv = new float[]{
                    random.nextFloat() * 360f,
                    0.75f + random.nextFloat() / 4f,
                    1.0f
            };
            setBackgroundColor(Color.HSVToColor(hsv));
            setWillNotDraw(false);
        }
    }
}
