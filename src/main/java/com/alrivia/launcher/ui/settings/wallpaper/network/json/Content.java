package com.alrivia.launcher.ui.settings.wallpaper.network.json;

/**
 * An entry's content: its text in $t, its kind in type.
 */
public class Content {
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
