/*
 * Draws a blurred crop of a wallpaper bitmap, shifted left by the scroll offset and the parent's
 * start padding, optionally clipped to a rounded rectangle, and covered by a translucent overlay
 * paint. The blurred crop is rebuilt during a draw after setWallpaperBitmap clears it or after the
 * canvas size changes. The overlay color comes from the launcher style preference, and refresh
 * re-reads it.
 */
package com.alrivia.launcher.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.alrivia.launcher.util.AppPreferences;
import com.alrivia.launcher.util.BlurUtils;
import com.alrivia.launcher.util.DisplayUtils;

public class BlurWallpaperView extends android.support.v7.widget.AppCompatImageView {

    private String tag = "BlurWallpaperView";
    private boolean roundedCorners;

    private Bitmap wallpaper;
    private Bitmap blurredBitmap;
    private Paint overlayPaint;

    private RectF clipRect;
    private Path clipPath;

    private int leftScroll;
    /**
     * A value of -1 means not yet read. The parent's start padding is fetched on the first draw
     * and then kept.
     */
    private int parentPaddingStart = -1;

    public BlurWallpaperView(Context context) {
        super(context);
        initPaint();
    }

    public BlurWallpaperView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    /**
     * Last canvas size seen, which canvasSizeChanged updates while it compares.
     */
    final Point canvasSize = new Point();
    @Override
    protected void onDraw(Canvas canvas) {
        // Check for new dimensions
        if ((canvasSizeChanged(canvas) || blurredBitmap == null) && wallpaper != null) {
               // canvasSizeChanged runs first in the condition on every draw, so the stored size
               // stays current even while blurredBitmap is null. A null blur result is retried on
               // the next draw.
               blurredBitmap = blurWallpaper(wallpaper);
        }

        if (parentPaddingStart == -1) updatePaddingStart();

        if (roundedCorners) {
            // The rectangle and path are built once from the first rounded draw's canvas size,
            // with a 27 dp corner radius, and are reused afterwards.
            if (clipRect == null)
                clipRect = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());

            if (clipPath == null) {
                clipPath = new Path();
                int rounding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 27, getResources().getDisplayMetrics());
                clipPath.addRoundRect(clipRect,rounding,rounding, Path.Direction.CW);
                clipPath.close();
            }

            if (clipPath != null) canvas.clipPath(clipPath);
        }

        if (blurredBitmap != null) {
            // Shifts the bitmap left by the scroll plus the padding; for example, a scroll of 300
            // and a padding of 16 draw it at x = -316.
            canvas.drawBitmap(blurredBitmap, -leftScroll - parentPaddingStart,0f,null);
        }

        canvas.drawPaint(overlayPaint);
    }

    private void initPaint() {
        overlayPaint = new Paint();
        // Style value 1 selects black at 60% alpha, and any other value selects light grey at
        // alpha 125.
        if (AppPreferences.getLauncherStyle(getContext()) == 1)
            overlayPaint.setColor(Color.argb(153,0,0,0)); // 153 = 60%
        else
            overlayPaint.setColor(Color.argb(125,220,220,220));
    }

    private boolean canvasSizeChanged(Canvas canvas) {
        if (!(canvasSize.x == canvas.getWidth() && canvasSize.y == canvas.getHeight())) {
            Log.e("BWV", "New canvas size!! " + canvas.getWidth() + "," + canvas.getHeight());
            canvasSize.x = canvas.getWidth();
            canvasSize.y = canvas.getHeight();
            return true;
        } else return false;
    }

    public void refresh() {
        initPaint();
        invalidate();
    }

    /*
     * PUBLIC USER METHODS
     */

    public void setRoundedCorners(boolean roundedCorners) {
        this.roundedCorners = roundedCorners;
    }

    public void setWallpaperBitmap(Bitmap bitmap) {
        wallpaper = bitmap;
        // Clearing the cached blur makes the next draw rebuild it, but no invalidate is issued
        // here.
        blurredBitmap = null;
    }

    private void updatePaddingStart() {
        parentPaddingStart = ((View) getParent()).getPaddingStart();
    }

    public void setLeftScroll(int left) {
        leftScroll = left;
        invalidate();
    }

    /*
     * Other
     */

    private Bitmap blurWallpaper(Bitmap bitmap) {
        Bitmap blur = BlurUtils.blurBitmap(bitmap, 8, 20f, getContext());
        if (blur == null)
            return null;

        // Get part to return
        int excessWidth = blur.getWidth() - DisplayUtils.getDisplayWidth(getContext());
        Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point realDisplay = new Point();
        display.getRealSize(realDisplay);
        int toGetWidth = realDisplay.x;
        int toGetHeight = realDisplay.y;
        int[] locations = new int[2];
        getLocationOnScreen(locations);

        try {
            // The crop starts at half the width by which the blur exceeds the display width (a
            // blur of 1200 on a 1080 display gives x = 60) and at this view's screen y. It spans
            // the real display width and reaches the display bottom. An out-of-range crop throws
            // IllegalArgumentException and yields null, leaving only the overlay drawn.
            return Bitmap.createBitmap(blur, excessWidth / 2, locations[1], toGetWidth, toGetHeight - locations[1]);
        } catch (IllegalArgumentException e) {}

        return null;
    }

}
