// Stand-in for Facebook Audience Network (not served): a plain native ad that loads without any
// network. loadAd() answers on the main looper with a filled ad, registered views report clicks
// and an impression to the listener, so the free-tier ad views fill and their code runs.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class NativeAd implements Ad {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private NativeAdListener listener;
    private boolean loaded;
    private final List<View> registeredViews = new ArrayList<>();
    private MediaView registeredMedia;
    private ImageView registeredIcon;

    public NativeAd(Context context, String placementId) {
    }

    public void setAdListener(NativeAdListener listener) {
        this.listener = listener;
    }

    /**
     * Always loads on the main looper with no request and never calls onError; Audience Network
     * fetches an ad for the placement and can fail with no fill.
     */
    public void loadAd() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                if (listener != null) {
                    listener.onAdLoaded(NativeAd.this);
                }
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    /**
     * Fixed text; Audience Network returns the loaded ad's own.
     */
    public String getAdHeadline() {
        return loaded ? "Sponsored app" : null;
    }

    public String getAdBodyText() {
        return loaded ? "An ad shown to users of the free version." : null;
    }

    public String getAdSocialContext() {
        return loaded ? "Free" : null;
    }

    public String getAdCallToAction() {
        return loaded ? "Install" : null;
    }

    public void registerViewForInteraction(View view, MediaView mediaView, ImageView adIconView,
                                           List<View> clickableViews) {
        unregisterView();
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onAdClicked(NativeAd.this);
            }
        };
        for (View clickable : clickableViews) {
            if (clickable == null) continue;
            clickable.setOnClickListener(clickListener);
            registeredViews.add(clickable);
        }
        registeredMedia = mediaView;
        if (mediaView != null) {
            mediaView.showMedia();
            if (listener != null) listener.onMediaDownloaded(this);
        }
        registeredIcon = adIconView;
        if (adIconView != null) {
            adIconView.setImageDrawable(new ColorDrawable(Color.rgb(0x3b, 0x59, 0x98)));
        }
        // Reported at once, whereas Audience Network logs the impression when the ad is actually
        // seen on screen.
        if (listener != null) listener.onLoggingImpression(this);
    }

    public void destroy() {
        unregisterView();
        listener = null;
    }

    public void unregisterView() {
        for (View view : registeredViews) {
            view.setOnClickListener(null);
            view.setClickable(false);
        }
        registeredViews.clear();
        if (registeredMedia != null) registeredMedia.clearMedia();
        registeredMedia = null;
        if (registeredIcon != null) registeredIcon.setImageDrawable(null);
        registeredIcon = null;
    }
}
