/*
 * Builds paths for recorded videos inside a ControlCenter folder under the public Movies
 * directory, with names taken from the current local time.
 */
package com.library.controlcenter.util;

import android.os.Environment;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.File;
import java.util.Date;

public abstract class VideoFileUtils {

    public static String getMovieOutputDirectory() {
        String dirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
                + File.separator + "ControlCenter";

        File outputDir = new File(dirPath);
        if (!outputDir.exists()) {
            // If the folder cannot be created, the Movies directory itself is returned, so files
            // are placed directly in Movies.
            if (!outputDir.mkdirs()) {
                Log.e("DirectoryUtils", "getMovieOutputDirectory: FAILED TO CREATE OUTPUT DIR");
                return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath();
            }
        }

        return dirPath;
    }

    public static String getMovieFilePath(String prefix) {
        // A null or blank prefix is omitted. Otherwise the name is "<prefix> yyyy-MM-dd
        // HH_mm_ss.mp4".
        return getMovieOutputDirectory()+ File.separator + ((prefix != null && !prefix.trim().isEmpty()) ? prefix
                + " " : "") + getTimestamp() + ".mp4";
    }


    private static CharSequence getTimestamp() {
        // Resolution is one second, so calls with the same prefix within one second produce the
        // same path.
        return DateFormat.format("yyyy-MM-dd HH_mm_ss", new Date());
    }
}
