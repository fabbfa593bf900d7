// Stand-in for Facebook Audience Network (not served): the small "AdChoices" label of an ad.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

public class AdChoicesView extends TextView {

    public AdChoicesView(Context context, NativeAd nativeAd, boolean expandable) {
        super(context);
        setText("AdChoices");
        setTextSize(10);
        setTextColor(Color.GRAY);
    }
}
