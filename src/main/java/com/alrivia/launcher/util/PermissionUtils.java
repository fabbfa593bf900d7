/*
 * Requests external storage permission, either read only or read and write. Both use request code
 * 222, so the result callback cannot tell the two requests apart by code alone.
 */
package com.alrivia.launcher.util;

import android.Manifest;
import android.app.Activity;
import android.support.v4.app.ActivityCompat;

public class PermissionUtils {

    public static void requestReadStoragePermission(Activity activity){
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 222);
    }

    public static void requestReadWriteStoragePermissions(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 222);
    }
}
