package com.library.controlcenter.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import java.util.Collection;

/**
 * Helper class for scanning media files.
 */
public class MediaScannerHelper implements MediaScannerConnection.MediaScannerConnectionClient {

    /**
     * Each instance scans one file. It connects, scans once it is connected, then disconnects and
     * reports back.
     */
    private final String filePath;
    private Context context;
    private MediaScannerConnection connection;
    private ScanCallback callback;

    private MediaScannerHelper(Context context, ScanCallback callback, String filePath) {
        this.filePath = filePath;
        this.context = context;
        this.callback = callback;
        this.connection = new MediaScannerConnection(context, this);
        // connect() is asynchronous. The scan itself starts in onMediaScannerConnected.
        this.connection.connect();
    }

    /**
     * Creates {@code MediaScannerConnection} for the given context and path and starts scanning the file.
     * Keep in mind, that the returned connections have to be managed to avoid leaks.
     * @param context - app context
     * @param callback - notified when the scan has finished
     * @param filePath - path to the scanned file
     * @return the created connection
     */
    public static MediaScannerConnection scanFile(Context context, ScanCallback callback, String filePath) {
        // The caller should keep this connection until the callback returns the same object, then
        // drop it.
        return new MediaScannerHelper(context, callback, filePath).connection;
    }

    @Override
    public void onMediaScannerConnected() {
        // A null MIME type lets the scanner infer the type from the file extension.
        this.connection.scanFile(this.filePath, null);
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        // A failed scan still disconnects and notifies below, so the caller's tracking is released
        // either way.
        if (uri == null) {
            Log.e("Scanner connection", "onScanCompleted: failed to scan the file");
        }
        this.connection.disconnect();
        // The callback gets the connection after it is disconnected. The field is then cleared.
        this.callback.onScanFinished(this.connection);
        this.connection = null;
    }

    /**
     * As stated in the {@code scanFile} method, we have to manage the scanner connections to prevent leaks.
     * Disconnects all connected scanners and clears the collection. When the collection is not empty, logs an error into the logcat.
     * @param connections collection of the scanner connections
     */
    public static void disconnectAll(Collection<MediaScannerConnection> connections) {
        // A non-empty collection here means some scans never completed. The collection must be
        // mutable, because it is cleared.
        if (connections.size() > 0) {
            Log.e("MediaScannerConnections", "clear: media scanner connections are not empty: " + connections.size());
        }
        for (MediaScannerConnection connection : connections) {
            if (connection.isConnected()) {
                connection.disconnect();
            }
        }
        connections.clear();
    }

    public interface ScanCallback {
        void onScanFinished(MediaScannerConnection connection);
    }
}
