/*
 * Shows a Facebook native ad in the panel. The constructor hides the ad root and caches the child
 * views, and bind renders only an ad that has finished loading. renderAd fills the text views,
 * puts a fresh AdChoices view in its container, registers the views with the SDK for click and
 * impression handling, and only then shows the root.
 */
package com.library.controlcenter.service.viewholder;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.debug.log.Logger;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.library.controlcenter.R;
import com.library.controlcenter.service.adapter.FacebookNativeAdItem;
import com.library.controlcenter.service.adapter.ItemAdapter;

import java.util.ArrayList;
import java.util.List;

public class NativeAdViewHolder extends BaseViewHolder<FacebookNativeAdItem> {


    private LinearLayout choicesContainer;
    private ImageView iconView;
    private TextView titleView;
    private MediaView mediaView;
    private TextView socialContextView;
    private TextView bodyView;
    private Button callToActionButton;
    private final View rootView;

    NativeAdViewHolder(ItemAdapter host, View itemView) {
        super(host, itemView);
        this.rootView = itemView.findViewById(R.id.native_ad_root);
        // Hidden until renderAd runs, so an ad that never loads leaves no empty ad frame.
        this.rootView.setVisibility(View.GONE);
        initViews(itemView);
    }

    private void initViews(View adView) {
        choicesContainer = adView.findViewById(R.id.ad_choices_container);
        iconView = adView.findViewById(R.id.native_ad_icon);
        titleView = adView.findViewById(R.id.native_ad_title);
        mediaView = adView.findViewById(R.id.native_ad_media);
        socialContextView = adView.findViewById(R.id.native_ad_social_context);
        bodyView = adView.findViewById(R.id.native_ad_body);
        callToActionButton = adView.findViewById(R.id.native_ad_call_to_action);
    }


    @Override
    public void bind(FacebookNativeAdItem item) {
       NativeAd nativeAd = item.getNativeAd();
        // An ad that has not loaded yet is skipped, and the views are left as they were.
        if (nativeAd.isAdLoaded()) {
            renderAd(nativeAd);
        }
    }

    public void renderAd(NativeAd ad) {
        if (ad != null) {
            // Drops the ad's earlier view registration before it is registered again below.
            ad.unregisterView();
        }
        Logger.debug("load ad content");

        titleView.setText(ad.getAdHeadline());
        socialContextView.setText(ad.getAdSocialContext());
        callToActionButton.setText(ad.getAdCallToAction());
        bodyView.setText(ad.getAdBodyText());


        AdChoicesView adChoicesView = new AdChoicesView(itemView.getContext(), ad, true);
        // Emptied first so that a rebind shows one AdChoices view, not one per render.
        choicesContainer.removeAllViews();
        choicesContainer.addView(adChoicesView, 0);
        // Only the title, the call-to-action button and the media view respond to ad clicks.
        List<View> clickableViews = new ArrayList();
        clickableViews.add(titleView);
        clickableViews.add(callToActionButton);
        clickableViews.add(mediaView);
        ad.registerViewForInteraction(rootView, mediaView, iconView, clickableViews);
        rootView.setVisibility(View.VISIBLE);
    }

}
