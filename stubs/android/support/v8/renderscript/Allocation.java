package android.support.v8.renderscript;

import android.graphics.Bitmap;

/**
 * Stand-in for the RenderScript support library's Allocation: the ARGB pixels of a bitmap, held
 * in Java memory.
 */
public class Allocation {

    final int width;
    final int height;
    final int[] pixels;

    private Allocation(int width, int height) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static Allocation createFromBitmap(RenderScript rs, Bitmap bitmap) {
        rs.checkAlive();
        if (bitmap.getWidth() < 1 || bitmap.getHeight() < 1) {
            throw new RSIllegalArgumentException("Bitmap has no pixels");
        }
        Allocation allocation = new Allocation(bitmap.getWidth(), bitmap.getHeight());
        bitmap.getPixels(allocation.pixels, 0, allocation.width, 0, 0, allocation.width, allocation.height);
        return allocation;
    }

    /**
     * Returns RGBA_8888 for every bitmap here, unlike RenderScript, where the bitmap's config sets
     * the element (RGB_565 gives RGB_565).
     */
    public Element getElement() {
        return Element.RGBA_8888;
    }

    public void copyTo(Bitmap bitmap) {
        if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
            throw new RSIllegalArgumentException("Bitmap size does not match the allocation");
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }
}
