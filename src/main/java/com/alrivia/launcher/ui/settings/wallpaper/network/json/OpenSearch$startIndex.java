/*
 * Gson wrapper whose $t holds the feed's start index, kept as text rather than as a number.
 */
package com.alrivia.launcher.ui.settings.wallpaper.network.json;

public class OpenSearch$startIndex {
    private String $t;

    public void set$t(String $t) {
        this.$t = $t;
    }

    public String get$t() {
        return $t;
    }
    
}
