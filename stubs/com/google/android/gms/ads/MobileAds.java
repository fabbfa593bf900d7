// Stand-in for Google Play services ads (com.google.android.gms.ads.MobileAds): there is no ad
// network behind it, so initialising only logs.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {

    public static void initialize(Context context) {
        Log.i("MobileAds", "initialized for " + context.getPackageName() + " (stand-in)");
    }
}
