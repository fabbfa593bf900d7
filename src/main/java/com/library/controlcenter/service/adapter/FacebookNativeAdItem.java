/*
 * Holds the native ad row shown to non-premium users. The constructor creates the ad and starts
 * loading it, and listener callbacks report back through the adapter. A finished load redraws the
 * whole list, and a click closes the panel through the adapter's notification view.
 */
package com.library.controlcenter.service.adapter;

import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;
import com.library.controlcenter.R;
import com.debug.log.Logger;

public class FacebookNativeAdItem extends ListItem {

    private final Context context;
    private final ItemAdapter adapter;

    private NativeAd nativeAd;

    public FacebookNativeAdItem(Context context, ItemAdapter adapter) {
        this.adapter = adapter;
        this.context = context;
        loadAd();
    }

    @Override
    public int getViewType() {
        return R.layout.vh_facebook_native_ad;
    }

    private void loadAd() {
        String placementId = "YOUR_PLACEMENT_ID";
        nativeAd = new NativeAd(context, placementId);

        // Errors and media downloads are ignored, so a failed load never triggers a redraw.
        nativeAd.setAdListener(new NativeAdListener() {
            @Override public void onAdClicked(Ad ad) {
                adapter.notificationView.closePanel();
            }

            @Override public void onError(Ad ad, AdError error) {
            }

            @Override public void onAdLoaded(Ad ad) {
                adapter.notifyDataSetChanged();
            }

            @Override public void onLoggingImpression(Ad ad) {
                Logger.debug("on Logging impression");
            }

            @Override public void onMediaDownloaded(Ad ad) {

            }
        });

        nativeAd.loadAd();
    }

    /**
     * Available as soon as construction ends, possibly before the ad has loaded.
     */
    public NativeAd getNativeAd() {
        return nativeAd;
    }

}
