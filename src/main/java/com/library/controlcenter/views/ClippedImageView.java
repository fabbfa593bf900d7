/*
 * Draws the image clipped to a band from the top of the canvas down to clipHeight pixels;
 * clipHeight starts at 0, so nothing shows until setClipHeight is called.
 */
package com.library.controlcenter.views;

import android.content.Context;
import android.graphics.Canvas;

public class ClippedImageView extends RotationAwareImageView {

    private int clipHeight;

    public ClippedImageView(Context context, int defStyleAttr) {
        super(context, null, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.clipRect(0, 0, canvas.getWidth(), clipHeight);
        super.onDraw(canvas);
    }

    public void setClipHeight(int clipHeight) {
        this.clipHeight = clipHeight;
        invalidate();
    }
}
