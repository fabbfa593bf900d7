/*
 * A linear layout that paints the empty strips to the left of its first child and to the right of
 * its last child in a colour from resources. All three constructors share one init, which turns on
 * drawing and builds the paint.
 */
package com.alrivia.launcher.slidingpanel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.alrivia.ios.launcher.R;
import com.alrivia.launcher.util.DisplayUtils;

public class BackgroundLayout extends LinearLayout {

    Paint backgroundPaint;
    private int sideWidth;
    private final int offset = 0;
    private boolean drawEnabled = false;

    public BackgroundLayout(final Context context) {
        super(context);
        init();

    }

    public BackgroundLayout(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
        init();
    }

    public BackgroundLayout(final Context context, final AttributeSet attributeSet, final int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        init();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // super.onDraw runs first, so the strips cover the background; children are drawn after
        // onDraw, so they stay on top.
        super.onDraw(canvas);
        drawSideBars(canvas);

    }

    @Override
    protected void onLayout(boolean changed, final int startLeft, final int startTop, final int endRight, final int endBot) {
        super.onLayout(changed, startLeft, startTop, endRight, endBot);

    }

    private void init() {
        // Without this the layout would skip onDraw and the strips would never be painted.
        setWillNotDraw(false);

        sideWidth = DisplayUtils.dpToPx(0);

        backgroundPaint = new Paint();
        backgroundPaint.setColor(getResources().getColor(R.color.sliding_layout_light));
    }

    // Fills the areas left of the first child and right of the last child
    private void drawSideBars(final Canvas canvas) {
        // This needs at least one child: getChildAt returns null when there are none, and the call
        // then throws.
        canvas.drawRect(0, 0, getChildAt(0).getLeft(), getMeasuredHeight(), backgroundPaint);
        // For example, a width of 1080 with the last child ending at 1000 fills the strip from
        // 1000 to 1080.
        canvas.drawRect(getChildAt(getChildCount() - 1).getRight(), 0, getMeasuredWidth(), getMeasuredHeight(), backgroundPaint);

    }

}
