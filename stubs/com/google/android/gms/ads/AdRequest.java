// Stand-in for Google Play services ads (com.google.android.gms.ads.AdRequest), which no registry
// serves: a plain request that carries nothing to a network.
package com.google.android.gms.ads;

public class AdRequest {

    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
