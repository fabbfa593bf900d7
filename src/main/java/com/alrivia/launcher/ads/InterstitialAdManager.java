package com.alrivia.launcher.ads;

import android.content.Context;

import com.google.android.gms.ads.c_2;
import com.google.android.gms.ads.h;
import com.google.android.gms.ads.i;

public class InterstitialAdManager {
    private h interstitial;
    private Context context;
    private String placementId;
    private String adUnitId;

    public InterstitialAdManager(Context context, String placementId, String adUnitId) {
        this.context = context;

        this.placementId = placementId;
        this.adUnitId = adUnitId;
    }

    public void initAndLoad() {
        // initAndLoad runs this before the first loadAd. Later loads call loadAd directly.
        i.a(context);

        loadAd();
    }

    public void release() {

    }

    /**
     * Each call builds a new instance and replaces the held one. The listener reads the field, so
     * it acts on whichever instance is current.
     */
    public void loadAd() {
        interstitial = new h(context);
        interstitial.a(adUnitId);

        c_2 adRequest = new c_2.a_2().a();
        interstitial.a(adRequest);

        interstitial.a(new com.google.android.gms.ads.a_2() {
            @Override
            public void a(int i) {
                com.debug.log.Logger.log("onAdFailedToLoad: " + i);
                super.a(i);
            }

            @Override
            public void a() {
                super.a();
                interstitial.a();
            }
        });
    }
}
