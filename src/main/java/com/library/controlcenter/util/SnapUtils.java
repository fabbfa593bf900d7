package com.library.controlcenter.util;

public abstract class SnapUtils {

    /**
     * Snaps a value to the nearest point.
     * @param snapPoints given snap points. They have to be sorted in the numerical order and there has to be at least 1 point. One point means that the given value is snapped to that point.
     * @throws IllegalArgumentException if snapPoints are not properly sorted.
     **/
    public static int snapToPoint(int value, int... snapPoints) {
        // An empty array is rejected before any indexing.
        if (snapPoints.length == 0) {
            throw new IllegalArgumentException("snapPoints must have at least 1 value");
        }

        // A single point, or any value below the first point, snaps to the first point.
        if (snapPoints.length == 1 || value < snapPoints[0]) {
            return snapPoints[0];
        }

        int result = 0;

        for (int i = 1; i < snapPoints.length; i++) {
            if (snapPoints[i] < snapPoints[i - 1]) {
                throw new IllegalArgumentException("snapPoints not properly sorted");
            }
            if (value < snapPoints[i]) {
                // Ties go to the lower point. With points 0 and 10, a value of 5 gives 0 and a
                // value of 6 gives 10.
                result = (value - snapPoints[i - 1] > snapPoints[i] - value) ? snapPoints[i] : snapPoints[i - 1];
                break;
            }
            // Last point.
            if (i == snapPoints.length - 1) {
                result = snapPoints[i];
            }
        }

        return result;
    }
}
