/*
 * Implements RemotePlayback for a cast receiver by turning transport commands such as pause, seek
 * and next track into typed ChromecastMessage objects sent through a ChromecastPlaybackController.
 * Each message is built from the connection manager's last-used ApiClient and tagged with the name
 * of the MediaRouter route currently selected. A command is dropped silently when there is no
 * ApiClient or no controller. Volume flows both ways: RemoteVolumeProvider forwards system volume
 * keys and absolute settings to the controller. A listener, started in setCallback, turns receiver
 * volume reports into a 0–100 percent, updates the provider and posts a JavaScript call to the UI
 * messenger.
 */
package com.mb.android.chromecast;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.Surface;

import androidx.annotation.Nullable;
import androidx.media.VolumeProviderCompat;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.framework.CastContext;
import com.mb.android.apiinteraction.ApiClient;
import com.mb.android.apiinteraction.android.ConnectionManager;
import com.mb.android.media.MediaService;
import com.mb.android.media.Playback;
import com.mb.android.media.RemotePlayback;
import com.mb.android.model.logging.ILogger;

import java.util.ArrayList;
import java.util.List;

public class RemotePlaybackChromecast implements RemotePlayback {

    private final Context context;
    private final ILogger logger;
    private final ConnectionManager connectionManager;

    private final MediaRouter mediaRouter;
    /**
     * Value reported by getState; it starts as STATE_NONE.
     */
    private int mLastState = PlaybackStateCompat.STATE_NONE;

    private long mPositionMs;

    private RemoteVolumeProvider remoteVolumeProvider;
    private MediaService.UIMessenger messenger;
    private Playback.Callback mCallback;

    /**
     * Stays null when the cast classes cannot be loaded, and every sending or volume path checks
     * it first, so the player still works as an inert object without cast support.
     */
    @Nullable
    private ChromecastPlaybackController playbackController;

    public RemotePlaybackChromecast(Context context,
                                     ILogger logger,
                                     MediaService.UIMessenger messenger,
                                     ConnectionManager connectionManager) {
        this.context = context;
        this.logger = logger;
        this.messenger = messenger;
        this.connectionManager = connectionManager;

        mediaRouter = MediaRouter.getInstance(context);
        // Something in this block throws the checked ClassNotFoundException; catching it here lets
        // construction succeed with a null controller instead of failing.
        try {
            CastContext castContext = Chromecast.getCastContext(context);
            playbackController = new ChromecastPlaybackController(castContext.getSessionManager(), logger);
        } catch (ClassNotFoundException ex) {
            playbackController = null;
        }
    }

    /**
     * Returns null when no ApiClient has been used yet, so every caller must check before adding
     * options or sending.
     */
    @Nullable
    private ChromecastMessage.Builder buildBaseMessage(String type) {
        ApiClient apiClient = connectionManager.getLastUsedApiClient();
        if (apiClient == null) {
            return null;
        }

        return new ChromecastMessage.Builder(type, apiClient)
                .setReceiverName(mediaRouter.getSelectedRoute().getName());
    }

    /**
     * Created lazily with absolute control, a maximum of 100 and a start value of 100; later calls
     * reuse the same instance, so key presses and receiver reports update one shared provider.
     */
    private void initVolumeProvider() {
        if (remoteVolumeProvider == null) {
            remoteVolumeProvider = new RemoteVolumeProvider(VolumeProviderCompat.VOLUME_CONTROL_ABSOLUTE, 100, 100);
        }
    }

    /**
     * Final sending step for all commands; it does nothing without a controller.
     */
    private void sendMessageToDevice(ChromecastMessage message) {
        if (playbackController == null) {
            return;
        }

        playbackController.sendMessage(message);
    }

    /**
     * Shortcut for commands that need only a type string and no options; nothing is sent when no
     * ApiClient exists.
     */
    private void sendMessageToDevice(String type) {
        ChromecastMessage.Builder builder = buildBaseMessage(type);
        if (builder == null) {
            return;
        }

        sendMessageToDevice(builder.build());
    }

    @Override
    public void destroyPlayer(Runnable destroyCompleted) {

    }

    @Override
    public boolean isPlaying() {
        return false;
    }

    @Override
    public boolean hasMedia(String mediaType) {
        return false;
    }

    @Override
    public void attachSurface(Surface surface) {

    }

    @Override
    public void detachSurface() {

    }

    @Override
    public void surfaceChanged(int format, int width, int height) {

    }

    @Override
    public void setVideoOutputEnabled(boolean enabled) {

    }

    @Override
    public void setAudioStreamIndex(int index) {

    }

    @Override
    public void setSubtitleStreamIndex(int index) {

    }

    @Override
    public void setVideoAspectRatio(String value) {

    }

    @Override
    public void setRepeatMode(String mode) {

    }

    @Override
    public void setShuffleOn(boolean shuffle) {

    }

    @Override
    public void setSubtitleOffset(long offset) {

    }

    @Override
    public void incrementSubtitleOffset(long offset) {

    }

    @Override
    public void setPlaybackRate(float playbackRate) {

    }

    @Override
    public void reportPlaybackStopped() {

    }

    @Override
    public void reportPlayback(Intent intent) {

    }

    @Override
    public void onConfigurationChanged() {

    }

    @Override
    public void setShouldReportEvents(boolean shouldReportEvents) {

    }

    @Override
    public MediaMetadataCompat getCurrentItem() {
        return new MediaMetadataCompat.Builder().build();
    }

    @Override
    public long getCurrentStreamPosition() {
        return mPositionMs;
    }

    @Override
    public List<MediaMetadataCompat> getPlaylist() {
        return new ArrayList<>();
    }

    @Override
    public void queueItems(List<MediaMetadataCompat> mediaItems) {

    }

    @Override
    public void queueItemsNext(List<MediaMetadataCompat> mediaItems) {

    }

    @Override
    public void play(List<MediaMetadataCompat> mediaItems, int startIndex, Bundle bundle) {

    }

    @Override
    public void play(MediaMetadataCompat item, long positionMs, Bundle bundle) {

    }

    @Override
    public void unPause() {
        sendMessageToDevice("Unpause");
    }

    @Override
    public void pause() {
        sendMessageToDevice("Pause");
    }

    @Override
    public void playPause() {
        sendMessageToDevice("PlayPause");
    }

    @Override
    public void stop(boolean notifyListeners) {
        sendMessageToDevice("Stop");
    }

    @Override
    public void nextTrack() {
        sendMessageToDevice("NextTrack");
    }

    @Override
    public void prevTrack() {
        sendMessageToDevice("PreviousTrack");
    }

    @Override
    public void skipToIndex(int index) {

    }

    @Override
    public void seekTo(long positionMs) {
        // seekTo and seekRelative both build their messages by hand because they need an option
        // added before sending.
        ChromecastMessage.Builder builder = buildBaseMessage("Seek");
        if (builder == null) {
            return;
        }

        // Converts milliseconds to whole seconds by integer division, so 90500 ms is sent as 90
        // and the sub-second part is lost.
        sendMessageToDevice(builder
                .addOption("position", positionMs / 1000)
                .build());
    }

    @Override
    public void seekRelative(long offsetMs) {
        ChromecastMessage.Builder builder = buildBaseMessage("SeekRelative");
        if (builder == null) {
            return;
        }

        // Unlike seekTo, the offset is sent in milliseconds exactly as given.
        sendMessageToDevice(builder.addOption("offset", offsetMs).build());
    }

    @Override
    public void rewind() {
        sendMessageToDevice("Rewind");
    }

    @Override
    public void fastForward() {
        sendMessageToDevice("FastForward");
    }

    @Override
    public void movePlaylistItem(int from, int to) {

    }

    @Override
    public void removePlaylistItem(int index) {

    }

    @Override
    public int getState() {
        return mLastState;
    }

    /**
     * A non-null callback starts the controller's volume listener and null stops it; the callback
     * is stored whatever the controller state.
     */
    @Override
    public void setCallback(Playback.Callback cb) {
        if (playbackController != null) {
            if (cb != null) {
                playbackController.startVolumeListener(volumeChangedListener);
            } else {
                playbackController.stopVolumeListener();
            }
        }
        mCallback = cb;
    }

    /**
     * Always hands out the single lazily created provider, so the media session and the volume
     * listener see the same object.
     */
    @Override
    public VolumeProviderCompat getVolumeProvider() {
        initVolumeProvider();
        return remoteVolumeProvider;
    }

    @Override
    public void destroyPlayer() {

    }

    @SuppressLint("DefaultLocale")
    private final ChromecastPlaybackController.VolumeChangedListener volumeChangedListener =
        (double volume, boolean isMuted) -> {
            // Scales the reported volume by 100, rounds it and clamps it to 0..100; for example
            // 0.456 becomes 46, 1.02 becomes 100 and -0.01 becomes 0.
            int volumePercent = Math.round((float)volume * 100f);
            volumePercent = Math.min(volumePercent, 100);
            volumePercent = Math.max(volumePercent, 0);
            // setCurrentVolume only updates the provider's stored value and does not call
            // onSetVolumeTo, so a receiver report is not echoed back to the receiver.
            getVolumeProvider().setCurrentVolume(volumePercent);
            // Booleans format as true or false, giving for example
            // Chromecast.onDeviceVolumeChanged(46, false); the window.Chromecast guard makes the
            // script do nothing on a page without that object.
            messenger.sendMessage(String.format("if(window.Chromecast){Chromecast.onDeviceVolumeChanged(%d, %s);}", volumePercent, isMuted));
        };

    /**
     * Volume control given to the media session, so hardware keys and system sliders reach the
     * receiver.
     */
    private class RemoteVolumeProvider extends VolumeProviderCompat {

        public RemoteVolumeProvider(int volumeControl, int maxVolume, int currentVolume) {
            super(volumeControl, maxVolume, currentVolume);
        }

        private void setCurrentVolumeInternal(int volume) {
            logger.Info("RemotePlayback VolumeProvider.setCurrentVolumeInternal %s", String.valueOf(volume));
            this.setCurrentVolume(volume);
        }

        /**
         * Only ADJUST_RAISE and ADJUST_LOWER are acted on; other directions are ignored. The local
         * value is not changed here, and only the volume listener updates it afterwards.
         */
        @Override
        public void onAdjustVolume(int direction) {
            logger.Info("RemotePlayback VolumeProvider.onAdjustVolume %s", String.valueOf(direction));
            if (playbackController == null) {
                return;
            }

            if (direction == AudioManager.ADJUST_RAISE) {
                playbackController.volumeUp();
            } else if (direction == AudioManager.ADJUST_LOWER) {
                playbackController.volumeDown();
            }
        }

        /**
         * Sends the absolute value to the receiver and then mirrors it locally; without a
         * controller the local value is left unchanged too.
         */
        @Override
        public void onSetVolumeTo(int volume) {
            logger.Info("RemotePlayback VolumeProvider.onSetVolumeTo %s", String.valueOf(volume));
            if (playbackController == null) {
                return;
            }

            playbackController.setReceiverVolume(volume);
            setCurrentVolumeInternal(volume);
        }
    }
}
