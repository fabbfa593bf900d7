package com.alrivia.launcher.ui.settings.wallpaper.network.json;

/**
 * A feed's or entry's title: its text in $t, its kind in type.
 */
public class Title {
    private String type;
    private String $t;

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void set$t(String $t) {
        this.$t = $t;
    }

    public String get$t() {
        return $t;
    }

}
