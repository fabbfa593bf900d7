/*
 * Holds the string constants shared by the wallpaper feature: local file and folder names, the two
 * sheet IDs chosen by wallpaper type, and the intent extra keys passed between wallpaper screens.
 */
package com.alrivia.launcher.ui.settings.wallpaper.constants;

public class WallpaperConstants {

    public final static String WALLPAPER_FILE_NAME = "wallpaper.jpg";
    public final static String BLURR_FILE_NAME = "blurr.jpg";
    public final static String WALLPAPER_FOLDER = "ioswallpapers";
    /**
     * GetWallpaperData passes this as the {id} path segment of the feed request.
     */
    public final static String SHEET_STANDARD_ID = "YOUR_STANDARD_SHEET_ID";
    public final static String SHEET_PREMIUM_ID = "YOUR_PREMIUM_SHEET_ID";
    public final static String INTENT_WALLPAPER_LIST_PARCEL = "ios.wallpaper.list";
    public final static String INTENT_SELECTED_ITEM_POSITION = "ios.current.item";

    public final static String WALLPAPER_BIG_IMAGE_ERROR = "wallpaper.result.extra.error";
    public final static String WALLPAPER_BIG_IMAGE_SAVE = "wallpaper.result.extra.save";

}
