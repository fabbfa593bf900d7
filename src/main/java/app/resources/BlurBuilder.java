/*
 * Downscales and blurs a bitmap through chained calls that share state: load() sets source and
 * clears both done flags, prepare() puts a smaller mutable copy in result, apply() blurs result in
 * place, and get() or getDrawable() first run any step not yet done. downscale() and radius()
 * leave the flags alone, so they only affect a later prepare() or apply().
 */
package app.resources;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * Fluent blur of a bitmap: with(context).load(bitmap).downscale(n).radius(r).prepare().apply()
 * .get(). prepare() scales the image down by the downscale factor, apply() blurs it with a
 * three-pass box blur of the given radius (close to a gaussian blur). A null image gives null.
 */
public class BlurBuilder {

    private final Context context;
    private Bitmap source;
    private Bitmap result;
    private int downscale = 1;
    private int radius = 10;
    private boolean prepared;
    private boolean applied;

    private BlurBuilder(Context context) {
        this.context = context;
    }

    public static BlurBuilder with(Context context) {
        return new BlurBuilder(context);
    }

    public BlurBuilder load(Bitmap bitmap) {
        this.source = bitmap;
        // A new source invalidates earlier work, so get() prepares and blurs again instead of
        // returning the old result.
        prepared = applied = false;
        return this;
    }

    public BlurBuilder load(BitmapDrawable drawable) {
        return load(drawable == null ? null : drawable.getBitmap());
    }

    /**
     * The image is made this many times smaller before blurring (faster, softer).
     */
    public BlurBuilder downscale(int factor) {
        this.downscale = Math.max(1, factor);
        return this;
    }

    public BlurBuilder radius(int radius) {
        this.radius = Math.max(0, radius);
        return this;
    }

    public BlurBuilder prepare() {
        if (source == null) {
            result = null;
        } else {
            // Integer division, floored at one pixel: a 1080x1920 source with downscale 4 gives
            // 270x480, and a 3-pixel-wide source with downscale 4 still gets width 1.
            int width = Math.max(1, source.getWidth() / downscale);
            int height = Math.max(1, source.getHeight() / downscale);
            // The mutable ARGB_8888 copy is what apply() writes into with setPixels, and its
            // 32-bit layout matches the packed ints boxBlur reads.
            result = Bitmap.createScaledBitmap(source, width, height, true)
                    .copy(Bitmap.Config.ARGB_8888, true);
        }
        prepared = true;
        return this;
    }

    public BlurBuilder apply() {
        if (!prepared) prepare();
        if (result != null && radius > 0) {
            int width = result.getWidth();
            int height = result.getHeight();
            int[] pixels = new int[width * height];
            result.getPixels(pixels, 0, width, 0, 0, width, height);
            int[] buffer = new int[pixels.length];
            // Three box passes of about a third of the radius approach one larger blur: radius 10
            // gives boxRadius 3, a 7-pixel window per pass, and radii 1 and 2 still blur with
            // boxRadius 1.
            int boxRadius = Math.max(1, radius / 3);
            // Each pass blurs rows from pixels into buffer, then columns from buffer back into
            // pixels, so the finished image ends in pixels again; apply() does not check applied,
            // so calling it twice blurs twice.
            for (int pass = 0; pass < 3; pass++) {
                boxBlur(pixels, buffer, width, height, boxRadius, true);
                boxBlur(buffer, pixels, width, height, boxRadius, false);
            }
            result.setPixels(pixels, 0, width, 0, 0, width, height);
        }
        applied = true;
        return this;
    }

    public Bitmap get() {
        if (!applied) apply();
        return result;
    }

    public BitmapDrawable getDrawable() {
        Bitmap bitmap = get();
        return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * One box-blur pass along rows (horizontal) or columns, reading in and writing out; each
     * channel becomes the mean of the 2r+1 pixels around it, edges repeated.
     */
    private static void boxBlur(int[] in, int[] out, int width, int height, int r, boolean horizontal) {
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        int window = 2 * r + 1;
        for (int line = 0; line < lines; line++) {
            int alpha = 0, red = 0, green = 0, blue = 0;
            for (int i = -r; i <= r; i++) {
                int pixel = in[index(line, clamp(i, length), width, horizontal)];
                alpha += pixel >>> 24; red += (pixel >> 16) & 0xff; green += (pixel >> 8) & 0xff; blue += pixel & 0xff;
            }
            for (int i = 0; i < length; i++) {
                out[index(line, i, width, horizontal)] = ((alpha / window) << 24) | ((red / window) << 16)
                        | ((green / window) << 8) | (blue / window);
                // Sliding window: after pixel i is written, the pixel entering at i+r+1 is added
                // and the one leaving at i-r is removed, and clamp repeats edge pixels, so each
                // sum always covers exactly window samples.
                int add = in[index(line, clamp(i + r + 1, length), width, horizontal)];
                int remove = in[index(line, clamp(i - r, length), width, horizontal)];
                alpha += (add >>> 24) - (remove >>> 24);
                red += ((add >> 16) & 0xff) - ((remove >> 16) & 0xff);
                green += ((add >> 8) & 0xff) - ((remove >> 8) & 0xff);
                blue += (add & 0xff) - (remove & 0xff);
            }
        }
    }

    private static int clamp(int i, int length) {
        return i < 0 ? 0 : i >= length ? length - 1 : i;
    }

    private static int index(int line, int i, int width, boolean horizontal) {
        return horizontal ? line * width + i : i * width + line;
    }
}
