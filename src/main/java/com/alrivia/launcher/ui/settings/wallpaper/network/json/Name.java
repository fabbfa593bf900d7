/*
 * Gson wrapper whose $t holds a feed author's name text.
 */
package com.alrivia.launcher.ui.settings.wallpaper.network.json;

public class Name{
	private String $t;

	public void set$t(String $t){
		this.$t = $t;
	}

	public String get$t(){
		return $t;
	}
}
