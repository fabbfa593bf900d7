package com.alrivia.launcher;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyCanvas;

/**
 * Test host only: Robolectric's legacy canvas throws (a negative arraycopy length) when a bitmap
 * reaching outside a bitmap-backed canvas is drawn on it, as the blurred wallpaper strips are
 * while the open folder's background copies the window. This skips such a draw instead. (Native
 * graphics draw it, but there View.startDragAndDrop never starts a drag.)
 */
@Implements(Canvas.class)
public class HomeLegacyCanvasShadow extends ShadowLegacyCanvas {

    @Implementation
    @Override
    protected void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
        try {
            super.drawBitmap(bitmap, left, top, paint);
        } catch (ArrayIndexOutOfBoundsException outside) {
            // the legacy canvas cannot copy a bitmap that reaches outside it
        }
    }
}
