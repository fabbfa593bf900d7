/*
 * Keeps one process-wide holder that hands a MediaProjection to a single waiting callback.
 * requestScreenRecordingPermission stores the callback and tries to build a projection from a
 * grant Intent saved earlier. If there is no grant, it launches RequestPermissionsActivity, which
 * later reports back through onPermissionResult. That call stores the grant, or null, and delivers
 * without prompting again. Each delivery stops the previous projection and clears the callback, so
 * a stored callback fires at most once.
 */
package com.library.controlcenter.util.record;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.Log;

public class MediaPermissionHolder {
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static MediaPermissionHolder instance;
    public interface ProjectionCallback {
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        void onProjectionReady(MediaProjection projection);
    }

    private MediaProjection projection;
    /**
     * Grant Intent from an accepted capture request, reused to build new projections without a
     * prompt; a denial result sets it back to null.
     */
    private Intent resultData = null;
    private String logTag = "MediaPermissionHolder";
    private ProjectionCallback callback;

    private MediaPermissionHolder() {
    }

    public static MediaPermissionHolder getInstance() {
        if (instance == null) {
            instance = new MediaPermissionHolder();
        }
        return instance;
    }

    public void requestScreenRecordingPermission(Context context, @NonNull ProjectionCallback callback) {
        this.callback = callback;
        deliverProjection(context.getApplicationContext(), true);
    }

    /**
     * isRequesting decides what happens when no projection can be built: true launches the
     * permission screen, false delivers null so the callback learns of a denial.
     */
    private void deliverProjection(Context appContext, boolean isRequesting) {
        if (callback == null) {
            Log.e(logTag, "sendScreenRecordingPermissionToCallback: must call requestScreenRecordingPermission first to setup callback object");
            return;
        }
        MediaProjectionManager projectionManager = (MediaProjectionManager) appContext.getSystemService(Context.MEDIA_PROJECTION_SERVICE);

        // Only one live projection is held, so the old one is stopped before a new one is built.
        if (projection != null) {
            projection.stop();
            projection = null;
        }

        if (resultData != null) {
            projection = projectionManager
                    .getMediaProjection(Activity.RESULT_OK, (Intent) resultData.clone());
        }

        // Example: a first request with no saved grant opens the activity; a later request with a
        // saved grant gets a fresh projection here directly.
        if (projection == null && isRequesting) {
            RequestPermissionsActivity.start(appContext);
        } else {
            callback.onProjectionReady(projection);
            callback = null;
        }
    }

    /**
     * Package-private entry point used by RequestPermissionsActivity; resultData is null when
     * permissions or capture were refused.
     */
    void onPermissionResult(Context appContext, Intent resultData) {
        this.resultData = resultData;
        deliverProjection(appContext.getApplicationContext(), false);
    }
}
