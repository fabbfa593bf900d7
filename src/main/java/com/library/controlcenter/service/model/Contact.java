/*
 * Immutable contact record; a null imageUri makes the contacts row draw an initials icon, and
 * phoneNumber feeds the call intent.
 */
package com.library.controlcenter.service.model;

public class Contact {
    public final String name;
    public final String imageUri;
    public final String phoneNumber;

    public Contact(String name, String imageUri, String phoneNumber) {
        this.name= name;
        this.imageUri=imageUri;
        this.phoneNumber = phoneNumber;
    }
}
