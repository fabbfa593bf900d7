package com.alrivia.launcher.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

/**
 * Pixel and display size helpers.
 */
public class DisplayUtils {

    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /** Full width of the screen, including any system decoration. */
    public static int getScreenWidth(Display display) {
        Point size = new Point();
        display.getRealSize(size);
        return size.x;
    }

    /** Full height of the screen, including any system decoration. */
    public static int getScreenHeight(Display display) {
        Point size = new Point();
        display.getRealSize(size);
        return size.y;
    }

    /** Width of the area given to apps. */
    public static int getDisplayWidth(Display display) {
        Point size = new Point();
        display.getSize(size);
        return size.x;
    }

    public static int getDisplayWidth(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return getDisplayWidth(windowManager.getDefaultDisplay());
    }
}
