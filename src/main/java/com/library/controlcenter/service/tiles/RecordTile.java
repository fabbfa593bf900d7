/*
 * Starts and stops screen recording from a toolbar icon and reports saved files. The constructor
 * registers the tile as the recorder's file listener on Lollipop and newer. It also registers a
 * receiver that stops an active recording when the "ControlService.BROADCAST_STOP_RECORDING"
 * action arrives; release unregisters it. A click starts recording when the recorder is ready and
 * not recording, or stops it when it reports state 2. Without a projection, a click collapses the
 * panel and asks for screen-capture permission, and onProjectionReady starts recording once a
 * projection arrives.
 */
package com.library.controlcenter.service.tiles;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import com.library.controlcenter.R;
import com.library.controlcenter.service.ControlCenterView;
import com.library.controlcenter.service.ControlService;
import com.library.controlcenter.util.record.MediaPermissionHolder;
import com.library.controlcenter.util.record.ScreenRecorder;
import com.library.controlcenter.views.ControlCenterAppIcon;

public class RecordTile extends Tile.BaseTile implements View.OnClickListener, ControlService.Releasable,
        MediaPermissionHolder.ProjectionCallback, ScreenRecorder.FileSavedListener {

    private final ControlCenterAppIcon settingsIcon;

    private final ScreenRecorder recorder;

    private BroadcastReceiver stopReceiver;

    public RecordTile(ControlCenterView host, ScreenRecorder recorder) {
        super(host);
        this.settingsIcon = findView(R.id.control_settings);
        settingsIcon.setOnClickListener(this);
        settingsIcon.setIcons(R.drawable.ic_toolbar_recording,
                R.drawable.ic_toolbar_recording_active
        );
        this.recorder = recorder;
        // The recorder may be null, and media projection needs API 21, so both must hold before
        // the tile drives the recorder.
        if (recorder != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            recorder.setRecordingListener(this);
        }
        getService().addListener(this);

        // Registered in the constructor rather than in startListening, so it stays active until
        // release.
        stopReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (recorder != null && recorder.isRecording()) {
                    recorder.stopRecording();
                }
            }
        };
        getService().registerReceiver(stopReceiver, new IntentFilter("ControlService.BROADCAST_STOP_RECORDING"));
    }

    @Override
    public void onClick(View v) {
        if (recorder != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (recorder.isReadyForVideo()) {
                if (!recorder.isRecording()) {
                    startRecording();
                } else if (recorder.getState() == 2) {
                    recorder.stopRecording();
                }
            } else if (recorder.hasNoProjection()) {
                // The panel collapses before the permission request, which then reports back
                // through onProjectionReady.
                host.collapse();
                MediaPermissionHolder.getInstance().requestScreenRecordingPermission(getContext(), this);
            }
        }
    }

    @Override
    public void onFileSaved(String file) {
        // The icon and notification are reset on success and failure alike; a null path means the
        // recording failed.
        settingsIcon.setState(false);
        getService().hideRecordingNotification();
        if (file == null) {
            Toast.makeText(getContext(), "Video recording failed", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getContext(), "Video @ " + file, Toast.LENGTH_SHORT).show();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onProjectionReady(MediaProjection projection) {
        recorder.setMediaProjection(projection);
        // A null projection is still handed to the recorder, but recording is started only for a
        // non-null one.
        if (projection != null) {
            startRecording();
        }
    }

    private void startRecording() {
        // The panel, icon and notification change only when the recorder reports that it started.
        if (recorder.startRecording()) {
            host.collapse(false);
            settingsIcon.setState(true);
            getService().showRecordingNotification();
        }
    }

    @Override
    public void release() {
        getService().unregisterReceiver(stopReceiver);
    }
}
