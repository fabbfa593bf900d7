/*
 * Fills its bounds with a rounded rectangle in one paint color, with a radius chosen so the ends
 * form full half-circles. On each draw, the bounds are copied into rect, computeCornerRadius may
 * reshape rect to suit the orientation and returns the radius, and then the shape is painted.
 * Alpha and the color filter are stored in fields for the getters and pushed into the paint.
 */
package com.alrivia.launcher.ui.view;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class RoundRectDrawable
    extends Drawable {
    private int alpha = 255;
    private int color = -50384;
    private ColorFilter colorFilter = null;
    /**
     * Only 1, 2 and 3 are valid. Any other value throws, but only when drawing.
     */
    private int orientation = 3;
    private boolean keepSquare = false;
    private final RectF rect = new RectF();
    private final Paint paint = new Paint();

    public RoundRectDrawable() {
        paint.setColor(color);
    }

    @Override
    public void draw(final Canvas canvas) {
        // Reloaded from the bounds on every draw, because computeCornerRadius changes rect in
        // place.
        rect.set(getBounds());
        final float cornerRadius = computeCornerRadius();
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
    }

    private float computeCornerRadius() {
        switch (orientation) {
            // For a rect narrower than it is tall, the width is extended beyond the bounds. The
            // radius is half the height, so the top and bottom round fully.
            case 1:
                if (rect.width() < rect.height()) {
                    final float sizeDifference = rect.height() - rect.width();
                    rect.right += sizeDifference;
                    rect.left -= sizeDifference / 2;
                } else {
                    squareBounds();
                }
                return rect.height() / 2;
            case 2:
                // The vertical counterpart of case 1. A rect shorter than it is wide is extended
                // in height, and the radius is half the width.
                if (rect.height() < rect.width()) {
                    final float sizeDifference = rect.width() - rect.height();
                    rect.bottom += sizeDifference;
                    rect.top -= sizeDifference / 2;
                } else {
                    squareBounds();
                }
                return rect.width() / 2;
            case 3:
                squareBounds();
                // A radius of half the shorter side gives a circle for square bounds and a pill
                // otherwise.
                return Math.min(rect.width() / 2, rect.height() / 2);
            default:
                throw new IllegalStateException("Invalid orientation value.");
        }
    }

    /**
     * Only acts when keepSquare is set. It trims the longer side to a centered square. For
     * example, bounds from 0 to 100 wide and 60 tall give left 20 and right 80.
     */
    private void squareBounds() {
        if (keepSquare) {
            if (rect.width() > rect.height()) {
                rect.left = (rect.width() - rect.height()) / 2;
                rect.right = rect.left + rect.height();
            } else if (rect.height() > rect.width()) {
                rect.top = (rect.height() - rect.width()) / 2;
                rect.bottom = rect.top + rect.width();
            }
        }
    }

    @Override
    public void setAlpha(final int alpha) {
        this.alpha = alpha;
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(final ColorFilter colorFilter) {
        this.colorFilter = colorFilter;
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // The rounded corners leave the bounds partly uncovered.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getAlpha() {
        return alpha;
    }

    @Override
    public ColorFilter getColorFilter() {
        return colorFilter;
    }

    /**
     * Returns this for chaining. The value is not checked until the next draw.
     */
    public RoundRectDrawable setOrientation(final int orientation) {
        this.orientation = orientation;
        return this;
    }
}
