/*
 * Draws a chevron that appears and bends downward as setProgress rises; onDraw never calls super,
 * so any image set on this ImageView is not drawn. The line runs from the top-left through the
 * horizontal centre to the top-right, with the middle point pushed down by an offset taken from
 * the progress.
 */
package com.library.controlcenter.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class DragOutThumb extends AppCompatImageView {

    private Paint strokePaint;
    private Path arrowPath;

    private float progress = 0f;
    private float alpha;
    private int offset;
    /**
     * Stroke width in px, also the inset of the chevron ends and a factor in the offset.
     */
    int strokeWidth = 15;

    public DragOutThumb(Context context) {
        super(context);
        initPaint();
    }

    public DragOutThumb(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public DragOutThumb(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    private void initPaint() {
        strokePaint = new Paint();
        strokePaint.setColor(Color.BLACK);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setDither(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        // Starts fully transparent, so nothing shows before the first setProgress.
        strokePaint.setAlpha(0);
        strokePaint.setAntiAlias(true);

        arrowPath = new Path();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        arrowPath.reset();
        // Ends are inset by a full stroke width so the round caps stay inside the view.
        arrowPath.moveTo(strokeWidth, strokeWidth);
        arrowPath.lineTo(getWidth() / 2, strokeWidth + offset);
        arrowPath.lineTo(getWidth() - strokeWidth, strokeWidth);
        canvas.drawPath(arrowPath, strokePaint);
        arrowPath.reset();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Keeps the pivot at the centre after each layout, so scale or rotation set on the view
        // turns about its middle.
        setPivotX(getWidth() / 2);
        setPivotY(getHeight() / 2);
    }

    /**
     * Below 0.6 the chevron is hidden, from 0.6 to 0.8 it fades in, and from 0.8 upward it is
     * opaque and bends, e.g. progress 1.0 gives an offset of 0.2*5*15*1.5 = 22px.
     */
    public void setProgress(float progress) {
        this.progress = progress;
        if (progress < 0.8f) {
            this.offset = 0;
            this.alpha = Math.max(0f, 1f + (progress - 0.8f) * 5f);
        } else {
            this.offset = (int) ((progress - 0.8f) * 5f * strokeWidth * 1.5f);
            this.alpha = 1f;
        }
        // e.g. progress 0.7 gives alpha 0.5, painted as 127.
        strokePaint.setAlpha((int) (alpha * 255));
        invalidate();
    }
}
