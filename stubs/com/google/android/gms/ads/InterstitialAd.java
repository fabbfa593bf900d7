// Stand-in for Google Play services ads (com.google.android.gms.ads.InterstitialAd). Loading needs
// no network: it completes on the main looper (onAdLoaded, or onAdFailedToLoad without an ad unit
// id). show() puts nothing over the app; it reports opened and closed at once.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd {

    private static final String TAG = "InterstitialAd";

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (adUnitId == null || adUnitId.isEmpty()) {
                    if (listener != null) {
                        listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                    }
                    return;
                }
                loaded = true;
                if (listener != null) {
                    listener.onAdLoaded();
                }
            }
        });
    }

    public void show() {
        if (!loaded) {
            Log.w(TAG, "show() before the ad was loaded");
            return;
        }
        loaded = false;
        Log.i(TAG, "interstitial " + adUnitId + " shown (stand-in: nothing drawn)");
        if (listener != null) {
            listener.onAdOpened();
            listener.onAdClosed();
        }
    }
}
