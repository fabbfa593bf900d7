package com.library.controlcenter.views.constraint;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;

/**
 * The constraints of one ConstraintLayout at one moment, taken from the live layout or from the
 * layout resource, to be applied later (one per orientation).
 */
public class ConstraintSnapshot {

    private final ConstraintSet constraintSet = new ConstraintSet();

    public void captureFrom(ConstraintLayout layout) {
        constraintSet.clone(layout);
    }

    /**
     * Reads the constraints of the resource's root ConstraintLayout for the current configuration.
     */
    public void loadFrom(Context context, int layoutId) {
        constraintSet.clone(context, layoutId);
    }

    public void setVisibility(int viewId, int visibility) {
        constraintSet.setVisibility(viewId, visibility);
    }

    public void applyTo(ConstraintLayout layout) {
        constraintSet.applyTo(layout);
    }
}
