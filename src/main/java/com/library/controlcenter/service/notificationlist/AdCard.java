/*
 * Native ad row for the notification list. Building the card requests an ad at once; when the ad
 * loads, the listener redraws the adapter row, and a click on the ad closes the host panel. Any
 * two ad cards count as the same unchanged item, so the row is redrawn only by the load callback.
 */
package com.library.controlcenter.service.notificationlist;

import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;
import com.library.controlcenter.R;
import com.debug.log.Logger;

public class AdCard extends CardItem {

    private final NotificationsAdapter adapter;
    private final Context context;
    private NativeAd ad;

    public AdCard(Context context, NotificationsAdapter adapter) {
        this.adapter = adapter;
        this.context = context;
        loadAd();
    }

    @Override public int getLayoutRes() {
        return R.layout.vh_facebook_native_ad;
    }

    private void loadAd() {
        Logger.log("loadNativeAD");
        ad = new NativeAd(context, "YOUR_PLACEMENT_ID");
        /* Listener */
        ad.setAdListener(new NativeAdListener() {
            @Override public void onAdLoaded(Ad ad) {
                // Redraws adapter position 1 only, so the card must sit at index 1 for the loaded
                // ad to appear.
                adapter.notifyItemChanged(1);
            }

            @Override public void onError(Ad ad, AdError adError) {
                // nothing to do
            }

            @Override public void onAdClicked(Ad ad) {
                adapter.host.closePanel();
            }

            @Override public void onLoggingImpression(Ad ad) {
                Logger.log("on Logging impression");
            }

            @Override public void onMediaDownloaded(Ad ad) {
                // nothing to do
            }
        });

        // Request an ad
        ad.loadAd();
    }

    /**
     * Non-null once the constructor returns, though the ad may still be loading or may have failed
     * to load.
     */
    public NativeAd getAd() {
        return ad;
    }


    @Override boolean isSameItem(CardItem other) {
        return other instanceof AdCard;
    }

    @Override boolean isSameContent(CardItem other) {
        return true;
    }
}
