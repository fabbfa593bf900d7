/*
 * Gson wrapper whose $t holds the feed's total result count, kept as text rather than as a number.
 */
package com.alrivia.launcher.ui.settings.wallpaper.network.json;

public class OpenSearch$totalResults {
    private String $t;

    public void set$t(String $t) {
        this.$t = $t;
    }

    public String get$t() {
        return $t;
    }

}
