/*
 * A text view that shifts its own layout bounds so it never starts above its parent's top or ends
 * past its parent's right edge, keeping its size.
 */
package com.alrivia.launcher.ui.view;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class ForceInLayoutTextView extends android.support.v7.widget.AppCompatTextView {
    public ForceInLayoutTextView(Context context) {
        super(context);
    }

    public ForceInLayoutTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ForceInLayoutTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void layout(int l, int t, int r, int b) {
        int parentWidth = ((ViewGroup) getParent()).getWidth();
        if (t < 0) {
            // Moving both edges keeps the height, so t = -10, b = 40 becomes t = 0, b = 50.
            b = b - t;
            t = 0;
        }
        if (r > parentWidth) {
            // Likewise for the width: with a parent width of 100, l = 70, r = 120 becomes l = 50,
            // r = 100.
            l = l - (r - parentWidth);
            r = parentWidth;
        }

        super.layout(l, t, r, b);
    }
}
