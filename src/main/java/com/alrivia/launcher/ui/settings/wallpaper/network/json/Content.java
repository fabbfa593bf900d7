package com.alrivia.launcher.ui.settings.wallpaper.network.json;

/**
 * An entry's content: like a title, its text in $t and its kind in type.
 */
public class Content extends Title {
}
