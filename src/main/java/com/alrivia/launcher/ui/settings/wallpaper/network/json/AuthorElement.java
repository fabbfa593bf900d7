/*
 * Gson model of one feed author, holding nested email and name objects that each wrap their text
 * in a $t field.
 */
package com.alrivia.launcher.ui.settings.wallpaper.network.json;

public class AuthorElement {
	private Email email;
	private Name name;

	public void setEmail(Email email){
		this.email = email;
	}

	public Email getEmail(){
		return email;
	}

	public void setName(Name name){
		this.name = name;
	}

	public Name getName(){
		return name;
	}
}
