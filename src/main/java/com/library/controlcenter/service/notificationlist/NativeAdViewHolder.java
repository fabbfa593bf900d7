/*
 * Displays a native ad card. The constructor looks up the ad views once and hides the ad root, and
 * bind fills them only when the card's ad has loaded. bindAd copies the ad's text into the views,
 * replaces the AdChoices icon, registers the root with its click targets, and shows the root last,
 * so an ad that never loads leaves the card hidden.
 */
package com.library.controlcenter.service.notificationlist;

import android.os.Bundle;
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

import java.util.ArrayList;
import java.util.List;

public class NativeAdViewHolder extends ViewHolderBase<AdCard> {
    private LinearLayout adChoicesContainer;
    private ImageView iconView;
    private TextView titleView;
    private MediaView mediaView;
    private TextView socialContextView;
    private TextView bodyView;
    private Button callToActionButton;
    private final View rootView;

    NativeAdViewHolder(NotificationsAdapter adapter, View baseView) {
        super(adapter, baseView);
        rootView = baseView.findViewById(R.id.native_ad_root);
        // Stays hidden until bindAd reaches its last step, so the row takes no space while the ad
        // is not loaded.
        rootView.setVisibility(View.GONE);

        bindViews(baseView);


    }

    private void bindViews(View baseView) {

        adChoicesContainer = baseView.findViewById(R.id.ad_choices_container);
        iconView = baseView.findViewById(R.id.native_ad_icon);
        titleView = baseView.findViewById(R.id.native_ad_title);
        mediaView = baseView.findViewById(R.id.native_ad_media);
        socialContextView = baseView.findViewById(R.id.native_ad_social_context);
        bodyView = baseView.findViewById(R.id.native_ad_body);
        callToActionButton = baseView.findViewById(R.id.native_ad_call_to_action);
    }

    @Override
    void onRecycled() {

    }

    @Override
    void bind(AdCard item) {
        NativeAd ad = item.getAd();
        if(ad.isAdLoaded()){
            bindAd(ad);
        }

    }

    public void bindAd(NativeAd ad) {
        // Drops any earlier view registration of this ad before it is registered again further
        // down.
        if(ad != null)
        ad.unregisterView();

        Logger.log("load ad content");

        // Setting the Text
        titleView.setText(ad.getAdHeadline());
        socialContextView.setText(ad.getAdSocialContext());
        callToActionButton.setText(ad.getAdCallToAction());

        bodyView.setText(ad.getAdBodyText());

        // Add the Choices Icon
        AdChoicesView adChoicesView = new AdChoicesView(getContext(), ad, true);
        // Clears the icon left from an earlier bind, so a reused holder holds exactly one
        // AdChoices view.
        adChoicesContainer.removeAllViews();
        adChoicesContainer.addView(adChoicesView, 0);

        // the clickable areas of the ad
        List<View> clickables = new ArrayList<>();
        clickables.add(titleView);
        clickables.add(callToActionButton);
        clickables.add(mediaView);
        // Only the title, the call-to-action button and the media view go in the click list; the
        // body and social context text are left out.
        ad.registerViewForInteraction(rootView, mediaView, iconView, clickables);


        rootView.setVisibility(View.VISIBLE);
    }

    @Override
    void bindPartial(AdCard item, Bundle infoBundle) {

    }

}
