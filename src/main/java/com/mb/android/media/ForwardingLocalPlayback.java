/*
 * Plays media through one of two local engines, ExoPlayer or mpv, choosing per play() call and
 * forwarding every other Playback call to whichever engine is current. For a single item the
 * choice reads the serialized MediaSourceInfo in the play extras: sources that cannot be direct
 * played, and direct-play containers found in the ExoPlayer list, go to ExoPlayer, and all others
 * go to mpv. Switching engines destroys the previous one before the new one starts. Both engines
 * share one callback, so events keep reaching the caller after a switch.
 */
package com.mb.android.media;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.view.Surface;

import com.mb.android.apiinteraction.android.GsonJsonSerializer;
import com.mb.android.media.mpv.LocalPlaybackMpv;
import com.mb.android.model.dto.MediaSourceInfo;
import com.mb.android.model.logging.ILogger;
import com.mb.android.model.serialization.IJsonSerializer;

import java.util.List;

public class ForwardingLocalPlayback implements Playback {

    private final LocalPlaybackMpv mpvPlayer;
    private final LocalPlaybackExoPlayer exoPlayer;
    /**
     * The current engine; it starts as ExoPlayer, so calls made before any play() go there, and
     * only the two play() methods reassign it.
     */
    private Playback player;
    private final IJsonSerializer jsonSerializer = new GsonJsonSerializer();

    /**
     * Space-separated list checked with String.contains, so the test is a substring search over
     * the whole string.
     */
    private static final String supportedExoplayerContainers = "mp4 mkv m4v 3gp ts mpegts flv webm ts mts m2ts";

    /**
     * Both engines are created up front. reportEvents only affects the mpv engine.
     */
    public ForwardingLocalPlayback(Context context, ILogger logger, MediaService.UIMessenger messenger, boolean reportEvents) {
        mpvPlayer = new LocalPlaybackMpv(context, logger, messenger, reportEvents);
        exoPlayer = new LocalPlaybackExoPlayer(context, logger, messenger);
        player = exoPlayer;
    }

    @Override
    public void attachSurface(Surface surface) {
        // This and the other forwarded calls reach only the current engine; state set this way,
        // such as a surface, is not passed to the other engine when play() switches.
        player.attachSurface(surface);
    }

    @Override
    public void destroyPlayer() {
        player.destroyPlayer();
    }

    @Override
    public void destroyPlayer(Runnable callback) {
        player.destroyPlayer(callback);
    }

    @Override
    public void detachSurface() {
        player.detachSurface();
    }

    @Override
    public void displayModeChanged() {
        player.displayModeChanged();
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
        return player.getCurrentStreamPosition();
    }

    @Override
    public List<MediaMetadataCompat> getPlaylist() {
        return player.getPlaylist();
    }

    @Override
    public int getState() {
        return player.getState();
    }

    @Override
    public boolean hasMedia(String mediaType) {
        return player.hasMedia(mediaType);
    }

    @Override
    public void incrementSubtitleOffset(long offset) {
        player.incrementSubtitleOffset(offset);
    }

    @Override
    public boolean isPlaying() {
        return player.isPlaying();
    }

    @Override
    public void movePlaylistItem(int fromIndex, int newIndex) {
        player.movePlaylistItem(fromIndex, newIndex);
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
    public void play(MediaMetadataCompat item, long startingPosition, Bundle extras) {

        // Extras must carry a "mediaSource" JSON string; it is parsed on every single-item play to
        // choose the engine.
        String mediaSourceInfoJson = extras.getString("mediaSource");
        MediaSourceInfo mediaSourceInfo = jsonSerializer.DeserializeFromString(mediaSourceInfoJson, MediaSourceInfo.class);
        Playback previous = player;

        if (!mediaSourceInfo.getSupportsDirectPlay()) {
            // Not direct playable, use ExoPlayer
            player = exoPlayer;
        }
        else {
            // Containers ExoPlayer can't handle go to mpv
            String container = mediaSourceInfo.getContainer() != null ? mediaSourceInfo.getContainer() : "mkv";
            // Example: container "MKV" is lowercased to "mkv" and found in the list, so ExoPlayer
            // plays it; "avi" is not found, so mpv does. A missing container counts as "mkv" and
            // therefore also goes to ExoPlayer.
            player = supportedExoplayerContainers.contains(container.toLowerCase()) ? exoPlayer : mpvPlayer;
        }
        // The engine that played the last item stops when the other one takes over.
        if (previous != player) {
            previous.destroyPlayer();
        }
        // The extras, including the mediaSource JSON, pass through unchanged to the chosen engine.
        player.play(item, startingPosition, extras);
    }

    /**
     * Always switches back to ExoPlayer, even if mpv played the previous item; mpv then stops.
     */
    @Override
    public void play(List<MediaMetadataCompat> playlist, int startingIndex, Bundle extras) {
        // Exoplayer only
        if (player != exoPlayer) {
            // Uses the no-callback destroy; ExoPlayer then becomes current whatever the sources in
            // the playlist are.
            player.destroyPlayer();
        }
        player = exoPlayer;
        player.play(playlist, startingIndex, extras);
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
    public void rewind() {
        player.rewind();
    }

    @Override
    public void seekRelative(long position) {
        player.seekRelative(position);
    }

    @Override
    public void seekTo(long position) {
        player.seekTo(position);
    }

    @Override
    public void setAudioStreamIndex(int index) {
        player.setAudioStreamIndex(index);
    }

    @Override
    public void setCallback(Callback callback) {
        // Both engines report to the same callback, so a later play() may switch between them.
        mpvPlayer.setCallback(callback);
        exoPlayer.setCallback(callback);
    }

    @Override
    public void setPlaybackRate(float speed) {
        player.setPlaybackRate(speed);
    }

    @Override
    public void setRepeatMode(String repeatMode) {
        player.setRepeatMode(repeatMode);
    }

    @Override
    public void setShouldReportEvents(boolean shouldReport) {
        // Only the current engine gets the flag; the other keeps the value it already had, e.g.
        // mpv keeps its constructor's reportEvents.
        player.setShouldReportEvents(shouldReport);
    }

    @Override
    public void setShuffleOn(boolean isShuffled) {
        player.setShuffleOn(isShuffled);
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
    public void setVideoOutputEnabled(boolean enabled) {
        player.setVideoOutputEnabled(enabled);
    }

    @Override
    public void skipToIndex(int index) {
        player.skipToIndex(index);
    }

    @Override
    public void stop(boolean force) {
        // Stops only the current engine; the other one has either been destroyed when play()
        // switched away from it or has not been played through this wrapper.
        player.stop(force);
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
