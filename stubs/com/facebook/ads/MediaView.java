// Stand-in for Facebook Audience Network (not served): the view a native ad's media fills.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class MediaView extends RelativeLayout {

    public MediaView(Context context) {
        super(context);
    }

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MediaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** The stand-in ad's media is a plain grey area. */
    void showMedia() {
        setBackgroundColor(Color.LTGRAY);
    }

    void clearMedia() {
        setBackground(null);
    }
}
