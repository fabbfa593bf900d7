/*
 * Reports whether the device runs Android 4.1, API level 16, or later.
 */
package com.alrivia.launcher.util;

import android.os.Build;

public class SdkVersion {
    public static boolean isJellyBeanOrLater(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }
}
