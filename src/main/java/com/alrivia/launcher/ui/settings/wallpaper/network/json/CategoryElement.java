package com.alrivia.launcher.ui.settings.wallpaper.network.json;

/**
 * A category of the feed or of an entry: its scheme and term.
 */
public class CategoryElement {
    private String scheme;
    private String term;

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public String getScheme() {
        return scheme;
    }

    public void setTerm(String term) {
        this.term = term;
    }

    public String getTerm() {
        return term;
    }

}
