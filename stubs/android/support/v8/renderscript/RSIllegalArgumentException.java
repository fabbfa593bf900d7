package android.support.v8.renderscript;

/** Stand-in for the RenderScript support library's RSIllegalArgumentException. */
public class RSIllegalArgumentException extends RuntimeException {
    public RSIllegalArgumentException(String message) {
        super(message);
    }
}
