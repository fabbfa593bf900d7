/*
 * Takes a one-time snapshot of the default display, read from the application context's
 * WindowManager: real metrics, real pixel size, rotation in degrees and a divisor for scaled
 * sizes. Values never change after construction, so a fresh instance is needed to see a rotation.
 */
package com.library.controlcenter.util.record;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;

public final class ScreenMetrics {
    private final DisplayMetrics mDisplayMetrics;
    private final Point mRealSize;
    private final int mRotationDegrees;
    /**
     * Divisor for the scaled getters, 1 from the one-argument constructor; integer division
     * truncates, e.g. 1081 / 2 = 540, and 0 would make those getters throw ArithmeticException.
     */
    private final int mScaleFactor;

    public ScreenMetrics(Context context) {
        this(context, 1);
    }

    public ScreenMetrics(Context context, int scaleFactor) {
        WindowManager windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        mDisplayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getRealMetrics(mDisplayMetrics);

        mRealSize = new Point();
        windowManager.getDefaultDisplay().getRealSize(mRealSize);

        int rotation = windowManager.getDefaultDisplay().getRotation();
        // Surface rotation constants are mapped to degrees; any other value counts as 0.
        switch (rotation) {
            case Surface.ROTATION_90:
                rotation = 90;
                break;
            case Surface.ROTATION_180:
                rotation = 180;
                break;
            case Surface.ROTATION_270:
                rotation = 270;
                break;
            default:
                rotation = 0;
                break;
        }
        mRotationDegrees = rotation;
        mScaleFactor = scaleFactor;
    }

    /**
     * Comes from getRealMetrics, so system bars are included in the size.
     */
    public int getWidth() {
        return mDisplayMetrics.widthPixels;
    }

    public int getHeight() {
        return mDisplayMetrics.heightPixels;
    }

    public int getDensityDpi() {
        return mDisplayMetrics.densityDpi;
    }

    public int getRotationDegrees() {
        return mRotationDegrees;
    }

    public int getRealWidth() {
        return mRealSize.x;
    }

    public int getRealHeight() {
        return mRealSize.y;
    }

    /**
     * Used to size the virtual display and the screenshot bitmap.
     */
    public int getScaledWidth() {
        return mRealSize.x / mScaleFactor;
    }

    public int getScaledHeight() {
        return mRealSize.y / mScaleFactor;
    }
}
