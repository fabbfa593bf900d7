/*
 * Tracks and controls the current player through the framework RemoteController. The constructor
 * binds to the given listener service. Once it connects, this controller becomes the service's
 * client update listener and the RemoteController is registered with AudioManager. Client updates
 * are rebuilt into support-library metadata and playback state and passed to the shared callback.
 * Commands go out as media key presses, pollState reports the estimated position while playing,
 * and releaseResources undoes the registration and the binding.
 */
package com.library.controlcenter.notifications;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataEditor;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.media.RemoteController;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

/**
 * Before Lollipop: follows the player through a RemoteController fed by the notification
 * listener service, and drives it with media key events.
 */
@SuppressWarnings("deprecation")
class LegacyMediaController extends MediaSessionController implements RemoteController.OnClientUpdateListener {

    private final AudioManager audioManager;
    private final RemoteController remoteController;
    private RemoteControlListenerService listenerService;
    /**
     * True only while AudioManager has accepted the registration; releaseResources unregisters
     * only in that case.
     */
    private boolean registered;
    /**
     * Both values are null until the first client update and again after a clearing client change.
     */
    private MediaMetadataCompat metadata;
    private PlaybackStateCompat playbackState;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be the service's ServiceBinder, or the cast fails.
            listenerService = ((RemoteControlListenerService.ServiceBinder) binder).getService();
            listenerService.setClientUpdateListener(LegacyMediaController.this);
            // The registration result is reported as the connection state, so a refused
            // registration shows as disconnected.
            registered = audioManager.registerRemoteController(remoteController);
            callback.onConnectionChanged(registered);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Losing the service is reported as losing the player.
            listenerService = null;
            registered = false;
            callback.onConnectionChanged(false);
        }
    };

    LegacyMediaController(Context context, MediaUpdateListener updateCallback,
                          Class<? extends RemoteControlListenerService> service) throws SecurityException {
        super(context, updateCallback);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        remoteController = new RemoteController(context, this);
        Intent intent = new Intent(context, service).setAction("MediaRemoteControllerServiceBase.DIRECT_BIND");
        // BIND_AUTO_CREATE starts the service if needed; onServiceConnected runs later, so nothing
        // is registered when the constructor returns.
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    void releaseResources() {
        if (registered) audioManager.unregisterRemoteController(remoteController);
        registered = false;
        // The controller is detached from the service before the binding is dropped.
        if (listenerService != null) listenerService.setClientUpdateListener(null);
        context.unbindService(connection);
    }

    private void sendKey(int keyCode) {
        // One press is a down event followed by an up event with the same key code.
        remoteController.sendMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        remoteController.sendMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    @Override
    public void seekTo(long newPosition) {
        remoteController.seekTo(newPosition);
    }

    @Override
    void pollState() {
        // Position is reported only while isPlaying holds and metadata has arrived, because the
        // duration comes from the metadata.
        if (!isPlaying() || metadata == null) return;
        long duration = metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
        // The position is RemoteController's own estimate. The duration is narrowed to int and is
        // 0 when the editor had none.
        callback.onPositionChanged(remoteController.getEstimatedMediaPosition(), (int) duration);
    }

    @Override
    public boolean isPlaying() {
        return NotificationUtils.isPlaying(playbackState);
    }

    @Override
    public void play() {
        sendKey(KeyEvent.KEYCODE_MEDIA_PLAY);
    }

    @Override
    public void next() {
        sendKey(KeyEvent.KEYCODE_MEDIA_NEXT);
    }

    @Override
    public void previous() {
        sendKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
    }

    @Override
    public void pause() {
        sendKey(KeyEvent.KEYCODE_MEDIA_PAUSE);
    }

    @Override
    public MediaMetadataCompat getMetadata() {
        return metadata;
    }

    @Override
    public PlaybackStateCompat getPlaybackState() {
        return playbackState;
    }

    @Override
    public void onClientChange(boolean clearing) {
        // Only a clearing change resets state: both fields become null and the callback gets null
        // for each. A non-clearing change keeps the old values until new updates arrive.
        if (clearing) {
            metadata = null;
            playbackState = null;
            callback.onMetadataChanged(null);
            callback.onPlaybackStateChanged(null);
        }
    }

    @Override
    public void onClientPlaybackStateUpdate(int state) {
        // This form carries no time or position, so it uses the current elapsed real time, an
        // unknown position and speed 1.
        onClientPlaybackStateUpdate(state, SystemClock.elapsedRealtime(),
                PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1f);
    }

    @Override
    public void onClientPlaybackStateUpdate(int state, long stateChangeTimeMs, long currentPosMs, float speed) {
        // Each update replaces the whole state. The code is mapped by toCompatState, so
        // PLAYSTATE_PAUSED becomes STATE_PAUSED.
        playbackState = new PlaybackStateCompat.Builder()
                .setState(toCompatState(state), currentPosMs, speed, stateChangeTimeMs)
                .build();
        callback.onPlaybackStateChanged(playbackState);
    }

    /**
     * Transport control flags are neither kept nor forwarded.
     */
    @Override
    public void onClientTransportControlUpdate(int transportControlFlags) {
    }

    @Override
    public void onClientMetadataUpdate(RemoteController.MetadataEditor editor) {
        // Title, artist and album fall back to null and duration to 0 when the editor lacks them.
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE,
                        editor.getString(MediaMetadataRetriever.METADATA_KEY_TITLE, null))
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST,
                        editor.getString(MediaMetadataRetriever.METADATA_KEY_ARTIST, null))
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM,
                        editor.getString(MediaMetadataRetriever.METADATA_KEY_ALBUM, null))
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION,
                        editor.getLong(MediaMetadataRetriever.METADATA_KEY_DURATION, 0));
        // Artwork is added only when present, so loadAlbumArt may find no album art and try the
        // other keys.
        Bitmap art = editor.getBitmap(MediaMetadataEditor.BITMAP_KEY_ARTWORK, null);
        if (art != null) builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, art);
        metadata = builder.build();
        callback.onMetadataChanged(metadata);
    }

    /**
     * Maps each RemoteControlClient play state onto the matching PlaybackStateCompat constant;
     * skipping forwards or backwards becomes skipping to next or previous.
     */
    private static int toCompatState(int state) {
        switch (state) {
            case RemoteControlClient.PLAYSTATE_PLAYING:
                return PlaybackStateCompat.STATE_PLAYING;
            case RemoteControlClient.PLAYSTATE_PAUSED:
                return PlaybackStateCompat.STATE_PAUSED;
            case RemoteControlClient.PLAYSTATE_BUFFERING:
                return PlaybackStateCompat.STATE_BUFFERING;
            case RemoteControlClient.PLAYSTATE_FAST_FORWARDING:
                return PlaybackStateCompat.STATE_FAST_FORWARDING;
            case RemoteControlClient.PLAYSTATE_REWINDING:
                return PlaybackStateCompat.STATE_REWINDING;
            case RemoteControlClient.PLAYSTATE_SKIPPING_FORWARDS:
                return PlaybackStateCompat.STATE_SKIPPING_TO_NEXT;
            case RemoteControlClient.PLAYSTATE_SKIPPING_BACKWARDS:
                return PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS;
            case RemoteControlClient.PLAYSTATE_ERROR:
                return PlaybackStateCompat.STATE_ERROR;
            case RemoteControlClient.PLAYSTATE_STOPPED:
                return PlaybackStateCompat.STATE_STOPPED;
            // Unknown codes become STATE_NONE, which isPlaying counts as not playing.
            default:
                return PlaybackStateCompat.STATE_NONE;
        }
    }
}
