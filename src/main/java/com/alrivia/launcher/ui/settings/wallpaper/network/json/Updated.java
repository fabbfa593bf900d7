/*
 * Gson wrapper whose $t holds the updated value of a feed or of an entry, kept as text.
 */
package com.alrivia.launcher.ui.settings.wallpaper.network.json;

public class Updated {
    private String $t;

    public void set$t(String $t) {
        this.$t = $t;
    }

    public String get$t() {
        return $t;
    }

}
