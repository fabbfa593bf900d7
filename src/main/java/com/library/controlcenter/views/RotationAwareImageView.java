/*
 * Scales its drawable to fill the view's measured size when the scale type is MATRIX and keeps
 * that fit across display rotations. updateMatrix records the current display rotation and builds
 * a pure scale matrix from measured size over intrinsic drawable size; it runs when a drawable is
 * set or the scale type switches to MATRIX. onMeasure then compares the display rotation with the
 * one last applied and, on a change, rebuilds the matrix from the stored scale plus a rotation and
 * an offset.
 */
package com.library.controlcenter.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.library.controlcenter.util.ViewConstraintUtils;

public class RotationAwareImageView extends AppCompatImageView {

    // We keep a cached Matrix object so that we don't allocate every time the drawable's
    // bounds change.
    private final Matrix transformMatrix = new Matrix();
    private final RectF imageBounds = new RectF();
    /**
     * lastRotation is the rotation the current matrix was built for; displayRotation is the
     * rotation at the time the scale was computed and stays fixed until updateMatrix runs again.
     */
    private int lastRotation;
    private int displayRotation;
    // Float scale x + scale y keep track of the last matrix scale factor we applied.
    private float scaleX;
    private float scaleY;

    public RotationAwareImageView(Context context) {
        super(context);
    }

    public RotationAwareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RotationAwareImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Only the MATRIX scale type uses the custom matrix; other types leave sizing to
        // ImageView.
        if (getScaleType() == ScaleType.MATRIX) {
            updateMatrix();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Re-applies the stored scale, rotated by the change in display rotation
        // since the matrix was last set up.
        if (getDrawable() != null && getScaleType() == ScaleType.MATRIX) {
            if (lastRotation != getDisplay().getRotation()) {
                imageBounds.set(getDrawable().getBounds());
                transformMatrix.reset();
                transformMatrix.preScale(scaleX, scaleY);
                // Rotates about the view's centre by the angle between the rotation at scale time
                // and the current one.
                transformMatrix.postRotate(
                        ViewConstraintUtils.rotationDifference(displayRotation,
                                getDisplay().getRotation()),
                        (getMeasuredWidth() / 2),
                        (getMeasuredHeight() / 2));
                lastRotation = getDisplay().getRotation();
                // Mapping the drawable bounds through the matrix finds where the image lands;
                // translating by that rect's left and top puts its corner back at the view's
                // origin.
                transformMatrix.mapRect(imageBounds);
                transformMatrix.postTranslate(-imageBounds.left, -imageBounds.top);
                setImageMatrix(transformMatrix);
            }
        }
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        // The old type must be read before super.setScaleType changes it, and only a switch into
        // MATRIX recomputes the scale.
        boolean update = false;
        if (getScaleType() != ScaleType.MATRIX &&
                scaleType == ScaleType.MATRIX) {
            update = true;
        }
        super.setScaleType(scaleType);
        if (update)
            updateMatrix();
    }

    private void updateMatrix() {
        if (getDisplay() != null) {
            displayRotation = getDisplay().getRotation();
            lastRotation = displayRotation;
        }
        transformMatrix.reset();
        if (getDrawable() != null) {
            // Stretch factors per axis, for example a 400x200 view over a 100x100 drawable gives
            // scaleX 4 and scaleY 2.
            scaleX = getMeasuredWidth() / (float) getDrawableWidth();
            scaleY = getMeasuredHeight() / (float) getDrawableHeight();
            transformMatrix.preScale(scaleX, scaleY);
            setImageMatrix(transformMatrix);
        }
    }

    private int getDrawableWidth() {
        return getDrawable().getIntrinsicWidth();
    }

    private int getDrawableHeight() {
        return getDrawable().getIntrinsicHeight();
    }

}
