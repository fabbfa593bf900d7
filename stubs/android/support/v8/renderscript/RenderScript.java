package android.support.v8.renderscript;

import android.content.Context;

/**
 * Stand-in for the RenderScript support library (not on Maven Central): a context object for the
 * Java implementations of Allocation and ScriptIntrinsicBlur.
 */
public class RenderScript {

    private boolean destroyed;

    private RenderScript() {
    }

    public static RenderScript create(Context context) {
        return new RenderScript();
    }

    public void destroy() {
        destroyed = true;
    }

    void checkAlive() {
        if (destroyed) {
            throw new RSIllegalArgumentException("RenderScript context was destroyed");
        }
    }
}
