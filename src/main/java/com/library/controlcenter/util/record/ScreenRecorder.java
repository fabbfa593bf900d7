/*
 * Records the screen to an MP4 file and turns captured frames into a blurred JPEG, both through a
 * virtual display on the current MediaProjection. The state field (idle, screenshot parsing,
 * recording) gates every entry point. reset() returns to idle by tearing down the recorder, image
 * reader, display and any screenshot task, and it runs on failures, when the projection stops and
 * after a screenshot result. For recording, setMediaProjection comes first, then startRecording
 * runs prepareRecorder, createDisplay on the recorder surface and start. stopRecording then saves
 * the file, notifies the listener and starts a media scan. For screenshots, frames arrive in
 * onImageAvailable, ScreenshotTask builds the bitmap on a worker thread, and the result goes to
 * ScreenshotListener on the main thread.
 */
package com.library.controlcenter.util.record;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.CamcorderProfile;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.media.projection.MediaProjection;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.v4.util.ArraySet;
import android.util.Log;
import android.view.Surface;
import android.widget.Toast;

import app.resources.BlurBuilder;

import com.crashlytics.android.Crashlytics;
import com.library.controlcenter.R;
import com.library.controlcenter.util.AppPreferences;
import com.library.controlcenter.util.MediaScannerHelper;
import com.library.controlcenter.util.PermissionUtils;
import com.library.controlcenter.util.VideoFileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ScreenRecorder implements ImageReader.OnImageAvailableListener,
        MediaScannerHelper.ScanCallback {
    private final static String LOG_TAG = "ScreenRecorder";
    private final static int STATE_IDLE = 0;
    private final static int STATE_SCREENSHOT_PARSING = 1;
    private final static int STATE_RECORDING = 2;
    private final Context context;
    private final MediaProjection.Callback projectionCallback;
    /**
     * Bound to the looper of the constructing thread; it only runs resetRunnable.
     */
    private final Handler handler;
    private MediaProjection mediaProjection;
    private MediaRecorder mediaRecorder;
    private ImageReader imageReader;
    private VirtualDisplay virtualDisplay;
    private ScreenshotTask screenshotTask;

    /**
     * File of the current recording or screenshot; null when no file is pending.
     */
    private String outputPath;
    private ScreenMetrics screenMetrics;
    private int state = STATE_IDLE;
    private ScreenshotListener screenshotListener;
    private FileSavedListener recordingListener;
    // resets a screenshot that is still being parsed
    private final Runnable resetRunnable = new Runnable() {
        @Override
        public void run() {
            // A delayed run after the state has changed does nothing.
            if (state == STATE_SCREENSHOT_PARSING) {
                reset();
            }
        }
    };

    // media scanner connections still running, disconnected on release
    private ArraySet<MediaScannerConnection> pendingScans = new ArraySet<>();

    public ScreenRecorder(Context context) {
        this.context = context;
        this.projectionCallback = new ProjectionStopCallback();
        this.handler = new Handler();
    }

    public ScreenRecorder setScreenshotListener(ScreenshotListener screenshotListener) {
        this.screenshotListener = screenshotListener;
        return this;
    }

    public ScreenRecorder setRecordingListener(FileSavedListener listener) {
        this.recordingListener = listener;
        return this;
    }

    /**
     * The old callback is unregistered before stop(), so stopping a replaced projection does not
     * trigger ProjectionStopCallback and reset this recorder; passing null only clears it.
     */
    public ScreenRecorder setMediaProjection(MediaProjection projection) {
        if (mediaProjection != null) {
            mediaProjection.unregisterCallback(projectionCallback);
            mediaProjection.stop();
            mediaProjection = null;
        }
        if (projection != null) {
            this.mediaProjection = projection;
            this.mediaProjection.registerCallback(projectionCallback, null);
        }
        return this;
    }

    /**
     * true for any non-idle state, so a screenshot being parsed is also stopped, and reset deletes
     * its partial file.
     */
    public boolean stopRecording() {
        if (state == STATE_IDLE) {
            Log.d(LOG_TAG, "stopRecording: NO RECORDING WAS GOING ON");
            return false;
        }
        Log.d(LOG_TAG, "stopRecording: RECORDING FINISHED" + outputPath);

        if (state == STATE_RECORDING) {
            finishRecording();
        }
        reset();
        return true;
    }

    // returns output path in case you want to perform additional actions with the file created
    private String finishRecording() {
        // stopRecording calls this and then reset calls it again; the second call finds outputPath
        // null and returns null without touching the recorder.
        if (outputPath != null && STATE_RECORDING == state) {
            String output = outputPath;
            try {
                // MediaRecorder.stop throws a RuntimeException when no valid data was recorded;
                // the catch then reports null to the listener and returns null, as outputPath is
                // cleared first.
                mediaRecorder.stop();
                recordingListener.onFileSaved(output);
                // start scanning the recording
                pendingScans.add(MediaScannerHelper.scanFile(context, this, output));
                outputPath = null;
                return output;
            } catch (RuntimeException e) {
                // handle cases when the user starts recording & stops it immediately
                Log.e(LOG_TAG, "stopRecording: failed to stop the recording - no file created.");
                File file = new File(outputPath);
                // delete file already created & allocated on disk
                file.delete();
                outputPath = null;
                recordingListener.onFileSaved(null);
                return outputPath;
            }
        }
        return null;
    }

    public void reset() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        // cancel(true) makes the task end through onCancelled, which still notifies the screenshot
        // listener.
        if (screenshotTask != null) {
            screenshotTask.cancel(true);
            screenshotTask = null;
        }

        if (STATE_RECORDING == state) {
            if (mediaRecorder != null) {
                finishRecording();
                // The recorder is released and dropped so prepareRecorder builds a fresh one next
                // time.
                mediaRecorder.reset();
                mediaRecorder.release();
                mediaRecorder = null;
            }
        } else if (state == STATE_SCREENSHOT_PARSING) {
            // A screenshot still being parsed is unfinished, so its file is deleted.
            if (outputPath != null) {
                // take care of the screenshot file
                File file = new File(outputPath);
                file.delete();

                outputPath = null;
            }
        }

        if (imageReader != null) {
            // The listener is detached first, so no further onImageAvailable calls arrive for this
            // reader.
            imageReader.setOnImageAvailableListener(null, null);
            imageReader.close();
        }
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (outputPath != null) {
            outputPath = null;
        }
        // Removes a pending resetRunnable so it cannot fire after the next capture has started.
        handler.removeCallbacks(resetRunnable);
        state = STATE_IDLE;
    }

    public void release() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        // reset runs first so a recording in progress is saved before the projection callback is
        // removed.
        reset();
        if (mediaProjection != null) {
            mediaProjection.unregisterCallback(projectionCallback);
        }
        MediaScannerHelper.disconnectAll(pendingScans);
    }

    /**
     * Depends on screenMetrics, which prepareRecorder sets, so it must run after that. AUTO_MIRROR
     * mirrors the default display at scaled size. A null return tells callers to reset.
     */
    private VirtualDisplay createDisplay(Surface surface) {
        VirtualDisplay display;
        try {
            display = mediaProjection.createVirtualDisplay(
                    "ControlCenterScreenshot",
                    screenMetrics.getScaledWidth(), screenMetrics.getScaledHeight(),
                    screenMetrics.getDensityDpi(),
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    surface, null, null);
        } catch (IllegalStateException | SecurityException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            display = null;
            Log.e(LOG_TAG, "createVirtualDisplay: failed to create virtual display");
        }

        return display;
    }

    // returns true if recorder was prepared successfully
    private boolean prepareRecorder() {
        int recordingProfile;
        // Preference 0 maps to LOW, 1 to 480P, and any other value to HIGH.
        switch (AppPreferences.getVideoQuality(context)) {
            case 0 :
                recordingProfile = CamcorderProfile.QUALITY_LOW;
                break;
            case 1 :
                recordingProfile = CamcorderProfile.QUALITY_480P;
                break;
            default :
                recordingProfile = CamcorderProfile.QUALITY_HIGH;
        }
        boolean canRecordAudio = AppPreferences.hasAudioRecordingPermission(context);
        final CamcorderProfile profile = CamcorderProfile.get(recordingProfile);

        // MediaRecorder needs this order: sources, output format, then encoders, size and file,
        // then prepare; audio source and encoder are both skipped without permission.
        try {
            screenMetrics = new ScreenMetrics(context);
            mediaRecorder = new MediaRecorder();
            if (canRecordAudio) {
                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            }
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            outputPath = VideoFileUtils.getMovieFilePath(context.getString(R.string.app_name));
            if (canRecordAudio) {
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            }
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            // The video uses the unscaled real metrics, while the virtual display uses the scaled
            // size.
            mediaRecorder.setVideoSize(screenMetrics.getWidth(), screenMetrics.getHeight());
            mediaRecorder.setOutputFile(outputPath);

            if (profile != null) {
                mediaRecorder.setVideoEncodingBitRate(profile.videoBitRate);
                mediaRecorder.setVideoFrameRate(profile.videoFrameRate);
            } else {
                Crashlytics.log("Device does not have camcorder profile: " + recordingProfile);
                // Without a profile the bit rate comes from pixel count. For 1080x1920 (2073600
                // px): HIGH gives 2073600 * 60 / 5 = 24883200, 480P gives 8294400 and LOW gives
                // 2073600 bits per second.
                switch (recordingProfile) {
                    case CamcorderProfile.QUALITY_HIGH:
                        mediaRecorder.setVideoFrameRate(60);
                        mediaRecorder.setVideoEncodingBitRate(
                                screenMetrics.getRealWidth() * screenMetrics.getRealHeight() * 60 / 5);
                        break;
                    case CamcorderProfile.QUALITY_480P:
                        mediaRecorder.setVideoFrameRate(30);
                        mediaRecorder.setVideoEncodingBitRate(
                                screenMetrics.getRealWidth() * screenMetrics.getRealHeight() * 40 / 10);
                        break;
                    case CamcorderProfile.QUALITY_LOW:
                        mediaRecorder.setVideoFrameRate(30);
                        mediaRecorder.setVideoEncodingBitRate(
                                screenMetrics.getRealWidth() * screenMetrics.getRealHeight() * 20 / 20);
                        break;
                    default:
                        break;
                }
            }

            // Rotation is read when the recorder is prepared, so the file carries the orientation
            // at start.
            mediaRecorder.setOrientationHint(screenMetrics.getRotationDegrees());
            mediaRecorder.prepare();

        } catch (IOException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            mediaRecorder.release();
            mediaRecorder = null;
            return false;
        }

        return true;
    }

    public boolean startRecording() {
        // Also refuses while a screenshot is being parsed.
        if (state != STATE_IDLE) {
            Log.e(LOG_TAG, "startRecording: already recording!");
            return false;
        }
        Log.d(LOG_TAG, "startRecording: STARTED RECORDING");
        if (!PermissionUtils.hasStoragePermission(context)) {
            Toast.makeText(context,
                    context.getString(R.string.app_name) + ": Cannot create file, please grant permission and retry.",
                    Toast.LENGTH_LONG).show();
            return false;
        }

        if (mediaProjection == null || !prepareRecorder()) {
            reset();
            return false;
        }

        // getSurface is only valid after prepare for a SURFACE video source, so this must follow
        // prepareRecorder.
        virtualDisplay = createDisplay(mediaRecorder.getSurface());
        if (virtualDisplay == null) {
            reset();
            return false;
        } else {
            // State is set before start, so reset in the catch runs the recording branch:
            // finishRecording's stop throws, the file is deleted, the listener gets null, and the
            // recorder is released.
            state = STATE_RECORDING;
            try {
                mediaRecorder.start();
            } catch (IllegalStateException e) {
                Crashlytics.logException(e);
                reset();
                return false;
            }
        }
        return true;
    }

    /**
     * Also true while a screenshot is being parsed.
     */
    public boolean isRecording() {
        return state != STATE_IDLE;
    }

    public boolean isReadyForVideo() {
        if (mediaProjection == null) {
            Log.e(LOG_TAG, "isReadyForVideo: mediaProjection denied or expired");
        }
        return mediaProjection != null && recordingListener != null;
    }

    public boolean hasNoProjection() {
        return mediaProjection == null;
    }

    @Override
    public void onImageAvailable(ImageReader reader) {
        // A frame outside the parsing state resets a recording too; when idle it is only logged.
        if (state != STATE_SCREENSHOT_PARSING) {
            Log.e(LOG_TAG, "onImageAvailable: Something went wrong, we're not taking screenshots anymore");
            if (state != STATE_IDLE) {
                // reset the whole environment
                reset();
            }
            return;
        } else {
            // this guard is used to prevent weird asynchronous calls
            handler.removeCallbacks(resetRunnable);
        }

        // only one screenshot task may run at a time
        if (screenshotTask != null) {
            Log.e(LOG_TAG, "onImageAvailable: screenshot is already being parsed");
            return;
        }
        screenshotTask = new ScreenshotTask();
        screenshotTask.execute(reader);
    }

    @Override
    public void onScanFinished(MediaScannerConnection connection) {
        pendingScans.remove(connection);
    }

    public int getState() {
        return state;
    }

    public interface ScreenshotListener {
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        void onScreenshotCaptured(Bitmap bitmap);
    }

    public interface FileSavedListener {
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        void onFileSaved(String filepath);
    }

    // must not be static - the inner class is using the outer's resources
    private class ProjectionStopCallback extends MediaProjection.Callback {
        @Override
        public void onStop() {
            // reset runs first so a recording in progress is saved before the projection is
            // dropped.
            Log.d(LOG_TAG, "onStop: Media projection has stopped" + mediaProjection);
            reset();
            if (mediaProjection == null) {
                Log.e(LOG_TAG, "onStop: media projection is null! - was expecting an object to unregister callback.");
                return;
            }
            mediaProjection.unregisterCallback(this);
            mediaProjection = null;
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class ScreenshotTask extends AsyncTask<ImageReader, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(ImageReader... params) {
            return captureBitmap(params);
        }

        @Override
        protected void onCancelled(Bitmap result) {
            notifyCancelled(result);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            notifyResult(result);
        }

        protected Bitmap captureBitmap(ImageReader... params) {
            final ImageReader reader = params[0];
            Bitmap result = null;
            Bitmap surfaceBitmap = null;
            FileOutputStream fos = null;
            final Image image = reader.acquireLatestImage();
            final Image.Plane[] planes = image.getPlanes();
            final Buffer imageBuffer = planes[0].getBuffer().rewind();
            int pixelStride = planes[0].getPixelStride();
            // Rows in the buffer can be wider than the image. Example: scaled width 1080,
            // pixelStride 4, rowStride 4352 gives rowPadding 32, so width is 1080 + 8 = 1088. The
            // padded bitmap matches the buffer layout and is then cropped to 1080.
            int rowPadding = planes[0].getRowStride() - screenMetrics.getScaledWidth() * pixelStride;
            final int width = screenMetrics.getScaledWidth() + rowPadding / pixelStride;
            int height = screenMetrics.getScaledHeight();
            try {
                surfaceBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                // Cancellation is checked between the costly steps; the null then reaches
                // onCancelled.
                if (isCancelled())
                    return null;
                // create the bitmap from buffer
                surfaceBitmap.copyPixelsFromBuffer(imageBuffer);
                // open file with the new screenshot path
                fos = new FileOutputStream(outputPath, false);
                if (isCancelled())
                    return null;
                // create the real bitmap without row padding
                result = Bitmap.createBitmap(surfaceBitmap, 0, 0, screenMetrics.getScaledWidth(), screenMetrics.getScaledHeight());
                // draw blurred bitmap
                result = BlurBuilder
                        .with(context)
                        .load(result)
                        .radius(20)
                        .prepare()
                        .apply()
                        .get();
                if (isCancelled())
                    return null;
                // write the real blurred bitmap into file with previously opened stream
                result.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                if (isCancelled())
                    return null;
                return result;
            } catch (IOException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
                if (result != null) {
                    result.recycle();
                }
                return null;
            } finally {
                // Closing the Image lets the reader hand out further frames; the padded bitmap is
                // only an intermediate.
                image.close();
                if (surfaceBitmap != null)
                    surfaceBitmap.recycle();
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException ignored) {
                    }
                }
                // collect all finalizable data
                System.gc();
            }
        }

        protected void notifyCancelled(Bitmap result) {
            Log.e(LOG_TAG, "onCancelled: cancelled execution of screenshot asynctask");
            // The listener gets whatever doInBackground returned, often null.
            screenshotListener.onScreenshotCaptured(result);
        }

        protected void notifyResult(Bitmap result) {
            screenshotListener.onScreenshotCaptured(result);
            // do cleanup
            outputPath = null;
            screenshotTask = null;
            // start cleanup
            reset();
        }
    }
}
