/*
 * Copies children of a ViewGroup, starting at offset, into an array until either runs out;
 * leftover array slots keep their previous values.
 */
package com.alrivia.launcher.roundcorners.utils;

import android.view.View;
import android.view.ViewGroup;

public abstract class ViewUtils {

    public static <T extends View> void collectChildViews(ViewGroup parent, T[] viewArray, int offset) {
        for (int i = 0; i + offset < parent.getChildCount() && i < viewArray.length; i++) {
            viewArray[i] = (T) parent.getChildAt(i + offset);
        }
    }

}
