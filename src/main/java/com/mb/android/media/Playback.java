/*
 * Declares what a player implementation must provide: video surface handling, loading and editing
 * a queue of MediaMetadataCompat items, transport controls, track and subtitle selection, and
 * state queries. Callers register a Callback through setCallback to hear about completion, status
 * changes and metadata changes. On completion that callback carries a PlayQueueState snapshot of
 * the queue.
 */
package com.mb.android.media;

import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.view.Surface;

import androidx.annotation.Nullable;

import java.util.List;

public interface Playback {
        void setVideoOutputEnabled(boolean enabled);

        void surfaceChanged(int format, int width, int height);

        void attachSurface(Surface surface);

        void detachSurface();

        void onConfigurationChanged();

        /**
         * The default does nothing, so an implementation overrides it only if it reacts to display
         * mode changes.
         */
        default void displayModeChanged() {

        }

        void setCallback(Callback callback);

        /**
         * Starts a list at startIndex, while the overload below starts a single item at a position
         * in milliseconds.
         */
        void play(List<MediaMetadataCompat> queue, int startIndex, Bundle extras);

        void play(MediaMetadataCompat item, long positionMs, Bundle extras);

        void queueItemsNext(List<MediaMetadataCompat> queue);

        void queueItems(List<MediaMetadataCompat> queue);

        void removePlaylistItem(int index);

        void movePlaylistItem(int fromIndex, int newIndex);

        void skipToIndex(int index);

        void rewind();

        void seekTo(long positionMs);

        void fastForward();

        /**
         * Takes an offset from the current position, unlike seekTo, which takes a position.
         */
        void seekRelative(long offsetMs);

        void nextTrack();

        void prevTrack();

        void setShuffleOn(boolean shuffleOn);

        void setPlaybackRate(float rate);

        void unPause();

        void pause();

        void playPause();

        /**
         * The flag selects whether registered listeners are told about the stop.
         */
        void stop(boolean notifyListeners);

        void destroyPlayer();

        /**
         * Overload taking a Runnable callback alongside the teardown.
         */
        void destroyPlayer(Runnable callback);

        void setRepeatMode(String repeatMode);

        List<MediaMetadataCompat> getPlaylist();

        MediaMetadataCompat getCurrentItem();

        void setSubtitleStreamIndex(int index);

        /**
         * mediaType may be null, and implementations must handle that.
         */
        boolean hasMedia(@Nullable String mediaType);

        void setAudioStreamIndex(int index);

        void setVideoAspectRatio(String aspectRatio);

        void setShouldReportEvents(boolean shouldReport);

        void setSubtitleOffset(long offsetMs);

        void incrementSubtitleOffset(long offsetMs);

        int getState();

        long getCurrentStreamPosition();

        boolean isPlaying();

        /**
         * Callback used to let the client know about various events during playback.
         */
        interface Callback {
            /**
             * currentMusic may be null, so handlers must check it before reading metadata from it.
             */
            void onCompletion(@Nullable MediaMetadataCompat currentMusic, PlayQueueState playQueueState);

            void onPlaybackStatusChanged(int state);

            /**
             * Same status event as the one-argument form, with an error message attached.
             */
            void onPlaybackStatusChanged(int state, String errorMessage);

            void onMetadataChanged(MediaMetadataCompat nowPlayingItem);
        }


}
