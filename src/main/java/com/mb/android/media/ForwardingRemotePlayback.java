/*
 * Implements RemotePlayback by forwarding nearly every call to whichever of two backends is
 * currently selected: the Chromecast player or the default remote player. setPlayback chooses the
 * backend; until it is called, the default player is used. Playback state and position are not
 * read from the backend; they are cached here from the intents passed to reportPlayback and
 * reportPlaybackStopped. Those intents are also handed on to the selected backend afterward. The
 * status callback is stored here and passed only to the backend that is active when setCallback
 * runs.
 */
package com.mb.android.media;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.Surface;

import androidx.media.VolumeProviderCompat;

import com.mb.android.apiinteraction.android.ConnectionManager;
import com.mb.android.chromecast.RemotePlaybackChromecast;
import com.mb.android.model.logging.ILogger;

import java.util.List;

public class ForwardingRemotePlayback implements RemotePlayback {

    private final RemotePlaybackDefault defaultRemotePlayer;
    private final RemotePlaybackChromecast chromecastPlayer;
    /**
     * Points at one of the two final backends, never anything else; starts as the default player.
     */
    private RemotePlayback player;

    /**
     * Holds -1 until the first volume is applied, so the first reported volume always differs,
     * including a reported 0.
     */
    private int mLastVolume = -1;
    /**
     * Cached values returned by getState and getCurrentStreamPosition instead of querying the
     * backend.
     */
    private int mLastState = PlaybackStateCompat.STATE_NONE;
    private long mPositionMs = 0;

    /**
     * May be null; reportPlayback and reportPlaybackStopped skip the callback notification in that
     * case.
     */
    private Playback.Callback callback;

    public ForwardingRemotePlayback(Context context, ILogger logger, MediaService.UIMessenger messenger, ConnectionManager connectionManager) {
        defaultRemotePlayer = new RemotePlaybackDefault(context.getApplicationContext(), messenger, logger);
        chromecastPlayer = new RemotePlaybackChromecast(context.getApplicationContext(), logger, messenger, connectionManager);

        this.player = defaultRemotePlayer;
    }

    /**
     * Matches "chromecast" case-insensitively; any other value, including null, selects the
     * default player. The previous backend is neither stopped nor given the callback, cached state
     * or queue.
     */
    public void setPlayback(String target) {
        if ("chromecast".equalsIgnoreCase(target)) {
            player = chromecastPlayer;
        } else {
            player = defaultRemotePlayer;
        }
    }

    /**
     * Looks up a backend without changing which one receives forwarded calls.
     */
    public Playback getPlayback(String target) {
        if ("chromecast".equalsIgnoreCase(target)) {
            return chromecastPlayer;
        } else {
            return defaultRemotePlayer;
        }
    }

    @Override
    public void attachSurface(Surface previewSurface) {
        player.attachSurface(previewSurface);
    }

    @Override
    public void destroyPlayer() {
        player.destroyPlayer();
    }

    @Override
    public void destroyPlayer(Runnable onDestroyComplete) {
        player.destroyPlayer(onDestroyComplete);
    }

    @Override
    public void detachSurface() {
        player.detachSurface();
    }

    @Override
    public void fastForward() {
        player.fastForward();
    }

    @Override
    public MediaMetadataCompat getCurrentItem() {
        return player.getCurrentItem();
    }

    @Override
    public long getCurrentStreamPosition() {
        return mPositionMs;
    }

    @Override
    public List<MediaMetadataCompat> getPlaylist() {
        return player.getPlaylist();
    }

    @Override
    public int getState() {
        return mLastState;
    }

    @Override
    public VolumeProviderCompat getVolumeProvider() {
        return player.getVolumeProvider();
    }

    @Override
    public boolean hasMedia(String mediaType) {
        return player.hasMedia(mediaType);
    }

    @Override
    public void incrementSubtitleOffset(long delta) {
        player.incrementSubtitleOffset(delta);
    }

    @Override
    public boolean isPlaying() {
        return player.isPlaying();
    }

    @Override
    public void movePlaylistItem(int from, int to) {
        player.movePlaylistItem(from, to);
    }

    @Override
    public void nextTrack() {
        player.nextTrack();
    }

    @Override
    public void onConfigurationChanged() {
        player.onConfigurationChanged();
    }

    @Override
    public void pause() {
        player.pause();
    }

    @Override
    public void play(MediaMetadataCompat item, long startPositionMs, Bundle playOptions) {
        player.play(item, startPositionMs, playOptions);
    }

    @Override
    public void play(List<MediaMetadataCompat> items, int index, Bundle playOptions) {
        player.play(items, index, playOptions);
    }

    @Override
    public void playPause() {
        player.playPause();
    }

    @Override
    public void prevTrack() {
        player.prevTrack();
    }

    @Override
    public void queueItems(List<MediaMetadataCompat> items) {
        player.queueItems(items);
    }

    @Override
    public void queueItemsNext(List<MediaMetadataCompat> items) {
        player.queueItemsNext(items);
    }

    @Override
    public void removePlaylistItem(int index) {
        player.removePlaylistItem(index);
    }

    @Override
    public void reportPlayback(Intent intent) {
        // Missing extras fall back to defaults, so an empty intent is treated as playing at
        // position 0.
        boolean isPaused = intent.getBooleanExtra("isPaused", false);
        int position = intent.getIntExtra("position", 0);

        // The int extra is widened to long. For example, position 125000 makes
        // getCurrentStreamPosition return 125000.
        mPositionMs = position;
        mLastState = isPaused ? PlaybackStateCompat.STATE_PAUSED : PlaybackStateCompat.STATE_PLAYING;

        if (callback != null) {
            callback.onPlaybackStatusChanged(mLastState);

            // Volume is read and applied only while a callback is set, so reports made without one
            // leave mLastVolume unchanged.
            int volume = intent.getIntExtra("volume", 0);

            // Skips repeated values. For example, reports of 40, 40 and 55 push 40 and then 55 to
            // the volume provider once each.
            if (volume != mLastVolume) {
                mLastVolume = volume;

                player.getVolumeProvider().setCurrentVolume(volume);
            }
        }

        // The backend sees the report only after the cached state, the callback notification and
        // the volume update are done.
        player.reportPlayback(intent);
    }

    @Override
    public void reportPlaybackStopped() {
        // Only the state is reset; mPositionMs keeps the last reported position.
        mLastState = PlaybackStateCompat.STATE_NONE;

        if (callback != null) {
            callback.onPlaybackStatusChanged(mLastState);
        }

        player.reportPlaybackStopped();
    }

    @Override
    public void rewind() {
        player.rewind();
    }

    @Override
    public void seekRelative(long relativePositionMs) {
        player.seekRelative(relativePositionMs);
    }

    @Override
    public void seekTo(long positionMs) {
        player.seekTo(positionMs);
    }

    @Override
    public void setAudioStreamIndex(int index) {
        player.setAudioStreamIndex(index);
    }

    @Override
    public void setCallback(Playback.Callback callback) {
        this.callback = callback;

        // Clearing detaches both backends, but a non-null callback reaches only the backend
        // selected now. A backend chosen later by setPlayback does not get it from here unless
        // setCallback is called again.
        if (callback == null) {
            this.defaultRemotePlayer.setCallback(null);
            this.chromecastPlayer.setCallback(null);
        } else {
            player.setCallback(callback);
        }
    }

    @Override
    public void setPlaybackRate(float rate) {
        player.setPlaybackRate(rate);
    }

    @Override
    public void setRepeatMode(String value) {
        player.setRepeatMode(value);
    }

    @Override
    public void setShouldReportEvents(boolean shouldReport) {
        player.setShouldReportEvents(shouldReport);
    }

    @Override
    public void setShuffleOn(boolean value) {
        player.setShuffleOn(value);
    }

    @Override
    public void setSubtitleOffset(long offset) {
        player.setSubtitleOffset(offset);
    }

    @Override
    public void setSubtitleStreamIndex(int index) {
        player.setSubtitleStreamIndex(index);
    }

    @Override
    public void setVideoAspectRatio(String aspectRatio) {
        player.setVideoAspectRatio(aspectRatio);
    }

    @Override
    public void setVideoOutputEnabled(boolean videoOutputEnabled) {
        player.setVideoOutputEnabled(videoOutputEnabled);
    }

    @Override
    public void skipToIndex(int index) {
        player.skipToIndex(index);
    }

    /**
     * Only forwards the call; the cached state here changes only when reportPlaybackStopped is
     * called.
     */
    @Override
    public void stop(boolean notifyListeners) {
        player.stop(notifyListeners);
    }

    @Override
    public void surfaceChanged(int format, int width, int height) {
        player.surfaceChanged(format, width, height);
    }

    @Override
    public void unPause() {
        player.unPause();
    }
}
