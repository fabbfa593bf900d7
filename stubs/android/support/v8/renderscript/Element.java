package android.support.v8.renderscript;

/** Stand-in for the RenderScript support library's Element: only 8-bit RGBA pixels exist here. */
public class Element {

    static final Element RGBA_8888 = new Element();

    private Element() {
    }

    public static Element U8_4(RenderScript rs) {
        return RGBA_8888;
    }
}
