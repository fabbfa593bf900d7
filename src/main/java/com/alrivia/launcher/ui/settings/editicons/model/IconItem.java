package com.alrivia.launcher.ui.settings.editicons.model;

import android.graphics.drawable.Drawable;

/**
 * Each constructor sets only some fields; the others get fixed defaults (false, or an empty
 * title).
 */
public class IconItem {

	public final boolean selected;

	public final String title;

	public final String subtitle;

	public final Drawable icon;

	public final boolean enabled;

	/**
	 * The title argument is stored in subtitle, and title is always empty.
	 */
	public IconItem(boolean enabled, String title, Drawable icon) {
		this.enabled = enabled;
		this.title = "";
		this.subtitle = title;
		this.icon = icon;
		this.selected = false;
	}

	public IconItem(String title, Drawable icon, boolean selected) {
		this.selected = selected;
		this.title = "";
		this.subtitle = title;
		this.icon = icon;
		this.enabled = false;
	}

	public IconItem(String title, String subtitle, Drawable icon) {
		this.selected = false;
		this.title = title;
		this.subtitle = subtitle;
		this.icon = icon;
		this.enabled = false;
	}
}
