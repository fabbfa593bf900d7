/*
 * Reads one ad's text fields from Firebase Remote Config under keys prefixed by the ad's index,
 * and exposes them with light parsing of the id and package values.
 */
package com.caldano.homeadslibrary.ads;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public class AdData {

    FirebaseRemoteConfig mFirebaseRemoteConfig;

    public String id, title, subtitle, icon, images, buttonText, pkg, prefix;
    private String footer;

    public AdData() {
    }

    /**
     * Every field is read once here, so later Remote Config changes are not seen by this object.
     * Index 2 reads keys such as "app_2_title" and "app_2_buttontext".
     */
    public AdData(FirebaseRemoteConfig remoteConfig, int index) {
        this.mFirebaseRemoteConfig = remoteConfig;
        this.prefix = "app_" + index + "_";

        id = fetchValue("id");
        title = fetchValue("title");
        subtitle = fetchValue("subtitle");
        icon = fetchValue("icon");
        images = fetchValue("images");
        buttonText = fetchValue("buttontext");
        pkg = fetchValue("pkg");
        footer = fetchValue("footer");
    }

    private String fetchValue(String key) {
        return mFirebaseRemoteConfig.getString(this.prefix + key);
    }

    public int getId() {
        // An empty id gives 0. Any other text must be a decimal integer, or parseInt throws
        // NumberFormatException.
        if (!this.id.equals("")) return Integer.parseInt(id);
        return 0;
    }

    public String getTitle() {
        return this.title;
    }

    public String getSubtitle() {
        return this.subtitle;
    }

    public String getIcon() {
        return this.icon;
    }

    public String getImages() {
        return this.images;
    }

    public String getButtonText() {
        return this.buttonText;
    }

    public String getPkg() {
        // Keeps only the text before the first "&", so "a.b&x=1" gives "a.b". A value without "&"
        // is returned whole.
        return this.pkg.split("&")[0];
    }

    public String getFooter() {
        return this.footer;
    }

    @Override
    public String toString() {
        return prefix + " id " + this.id + " :title " + this.title + " :subtitle " + this.subtitle + " :icon " + this.icon +
                " :images " + this.images + " :buttontext " + this.buttonText + " :pkg " + this.pkg + "footer " + this.footer;
    }
}
