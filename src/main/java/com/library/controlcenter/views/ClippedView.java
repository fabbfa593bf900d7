/*
 * Fills a rounded rectangle with a translucent colour and cuts holes in it where chosen sibling
 * views sit, so those siblings show through. Sibling IDs come from a comma-separated attribute and
 * are resolved to providers on the first draw. Each provider gives a path in its own coordinates,
 * which is shifted into this view's space and merged into one clip path, then cut out with an XOR
 * clip before the fill. Both paths are cached and dropped on each layout.
 */
package com.library.controlcenter.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.library.controlcenter.R;

import java.util.Collection;

public class ClippedView extends View {

    private Paint fillPaint;
    private final RectF viewBounds = new RectF();
    private Path viewPath;
    private Path clipPath;
    /**
     * Providers found among the siblings; as a set, each provider object is kept once.
     */
    private final android.support.v4.util.ArraySet<ClipPathProvider> pathProviders = new android.support.v4.util.ArraySet<>();
    /**
     * Parsed resource IDs, set to null after the first lookup so it runs only once.
     */
    private int[] providerIds;
    /**
     * Corner radius as a fraction of width and height, 0.1 by default.
     */
    private final float roundEdgePercent;
    private Path tempPath;
    int saveCount;

    public interface ClipPathProvider {
        int getLeft();

        int getTop();

        ViewParent getParent();

        Path getClipPath(ClippedView clippedView);
    }

    /**
     * Fallback for a sibling that is not itself a ClipPathProvider: its hole is the plain
     * rectangle of the view's size. Only findPathProviders creates these.
     */
    public static class ViewClipProvider implements ClipPathProvider {
        final View view;
        final Path path;
        final RectF bounds;

        private ViewClipProvider(View view) {
            this.view = view;
            path = new Path();
            bounds = new RectF();
        }

        @Override
        public int getLeft() {
            return view.getLeft();
        }

        @Override
        public int getTop() {
            return view.getTop();
        }

        @Override
        public ViewParent getParent() {
            return view.getParent();
        }

        @Override
        public Path getClipPath(ClippedView clippedView) {
            // Reuses one Path and RectF; left and top of bounds stay 0, so the rectangle is in the
            // view's own coordinates.
            path.reset();
            bounds.right = view.getWidth();
            bounds.bottom = view.getHeight();
            path.addRect(bounds, Path.Direction.CW);
            return path;
        }
    }

    public ClippedView(Context context) {
        this(context, null);
    }

    public ClippedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Drawing is switched off only in the layout editor.
        setWillNotDraw(isInEditMode());

        if (attrs != null) {
            final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ClippedView);
            roundEdgePercent = a.getFloat(R.styleable.ClippedView_clipViewRoundEdgePercent, 0.1f);
            providerIds = parseIds(context, a.getString(R.styleable.ClippedView_clipViewIds));
            // Default 0x82000000 is black with alpha 0x82, 130 of 255.
            int color = a.getColor(R.styleable.ClippedView_clipViewColor, 0x82000000);
            setColor(color);
            a.recycle();
        } else {
            roundEdgePercent = 0.1f;
            setColor(0x82000000);
        }
    }

    /**
     * Replaces the paint; nothing here calls invalidate, so the colour shows on the next draw.
     */
    public void setColor(int color) {
        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(color);
        fillPaint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (providerIds != null) {
            findPathProviders();
        }

        // Built only when at least one provider was found; with none, the fill is drawn unclipped.
        if (clipPath == null && pathProviders.size() > 0) {
            clipPath = new Path();
            collectClipPaths(pathProviders);
        }

        if (viewPath == null) {
            viewPath = new Path();
            viewBounds.left = 0;
            viewBounds.top = 0;
            viewBounds.right = getWidth();
            viewBounds.bottom = getHeight();
            // Radii scale with each side, e.g. a 200 x 100 view at 0.1 gets corners of 20 by 10
            // px.
            viewPath.addRoundRect(viewBounds, roundEdgePercent * getWidth(), roundEdgePercent * getHeight(), Path.Direction.CW);
        }

        saveCount = canvas.save();
        if (clipPath != null) {
            // XOR with the current clip leaves it minus the provider shapes, so the fill skips
            // them.
            canvas.clipPath(clipPath, Region.Op.XOR);
        }
        canvas.drawPath(viewPath, fillPaint);
        canvas.restoreToCount(saveCount);
    }

    private void collectClipPaths(Collection<ClipPathProvider> pathProviders) {
        for (ClipPathProvider provider : pathProviders) {
            // Only providers with the same parent share this view's coordinate space; others are
            // skipped.
            if (provider.getParent() == getParent()) {
                tempPath = provider.getClipPath(this);
                // A provider with no size gives an empty path, which is logged and skipped.
                if (tempPath == null || tempPath.isEmpty()) {
                    Log.e("ClippedView", "inflateClipPathFrom: null was returned from " + provider);
                } else {
                    // Shifts by the position difference, e.g. a provider at left 120 over this
                    // view at left 20 lands 100 px in.
                    clipPath.addPath(tempPath, provider.getLeft() - getLeft(), provider.getTop() - getTop());
                }
            }
        }
        tempPath = null;
    }


    /**
     * Searches the parent only, wrapping plain views in a ViewClipProvider; missing IDs are logged
     * and left out.
     */
    private void findPathProviders() {
        if (!(getParent() instanceof ViewGroup)) {
            throw new IllegalStateException("findPathProviders: this view needs a ViewGroup parent to resolve provided IDs");
        }
        ViewGroup parent = (ViewGroup) getParent();
        for (int id : providerIds) {
            View view = parent.findViewById(id);
            if (view instanceof ClipPathProvider) {
                pathProviders.add((ClipPathProvider) view);
            } else if (view != null) {
                pathProviders.add(new ViewClipProvider(view));
            } else {
                Log.e("ClippedView", "findPathProviders: " + id + " does not exist in same parent");
            }
        }
        providerIds = null;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Drops both cached paths so the next onDraw rebuilds them for the new size and sibling
        // positions.
        viewPath = null;
        clipPath = null;
    }

    /**
     * Splits on commas and trims each name, e.g. "icon_a, icon_b" gives two IDs; unknown names
     * throw, while blank entries stay 0.
     */
    private int[] parseIds(Context context, String idString) {
        if (idString == null || idString.isEmpty()) {
            return null;
        }
        final String[] entries = idString.split(",");
        if (entries.length > 0) {
            final Resources resources = context.getResources();
            final int[] resIds = new int[entries.length];
            for (int i = 0; i < entries.length; i++) {
                final String idEntry = entries[i].trim();
                resIds[i] = resources.getIdentifier(idEntry, "id", context.getPackageName());
                if (resIds[i] == 0 && !idEntry.isEmpty()) {
                    throw new IllegalArgumentException(idEntry + " is not a valid idRes!");
                }
            }
            return resIds;
        }
        return null;
    }
}
