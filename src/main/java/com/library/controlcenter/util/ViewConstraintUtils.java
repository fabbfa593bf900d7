package com.library.controlcenter.util;

import android.view.View;

import com.library.controlcenter.views.constraint.ConstraintSnapshot;

public class ViewConstraintUtils {

    public static boolean hasFlag(int value, int flag) {
        return (value & flag) == flag;
    }

    public static boolean hasAnyFlag(int value, int[] flags) {
        for (int flag : flags) {
            if (hasFlag(value, flag)) return true;
        }
        return false;
    }

    /**
     * Degrees an image taken at display rotation {@code from} (a Surface.ROTATION_* value) turns
     * to stay upright at rotation {@code to}.
     */
    public static float rotationDifference(int from, int to) {
        return ((from - to + 4) % 4) * 90f;
    }

    /**
     * Writes the views' current visibility into the snapshot, so applying it keeps them as they
     * are. Null views are skipped.
     */
    public static void applyVisibilityTo(ConstraintSnapshot snapshot, View[] views) {
        for (View view : views) {
            if (view != null) snapshot.setVisibility(view.getId(), view.getVisibility());
        }
    }

    public static void applyVisibility(ConstraintSnapshot snapshot, View[]... groups) {
        for (View[] views : groups) {
            applyVisibilityTo(snapshot, views);
        }
    }
}
