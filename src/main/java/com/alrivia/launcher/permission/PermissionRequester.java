package com.alrivia.launcher.permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Handles one request at a time. Only the type from the latest requestPermission call is kept, so
 * overlapping requests all report the later type.
 */
public class PermissionRequester {

    private final Context context;
    PermissionType pendingPermission;
    private final PermissionCallback callback;

    private PermissionRequester(Builder builder) {
        context = builder.context;
        callback = builder.callback;
    }

    public static class Builder {
        private final Context context;
        private PermissionCallback callback;

        public Builder(Context context) {
            this.context = context;
        }


        public Builder setCallback(PermissionCallback callback) {
            this.callback = callback;
            return this;
        }

        public PermissionRequester build() {
            return new PermissionRequester(this);
        }
    }


    /**
     * Returns true if the permission is already granted, otherwise requests it and returns false.
     */
    public boolean requestPermission(String permission, PermissionType permissionType) {
        // The type is stored even when the permission is already granted.
        pendingPermission = permissionType;
        int permissionState = ContextCompat.checkSelfPermission(context, permission);
        String[] permissions = { permission };

        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            // context must be an Activity, or this cast throws. Request code 144 must match the
            // check in handleResult.
            ActivityCompat.requestPermissions((Activity) context, permissions, 144);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Passes the result of a permission request on to the callback.
     */
    public void handleResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Results for any other request code are ignored, so other requests in the same Activity
        // can share one result handler.
        if (requestCode == 144) {
            if (allGranted(grantResults)) {
                // A callback must have been set on the Builder before results arrive.
                callback.onPermissionGranted(permissions, pendingPermission);
            } else {
                callback.onPermissionDenied(permissions, pendingPermission);
            }
        }

    }

    private boolean allGranted(final int[] grantResults) {
        // An empty result array counts as denied.
        if (grantResults.length < 1) {
            return false;
        }

        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }

        return true;
    }

    /**
     * Notified when the user allows or denies a request.
     */
    public interface PermissionCallback {

        /**
         * Called when the user has granted all of the permissions.
         */
        void onPermissionGranted(String[] permission, PermissionType permissionType);

        /**
         * Called when the user has denied one or more of the permissions.
         */
        void onPermissionDenied(String[] permission, PermissionType permissionType);
    }

}
