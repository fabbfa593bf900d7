/*
 * Gson wrapper whose $t holds an entry's blurr url cell text, which GetWallpaperData copies into
 * WallpaperData.
 */
package com.alrivia.launcher.ui.settings.wallpaper.network.json;

public class Gsx$blurrurl {
    private String $t;

    public void set$t(String $t) {
        this.$t = $t;
    }

    public String get$t() {
        return $t;
    }

}
