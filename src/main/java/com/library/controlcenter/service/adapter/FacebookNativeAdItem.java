package com.library.controlcenter.service.adapter;

import android.content.Context;

import com.facebook.ads.a_2;
import com.facebook.ads.c_2;
import com.facebook.ads.p;
import com.facebook.ads.s;
import com.library.controlcenter.R;
import com.debug.log.Logger;

/**
 * List row for the ad slot; ItemAdapter adds it only for non-premium users and records its index
 * as adPosition.
 */
public class FacebookNativeAdItem extends ListItem {

    private final Context context;
    private final ItemAdapter adapter;

    private p nativeAd;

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
        nativeAd = new p(context, placementId);

        nativeAd.a(new s() {
            @Override public void b(a_2 ad) {
                adapter.service.expand();
            }

            @Override public void a(a_2 ad, c_2 error) {
            }

            @Override public void a(a_2 ad) {
                // No WidgetType maps to this row, so the whole list is refreshed instead of
                // calling notifyWidgetChanged.
                adapter.notifyDataSetChanged();
            }

            @Override public void c(a_2 ad) {
                Logger.debug("on Logging impression");
            }

            @Override public void d(a_2 ad) {

            }
        });

        nativeAd.d();
    }

    /**
     * Set once in loadAd during construction.
     */
    public p getNativeAd() {
        return nativeAd;
    }

}
