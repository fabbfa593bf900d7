/*
 * Gson wrapper whose $t holds an entry's date cell text, which GetWallpaperData copies into
 * WallpaperData.
 */
package com.alrivia.launcher.ui.settings.wallpaper.network.json;

public class Gsx$date {
    private String $t;

    public void set$t(String $t) {
        this.$t = $t;
    }

    public String get$t() {
        return $t;
    }

}
