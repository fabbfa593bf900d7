/*
 * Shows a native ad card from the com.facebook.ads SDK inside a scrolling panel, keeping the card,
 * its parent, a placeholder and a spacer visible or gone together. reload() creates and loads a
 * fresh ad; showIfReady() renders it at once if loaded, or flags it so the load callback renders
 * it. Rendering fills the text views, adds the AdChoices view and registers the card for clicks.
 * The detached flag, kept by window attach and detach, makes showIfReady do nothing while off
 * screen; the close button hides the card.
 */
package com.library.controlcenter.views;

import android.content.Context;
import android.os.Build;
import android.support.constraint.Placeholder;
import android.transition.TransitionManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.debug.log.Logger;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.library.controlcenter.R;
import com.library.controlcenter.util.PreferenceStore;

import java.util.ArrayList;
import java.util.List;

public class NativeAdViewFb extends RelativeLayout implements View.OnClickListener {
    /**
     * Lets the host react when the ad itself is clicked; called from the SDK's click callback.
     */
    public interface NativeAdListener {
        public void onAdClicked();
    }

    private ImageView iconView;
    private TextView titleView;
    private TextView bodyView;
    private TextView socialContextView;
    private Button ctaButton;
    private LinearLayout adChoicesContainer;
    private ImageView closeButton;
    private NativeAd nativeAd;
    /**
     * Set when a render was asked for before the ad loaded; read in onAdLoaded.
     */
    private boolean showOnLoad;
    /**
     * True between onDetachedFromWindow and the next onAttachedToWindow.
     */
    private boolean detached;

    private MediaView mediaView;
    private NativeAdListener adListener;

    public NativeAdViewFb(Context context) {
        super(context);
        detached = false;
        showOnLoad = false;
        inflateLayout();
    }

    public NativeAdViewFb(Context context, AttributeSet attrs) {
        super(context, attrs);
        detached = false;
        showOnLoad = false;
        inflateLayout();
    }

    public NativeAdViewFb(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        detached = false;
        showOnLoad = false;
        inflateLayout();
    }

    private void inflateLayout() {
        inflate(getContext(), R.layout.native_ad_view_fb, this);
        bindViews();
    }

    public void setNativeAdListener(NativeAdListener listener) {
        this.adListener = listener;
    }

    private void bindViews() {
        closeButton = (ImageView) findViewById(R.id.closeButton);
        adChoicesContainer = (LinearLayout) findViewById(R.id.ad_choices_container);
        iconView = (ImageView) findViewById(R.id.native_ad_icon);
        titleView = (TextView) findViewById(R.id.native_ad_title);
        mediaView = (MediaView) findViewById(R.id.native_ad_media);
        socialContextView = (TextView) findViewById(R.id.native_ad_social_context);
        bodyView = (TextView) findViewById(R.id.native_ad_body);
        ctaButton = (Button) findViewById(R.id.native_ad_call_to_action);

        // Only the close button uses this view's click listener; ad clicks go through the SDK.
        closeButton.setOnClickListener(this);
    }

    public void reload() {
        loadAd();
    }

    /**
     * Does nothing until reload() has created the ad. If nativeAd.isAdLoaded() is false, it sets showOnLoad
     * so the callback below renders later.
     */
    public void showIfReady() {
        if (!detached && nativeAd != null) {
            if (nativeAd.isAdLoaded()) {
                renderAd();
            } else {
                showOnLoad = true;
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        detached = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        detached = true;
        // Clears any pending render request and hides the card, which also collapses the
        // placeholder and spacer, while the card still sits in the panel (transformIntoPremium
        // takes it out).
        showOnLoad = false;
        if (getParent().getParent() instanceof ScrollableConstraintLayout) setVisibility(GONE);
        super.onDetachedFromWindow();
    }

    private void loadAd() {
        Log.e("NativeAdView", "load native ad");
        // A reload drops the previous ad and its listener.
        if (nativeAd != null) nativeAd.destroy();
        nativeAd = new NativeAd(getContext(), "YOUR_PLACEMENT_ID");
        nativeAd.setAdListener(new com.facebook.ads.NativeAdListener() {

            @Override
            public void onError(com.facebook.ads.Ad ad, com.facebook.ads.AdError adError) {
                // Load errors are only logged; the card keeps its current visibility.
                Logger.log("onError" + adError.getErrorMessage());
            }

            @Override
            public void onAdClicked(com.facebook.ads.Ad ad) {
                if (adListener != null) {
                    adListener.onAdClicked();
                }
            }

            @Override
            public void onLoggingImpression(com.facebook.ads.Ad ad){
                Logger.log("on logging impression");
            }

            @Override
            public void onMediaDownloaded(com.facebook.ads.Ad ad) {
                Logger.log("onMediaDownloaded");
            }

            @Override
            public void onAdLoaded(com.facebook.ads.Ad ad) {
                if (showOnLoad) {
                    renderAd();
                }
                // Each successful load sets the stored ads count to 0, whether or not the ad is
                // shown now.
                PreferenceStore.setAdsCount(getContext(), 0);
            }
        });
        nativeAd.loadAd();

    }

    /**
     * Public, so callers can render directly as well as through showIfReady and onAdLoaded; it
     * unregisters the earlier views before registering again below.
     */
    public void renderAd() {
        if (nativeAd != null) {
            nativeAd.unregisterView();
        }

        try {
            setVisibility(VISIBLE);
            titleView.setText(nativeAd.getAdHeadline());


            socialContextView.setText(nativeAd.getAdSocialContext());
            ctaButton.setText(nativeAd.getAdCallToAction());

            com.facebook.ads.AdChoicesView adChoicesView = new com.facebook.ads.AdChoicesView(getContext(), nativeAd, true);
            // Cleared first so repeated renders keep a single AdChoices view.
            adChoicesContainer.removeAllViews();
            adChoicesContainer.addView(adChoicesView, 0);

            List<View> clickableViews = new ArrayList<>();
            clickableViews.add(titleView);
            clickableViews.add(ctaButton);
            clickableViews.add(mediaView);
            // Title, call-to-action button and media view take clicks; the media and icon views
            // receive the ad's images.
            nativeAd.registerViewForInteraction(this, mediaView, iconView, clickableViews);
        } catch (NullPointerException e) {
            //ignore
        }
    }

    @Override
    public void setVisibility(int visibility) {
        Log.d("NativeAdView", "setVisibility: ad loaded!" + visibility);
        // Requires the grandparent to be a ScrollableConstraintLayout holding place_ad and
        // spaceContentAd, so visibility should only change while attached there; otherwise the
        // cast or the lookups below fail.
        ScrollableConstraintLayout scrollingContainer = (ScrollableConstraintLayout) getParent().getParent();
        scrollingContainer.prepareLayoutChange();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Animates the following visibility changes on API 21 and up; older versions switch at
            // once.
            TransitionManager.beginDelayedTransition(scrollingContainer);
        }

        ((View) getParent()).setVisibility(visibility);

        Placeholder adPlaceholder = (Placeholder) scrollingContainer.findViewById(R.id.place_ad);
        View spaceAfterAd = scrollingContainer.findViewById(R.id.spaceContentAd);

        // GONE collapses the placeholder, also when empty, and the spacer; any other value, such
        // as INVISIBLE, shows them.
        if (visibility == View.GONE) {
            adPlaceholder.setEmptyVisibility(View.GONE);
            adPlaceholder.setVisibility(View.GONE);
            spaceAfterAd.setVisibility(View.GONE);
        } else {
            adPlaceholder.setEmptyVisibility(VISIBLE);
            adPlaceholder.setVisibility(VISIBLE);
            spaceAfterAd.setVisibility(View.VISIBLE);
        }
        super.setVisibility(visibility);
    }

    @Override
    public void onClick(View v) {
        if (v == closeButton) {
            // Closing hides the card and everything tied to it, then unregisters the ad's views.
            setVisibility(View.GONE);
            if (nativeAd != null) {
                nativeAd.unregisterView();
            }
        }
    }

    /**
     * Only unregisters the views; the ad object stays until the next reload destroys it.
     */
    public void destroyAd() {
        if (nativeAd != null) {
            nativeAd.unregisterView();
        }
    }

}
