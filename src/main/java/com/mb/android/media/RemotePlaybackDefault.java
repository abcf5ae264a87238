/*
 * Implements the playback interface by turning transport controls into named text commands sent
 * over the UI messenger, rather than playing media on the device. Pause, resume, stop,
 * previous/next track, play-pause, rewind and fast-forward each send one fixed command string.
 * Volume goes through a VolumeProviderCompat that is created on first request: its raise/lower
 * steps become "volumeup"/"volumedown" commands, and an absolute set is sent as a script snippet.
 * getState reports mLastState, which starts at STATE_NONE, and getCurrentStreamPosition reports
 * mPositionMs.
 */
package com.mb.android.media;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.Surface;

import androidx.media.VolumeProviderCompat;

import com.mb.android.model.logging.ILogger;

import java.util.ArrayList;
import java.util.List;

public class RemotePlaybackDefault implements RemotePlayback {

    /**
     * Created on the first getVolumeProvider call and reused afterwards, so the media session
     * always receives the same provider instance.
     */
    private RemoteVolumeProvider remoteVolumeProvider;
    private Context context;
    private MediaService.UIMessenger messenger;
    private ILogger logger;
    private int mLastState = PlaybackStateCompat.STATE_NONE;
    /**
     * Returned as-is by getCurrentStreamPosition; it holds 0 until assigned.
     */
    private long mPositionMs;
    private Playback.Callback mCallback;

    public RemotePlaybackDefault(Context context, MediaService.UIMessenger messenger, ILogger logger) {
        this.context = context;
        this.messenger = messenger;
        this.logger = logger;
    }

    /**
     * Absolute control with a maximum of 100 and a starting level of 100, so a first
     * onSetVolumeTo(40) moves the reported level from 100 to 40.
     */
    private void initVolumeProvider() {
        if (remoteVolumeProvider == null) {
            remoteVolumeProvider = new RemotePlaybackDefault.RemoteVolumeProvider(
                    VolumeProviderCompat.VOLUME_CONTROL_ABSOLUTE,
                    100 /* max volume */,
                    100 /* initial volume level */);
        }
    }

    @Override
    public boolean isPlaying() {
        return false;
    }

    @Override
    public void play(List<MediaMetadataCompat> mediaItems, int startPositionIndex, Bundle options) {

    }

    @Override
    public void play(MediaMetadataCompat item, long timePositionMs, Bundle options) {

    }

    @Override
    public void queueItemsNext(List<MediaMetadataCompat> mediaItems) {

    }

    @Override
    public void queueItems(List<MediaMetadataCompat> mediaItems) {

    }

    @Override
    public void removePlaylistItem(int index) {

    }

    @Override
    public void movePlaylistItem(int currentIndex, int newIndex) {

    }

    @Override
    public void skipToIndex(int index) {

    }

    @Override
    public List<MediaMetadataCompat> getPlaylist() {
        return new ArrayList<>();
    }

    @Override
    public void unPause() {
        // Sends the literal command name; the other transport controls below follow the same
        // pattern, each with its own fixed string.
        messenger.sendCommand("unpause");
    }

    @Override
    public void pause() {
        messenger.sendCommand("pause");
    }

    @Override
    public void stop(boolean notifyListeners) {
        // notifyListeners does not change what is sent: the same "stop" command goes out either
        // way.
        messenger.sendCommand("stop");
    }

    @Override
    public void seekTo(long timePositionMs) {

    }

    @Override
    public long getCurrentStreamPosition() {
        return mPositionMs;
    }

    @Override
    public void setPlaybackRate(float playbackRate) {

    }

    @Override
    public boolean hasMedia(String mediaType) {
        return false;
    }

    @Override
    public MediaMetadataCompat getCurrentItem() {
        // Each call builds a new metadata object with no keys set, so callers get a non-null item
        // rather than null.
        return new MediaMetadataCompat.Builder()
                .build();
    }

    @Override
    public void prevTrack() {
        messenger.sendCommand("previoustrack");
    }

    @Override
    public void playPause() {
        messenger.sendCommand("playpause");
    }

    @Override
    public void nextTrack() {
        messenger.sendCommand("nexttrack");
    }

    @Override
    public void rewind() {
        messenger.sendCommand("rewind");
    }

    @Override
    public void fastForward() {
        messenger.sendCommand("fastforward");
    }

    @Override
    public void detachSurface() {

    }

    @Override
    public void incrementSubtitleOffset(long value) {

    }

    @Override
    public void setSubtitleOffset(long newValue) {

    }

    @Override
    public void onConfigurationChanged() {

    }

    @Override
    public void surfaceChanged(int format, int width, int height) {

    }

    @Override
    public void attachSurface(Surface surface) {

    }

    @Override
    public void setVideoOutputEnabled(boolean value) {

    }

    @Override
    public void setAudioStreamIndex(int index) {

    }

    @Override
    public void setSubtitleStreamIndex(int index) {

    }

    @Override
    public void setVideoAspectRatio(String aspectRatio) {

    }

    @Override
    public void setShouldReportEvents(boolean value) {

    }

    @Override
    public void setRepeatMode(String mode) {

    }

    @Override
    public void setShuffleOn(boolean value) {

    }

    @Override
    public void setCallback(Playback.Callback callback) {
        this.mCallback = callback;
    }

    @Override
    public void destroyPlayer() {

    }

    @Override
    public void destroyPlayer(Runnable listener) {

    }

    @Override
    public int getState() {
        return mLastState;
    }

    @Override
    public VolumeProviderCompat getVolumeProvider() {
        // Creating the provider before returning means this never returns null.
        initVolumeProvider();
        return remoteVolumeProvider;
    }

    @Override
    public void reportPlayback(Intent intent) {

    }

    @Override
    public void reportPlaybackStopped() {

    }

    @Override
    public void seekRelative(long value) {

    }

    /**
     * An inner class so it can use the outer logger and messenger; every volume callback is logged
     * first and then turned into messenger traffic.
     */
    private class RemoteVolumeProvider extends VolumeProviderCompat {

        public RemoteVolumeProvider(int volumeControl, int maxVolume, int currentVolume) {
            super(volumeControl, maxVolume, currentVolume);
        }

        /**
         * Updates the level the media session reports, so the system volume UI shows the value
         * that was just sent.
         */
        private void setCurrentVolumeInternal(int volume) {
            logger.Info("RemotePlayback VolumeProvider.setCurrentVolumeInternal %s", String.valueOf(volume));
            setCurrentVolume(volume);
        }

        @Override
        public void onAdjustVolume(int direction) {
            logger.Info("RemotePlayback VolumeProvider.onAdjustVolume %s", String.valueOf(direction));
            if (direction != AudioManager.ADJUST_SAME) {
                // Only ADJUST_RAISE and ADJUST_LOWER send a command. Any other direction is logged
                // and then dropped.
                if (direction == AudioManager.ADJUST_RAISE) {
                    // Relative steps leave the provider's own level unchanged; only onSetVolumeTo
                    // calls setCurrentVolumeInternal.
                    messenger.sendCommand("volumeup");
                } else if (direction == AudioManager.ADJUST_LOWER) {
                    messenger.sendCommand("volumedown");
                }
            }
        }

        @Override
        public void onSetVolumeTo(int volume) {
            logger.Info("RemotePlayback VolumeProvider.onSetVolumeTo %s", String.valueOf(volume));
            // Builds a script that loads playbackManager through require and calls setVolume with
            // the integer, e.g. 40 yields "...playbackManager.setVolume(40);});". It is sent with
            // sendMessage rather than sendCommand.
            String command = "require(['playbackManager'], function(playbackManager){playbackManager.setVolume(" + String.valueOf(volume) +");});";
            messenger.sendMessage(command);
            // Updated after sending, so the reported level matches the requested one.
            setCurrentVolumeInternal(volume);
        }
    }
}
