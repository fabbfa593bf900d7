/*
 * Gson model of one feed entry. Field names match the JSON keys, and each gsx$ field is an object
 * whose $t holds the cell text. GetWallpaperData reads only the five gsx fields. The category,
 * link, updated, title, id and content fields are filled during parsing but not read there.
 */
package com.alrivia.launcher.ui.settings.wallpaper.network.json;

public class EntryElement {
    private CategoryElement[] category;
    private LinkElement[] link;
    private Updated updated;
    /**
     * Gson matches fields by name by default, so renaming any field here stops it from being
     * filled from the reply.
     */
    private Gsx$name gsx$name;
    private Title title;
    private Id id;
    private Gsx$url gsx$url;
    private Gsx$thumb gsx$thumb;
    private Content content;
    private Gsx$blurrurl gsx$blurrurl;
    private Gsx$date gsx$date;

    public void setCategory(CategoryElement[] category) {
        this.category = category;
    }

    public CategoryElement[] getCategory() {
        return category;
    }

    public void setLink(LinkElement[] link) {
        this.link = link;
    }

    public LinkElement[] getLink() {
        return link;
    }

    public void setUpdated(Updated updated) {
        this.updated = updated;
    }

    public Updated getUpdated() {
        return updated;
    }

    public void setGsx$name(Gsx$name gsx$name) {
        this.gsx$name = gsx$name;
    }

    public Gsx$name getGsx$name() {
        return gsx$name;
    }

    public void setTitle(Title title) {
        this.title = title;
    }

    public Title getTitle() {
        return title;
    }

    public void setId(Id id) {
        this.id = id;
    }

    public Id getId() {
        return id;
    }

    public void setGsx$url(Gsx$url gsx$url) {
        this.gsx$url = gsx$url;
    }

    public Gsx$url getGsx$url() {
        return gsx$url;
    }

    public void setGsx$thumb(Gsx$thumb gsx$thumb) {
        this.gsx$thumb = gsx$thumb;
    }

    public Gsx$thumb getGsx$thumb() {
        return gsx$thumb;
    }

    public void setContent(Content content) {
        this.content = content;
    }

    public Content getContent() {
        return content;
    }

    public void setGsx$blurrurl(Gsx$blurrurl gsx$blurrurl) {
        this.gsx$blurrurl = gsx$blurrurl;
    }

    public Gsx$blurrurl getGsx$blurrurl() {
        return gsx$blurrurl;
    }

    public void setGsx$date(Gsx$date gsx$date) {
        this.gsx$date = gsx$date;
    }

    public Gsx$date getGsx$date() {
        return gsx$date;
    }

}
