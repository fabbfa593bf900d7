/*
 * Gson model that wraps an author's email text in the feed's $t field.
 */
package com.alrivia.launcher.ui.settings.wallpaper.network.json;

public class Email{
	private String $t;

	public void set$t(String $t){
		this.$t = $t;
	}

	public String get$t(){
		return $t;
	}
}
