/*
 * Loads a Google Mobile Ads interstitial for the stored ad unit id and shows it as soon as it has
 * loaded. initAndLoad initializes the SDK with the stored context before the first request. loadAd
 * builds a new InterstitialAd on each call, replacing the previous one.
 */
package com.alrivia.launcher.ads;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

public class InterstitialAdManager {
    private InterstitialAd interstitial;
    private Context context;
    private String placementId;
    private String adUnitId;

    public InterstitialAdManager(Context context, String placementId, String adUnitId) {
        this.context = context;

        this.placementId = placementId;
        this.adUnitId = adUnitId;
    }

    public void initAndLoad() {
        MobileAds.initialize(context);

        loadAd();
    }

    public void release() {

    }

    public void loadAd() {
        interstitial = new InterstitialAd(context);
        interstitial.setAdUnitId(adUnitId);

        AdRequest adRequest = new AdRequest.Builder().build();
        interstitial.loadAd(adRequest);

        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                com.debug.log.Logger.log("onAdFailedToLoad: " + errorCode);
                super.onAdFailedToLoad(errorCode);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // Shown immediately on load, so every successful loadAd call puts an ad on screen;
                // failures are only logged with their error code.
                interstitial.show();
            }
        });
    }
}
