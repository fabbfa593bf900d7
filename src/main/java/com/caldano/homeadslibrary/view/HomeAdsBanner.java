/*
 * A layout that shows one remotely configured app promotion: it starts hidden, asks AdLoader for
 * an ad, and on onAdLoaded fills its title, texts, icon and a flipping image strip. It becomes
 * visible and logs an impression to Flurry only when the ad has a non-empty title. Taps on the
 * download button or on an image open the ad's package in the store, and the close button hides
 * the banner again. currentPkg and currentTitle hold the shown ad for click handling and event
 * logging.
 */
package com.caldano.homeadslibrary.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterViewFlipper;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;
import com.squareup.picasso.Picasso;
import com.caldano.homeadslibrary.AdLoader;
import com.caldano.homeadslibrary.R;
import com.caldano.homeadslibrary.ads.AdData;

import java.util.HashMap;
import java.util.Map;

public class HomeAdsBanner extends FrameLayout implements View.OnClickListener, AdLoader.AdListener {

    /**
     * Checked only inside init, which every constructor runs.
     */
    private boolean premium = false;

    private AdapterViewFlipper flipper;
    private AppCompatImageView closeButton;
    private TextView downloadButton;
    private TextView titleView, subtitleView, footerView;
    private ImageView iconView;
    private String currentPkg, currentTitle;

    public HomeAdsBanner(Context context) {
        super(context);
        init();
    }

    public HomeAdsBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HomeAdsBanner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setPremium(boolean premium) {
        this.premium = premium;
    }

    public void init() {

        new FlurryAgent.Builder().withListener(new FlurryAgentListener() {
            @Override
            public void onSessionStarted() {
            }
        }).build(this.getContext(), "YOUR_ANALYTICS_API_KEY");

        // Hidden until bindAd receives an ad with a non-empty title.
        setVisibility(View.GONE);

        // When premium is true, no request is made, no layout is inflated and the view fields stay
        // null.
        if (!premium) {
            new AdLoader(this.getContext(), this).load();
            addView(inflate(this.getContext(), R.layout.new_banner_view, null));
            // bindViews must have run before bindAd, which writes to every view it looks up.
            bindViews();
        }
    }

    private void bindViews() {
        closeButton = findViewById(R.id.home_ad_container_close);
        downloadButton = findViewById(R.id.home_ad_container_download);
        titleView = findViewById(R.id.home_ad_container_body_title);
        subtitleView = findViewById(R.id.home_ad_container_subtitle);
        footerView = findViewById(R.id.home_ad_container_footer);
        iconView = findViewById(R.id.icon_image_view);
        flipper = findViewById(R.id.home_ad_container_viewfliper);

        downloadButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);

        // Tapping any image in the flipper opens the same package as the download button.
        flipper.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                openMarket(currentPkg);
            }
        });
    }

    @Override
    public void onClick(final View view) {
        if (view == downloadButton || view == flipper) {
            openMarket(currentPkg);
        } else if (view == closeButton) this.setVisibility(View.GONE);
    }

    /**
     * Replaces whatever ad was shown before: the flipper gets a new adapter and flips every 3500
     * ms, so each image stays for 3.5 seconds.
     */
    private void bindAd(final AdData adData) {

        loadIcon(adData.getIcon());
        titleView.setText(adData.getTitle());
        subtitleView.setText(adData.getSubtitle());
        footerView.setText(adData.getFooter());
        downloadButton.setText(adData.getButtonText());

        flipper.setAdapter(new com.caldano.homeadslibrary.adapter.AdImagesAdapter(getContext(), adData));
        flipper.setFlipInterval(3500);
        flipper.startFlipping();

        // Saved before trackEvent so the impression event carries this ad's package and title.
        currentPkg = adData.getPkg();
        currentTitle = adData.getTitle();

        if (!adData.getTitle().equals("")) {
            this.setVisibility(View.VISIBLE);
            trackEvent("Ad impression");
        }
    }

    private void trackEvent(String event) {
        // Each event carries the shown ad's package and title plus the host app's own package
        // name.
        Map<String, String> eventMap = new HashMap<>();
        eventMap.put("pkg", currentPkg);
        eventMap.put("title", currentTitle);
        eventMap.put("app_pkg", this.getContext().getPackageName());

        FlurryAgent.logEvent(event, eventMap);
    }

    private void openMarket(String pkg) {
        trackEvent("Open Market");
        // The market: scheme needs a store app to handle it. Without one,
        // ActivityNotFoundException falls back to the same details page over http in a browser.
        try {
            getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
        } catch (ActivityNotFoundException anfe) {
            getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google" +
                    ".com/store/apps/details?id=" + pkg)));
        }
    }

    private void loadIcon(String icon) {
        // An empty icon URL leaves the icon view as it was. Otherwise Picasso fits and
        // center-crops the downloaded image to the view's size.
        if (!icon.equals(""))
            Picasso.with(getContext())
                    .load(icon)
                    .fit()
                    .centerCrop()
                    .into(iconView);
    }

    @Override
    public void onAdLoaded(AdData adData) {
        bindAd(adData);
    }
}
