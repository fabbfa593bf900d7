package com.alrivia.launcher.ui.settings.editicons.model;

import android.graphics.drawable.Drawable;

/**
 * Each constructor sets only some fields; the others get fixed defaults (false, or an empty
 * package name).
 */
public class IconItem {

	public final boolean ownIconSet;

	public final String packageName;

	public final String label;

	public final Drawable icon;

	public final boolean resetRow;

	/**
	 * packageName is always empty.
	 */
	public IconItem(boolean resetRow, String label, Drawable icon) {
		this.resetRow = resetRow;
		this.packageName = "";
		this.label = label;
		this.icon = icon;
		this.ownIconSet = false;
	}

	public IconItem(String label, Drawable icon, boolean ownIconSet) {
		this.ownIconSet = ownIconSet;
		this.packageName = "";
		this.label = label;
		this.icon = icon;
		this.resetRow = false;
	}

	public IconItem(String packageName, String label, Drawable icon) {
		this.ownIconSet = false;
		this.packageName = packageName;
		this.label = label;
		this.icon = icon;
		this.resetRow = false;
	}
}
