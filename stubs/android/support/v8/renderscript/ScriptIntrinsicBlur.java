package android.support.v8.renderscript;

/**
 * Stand-in for the RenderScript support library's ScriptIntrinsicBlur: a separable Gaussian blur
 * in Java. As in RenderScript, the radius must be in (0, 25] and sigma is 0.4 * radius + 0.6.
 */
public class ScriptIntrinsicBlur {

    private final RenderScript rs;
    private float radius = 5f;
    private Allocation input;

    private ScriptIntrinsicBlur(RenderScript rs) {
        this.rs = rs;
    }

    /**
     * The element argument is ignored in this stub, while RenderScript throws
     * RSIllegalArgumentException for an element other than U8 or U8_4.
     */
    public static ScriptIntrinsicBlur create(RenderScript rs, Element element) {
        rs.checkAlive();
        return new ScriptIntrinsicBlur(rs);
    }

    public void setRadius(float radius) {
        if (radius <= 0 || radius > 25) {
            throw new RSIllegalArgumentException("Radius out of range (0 < r <= 25).");
        }
        this.radius = radius;
    }

    public void setInput(Allocation input) {
        this.input = input;
    }

    public void forEach(Allocation output) {
        rs.checkAlive();
        if (input == null || output.width != input.width || output.height != input.height) {
            throw new RSIllegalArgumentException("Input and output allocations must have the same size");
        }
        float[] kernel = kernel();
        int w = input.width;
        int h = input.height;
        int[] temp = new int[w * h];
        pass(input.pixels, temp, w, h, kernel, true);
        pass(temp, output.pixels, w, h, kernel, false);
    }

    private float[] kernel() {
        int r = (int) Math.ceil(radius);
        float sigma = 0.4f * radius + 0.6f;
        float[] kernel = new float[2 * r + 1];
        float sum = 0;
        for (int i = -r; i <= r; i++) {
            float weight = (float) Math.exp(-(i * i) / (2f * sigma * sigma));
            kernel[i + r] = weight;
            sum += weight;
        }
        for (int i = 0; i < kernel.length; i++) {
            kernel[i] /= sum;
        }
        return kernel;
    }

    private static void pass(int[] src, int[] dst, int w, int h, float[] kernel, boolean horizontal) {
        int r = kernel.length / 2;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float alpha = 0, red = 0, green = 0, blue = 0;
                for (int k = -r; k <= r; k++) {
                    int sx = horizontal ? Math.min(w - 1, Math.max(0, x + k)) : x;
                    int sy = horizontal ? y : Math.min(h - 1, Math.max(0, y + k));
                    int pixel = src[sy * w + sx];
                    float weight = kernel[k + r];
                    alpha += weight * (pixel >>> 24);
                    red += weight * ((pixel >> 16) & 0xff);
                    green += weight * ((pixel >> 8) & 0xff);
                    blue += weight * (pixel & 0xff);
                }
                dst[y * w + x] = (Math.round(alpha) << 24) | (Math.round(red) << 16) | (Math.round(green) << 8) | Math.round(blue);
            }
        }
    }
}
