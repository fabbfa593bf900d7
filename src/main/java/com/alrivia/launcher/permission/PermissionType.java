/*
 * Tags a permission request so its result callback knows which feature asked.
 */
package com.alrivia.launcher.permission;

public enum PermissionType {

    WALLPAPER, CAMERA, LOCATION, SMS
}
