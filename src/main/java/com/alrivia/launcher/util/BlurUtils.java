/*
 * Makes blurred copies of wallpaper images with RenderScript's intrinsic blur. blurWallpaper
 * starts a background task that decodes the image at a quarter of its size and blurs it at half
 * that size again. The task then scales the result back, saves it on external storage and records
 * the file's URI in AppPreferences. blurBitmap also works on its own and creates and destroys its
 * own RenderScript context on each call.
 */
package com.alrivia.launcher.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RSIllegalArgumentException;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.util.Log;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Blur utils.
 */
public class BlurUtils {

    /**
     * Returns at once; the task runs on AsyncTask's background executor, and its result shows up
     * only in preferences.
     */
    public static void blurWallpaper(Context context, String wallpaperImage){
        new BlurWallpaperTask(context, wallpaperImage).execute();
    }

    /**
     * Shrinks the bitmap, blurs it and scales it back to the input size. For example, 1000x800
     * with scaleDownBy 2 is blurred at 500x400 and returned at 1000x800. blurAmount is the blur
     * radius, which the intrinsic accepts only above 0 and up to 25. scaleDownBy must be positive,
     * since 0 divides by zero.
     */
    public static Bitmap blurBitmap(@NonNull Bitmap bitmap, int scaleDownBy, float blurAmount, Context context) {
        Bitmap smallBitmap, blurImageFinal = null;
        RenderScript renderScript = RenderScript.create(context);
        try {
            int trueWidth = bitmap.getWidth();
            int trueHeight = bitmap.getHeight();
            smallBitmap = Bitmap.createScaledBitmap(bitmap, trueWidth / scaleDownBy, trueHeight / scaleDownBy, false);
            blurImageFinal = Bitmap.createBitmap(smallBitmap.getWidth(), smallBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Allocation tmpIn = Allocation.createFromBitmap(renderScript, smallBitmap);
            Allocation tmpOut = Allocation.createFromBitmap(renderScript, blurImageFinal);
            ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(renderScript, tmpIn.getElement());
            theIntrinsic.setRadius(blurAmount);
            theIntrinsic.setInput(tmpIn);
            theIntrinsic.forEach(tmpOut);
            tmpOut.copyTo(blurImageFinal);
            return  Bitmap.createScaledBitmap(blurImageFinal, bitmap.getWidth(), bitmap.getHeight(), false);
        } catch (IllegalArgumentException | RSIllegalArgumentException e) {
            e.printStackTrace();
            return blurImageFinal;
        } finally {
            // Runs on every path, returns included, because each call owns its RenderScript
            // context.
            renderScript.destroy();
        }
    }

    /**
     * Decodes the wallpaper at reduced size, blurs it and writes it to ioslock/blurred.jpg on
     * external storage. It then stores that file's URI as the blurred wallpaper. It needs storage
     * permission and must not run on the main thread.
     */
    public static class BlurWallpaperTask extends AsyncTask<Void, Void, Void>{

        private final Context context;
        private final String uriString;

        public BlurWallpaperTask(Context context, String uriString) {
            this.context = context;
            this.uriString = uriString;
        }

        @Override
        protected Void doInBackground(Void... params) {

            OutputStream out= null;

            String path = Environment.getExternalStorageDirectory()
                    .toString();
            File dir = new File(Environment.getExternalStorageDirectory() + "/ioslock");
            if (!dir.exists()){
                // mkdir creates only the last level and its result is not checked; a failure shows
                // up as FileNotFoundException below.
                dir.mkdir();
            }
            File file = new File(path + "/ioslock", "blurred.jpg");

            try {
                if(file.exists()){
                    file.delete();
                }
                // If the stream cannot be opened, out stays null and the task returns below
                // without touching preferences.
                out = new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            Bitmap bitmap = null;
            try {
                bitmap = decodeSampled(Uri.parse(uriString), context);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Either failure ends the task here and closes the stream if it was opened, which
            // leaves the stored blurred URI as it was.
            if (bitmap == null || out == null) {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }
            // Blurred like BlurWallpaperView's 1/8 size at radius 20; the decode already took 1/4.
            bitmap = blurBitmap(bitmap, 2, 20f, context);
            // The bytes are PNG, which is lossless, so quality 100 has no effect, and the .jpg
            // name does not change the format.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            try {
                out.flush();
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The preference changes only after the file is closed, so anyone reading the URI
            // finds a complete image.
            Uri blurredUri = Uri.fromFile(file);
            AppPreferences.setBlurredWallpaperImage(context, blurredUri.toString());
            // Picasso caches by URI and this path never changes, so the old entry must be dropped
            // for the new image to show.
            Picasso.with(context).invalidate(blurredUri);
            Log.e("PATH", "PATH: "+ file.getAbsolutePath());
            return null;

        }

        /**
         * Opens the URI twice because the first stream is consumed by the bounds pass. That pass
         * only reads the header into boundsOptions and returns no bitmap. The second pass decodes
         * at inSampleSize 4, so 2000x1600 becomes 500x400, and it returns null if the data is not
         * an image.
         */
        private Bitmap decodeSampled(Uri uri, Context context) throws IOException {
            InputStream in = context.getContentResolver().openInputStream(uri);
            final BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
            boundsOptions.inJustDecodeBounds = true;
            boundsOptions.inDither = true;
            boundsOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
            BitmapFactory.decodeStream(in, null, boundsOptions);
            in.close();

            BitmapFactory.Options options;
            Bitmap bitmap;
            int inSampleSize = 4;
            options = new BitmapFactory.Options();
            options.inSampleSize = inSampleSize;
            options.inDither = true;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            in = context.getContentResolver().openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            return bitmap;
        }
    }
}
