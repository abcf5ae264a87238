/*
 * Turns playback events for MediaMetadataCompat items into progress, start and stop reports sent
 * to a server. Each public method first returns early when the media source has a video stream. It
 * then splits the media id into server id and item id and looks up the ApiClient for that server
 * through the application's ConnectionManager. It also needs a PlaySessionId from the metadata or
 * the media URI. If any of these is missing, nothing is sent. Positions arrive in milliseconds and
 * are sent as ticks, at 10000 ticks per millisecond.
 */
package com.mb.android.media;

import android.content.Context;
import android.net.Uri;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.Nullable;

import com.mb.android.MainApp;
import com.mb.android.apiinteraction.ApiClient;
import com.mb.android.apiinteraction.android.ConnectionManager;
import com.mb.android.model.dto.MediaSourceInfo;
import com.mb.android.model.session.PlaybackProgressInfo;
import com.mb.android.model.session.PlaybackStopInfo;
import com.mb.android.model.session.ProgressEvent;
import com.mb.android.model.session.RepeatMode;

import java.util.ArrayList;
import java.util.List;

public class PlaybackProgressReportManager {
    private final ConnectionManager connectionManager;

    public PlaybackProgressReportManager(Context context) {
        // The application context must be a MainApp, otherwise this cast throws
        // ClassCastException.
        connectionManager = ((MainApp) context.getApplicationContext()).getConnectionManager();
    }

    @Nullable
    private ApiClient getApiClient(MediaMetadataCompat metadata) {
        Pair<String, String> serverAndItemId = getServerAndItemId(metadata);
        // A media id without a server part yields null, and callers then skip reporting.
        if (serverAndItemId == null)
            return null;
        return connectionManager.getApiClient(serverAndItemId.first);
    }

    /**
     * Builds one QueueItem per queue entry, using the last media id segment as Id and the entry's
     * position for PlaylistItemId. For example, the third entry gets playlistItem2, because
     * ret.size() is read before the add.
     */
    private List<PlaybackProgressInfo.QueueItem> getPlayQueue(List<MediaMetadataCompat> queue) {
        ArrayList<PlaybackProgressInfo.QueueItem> ret = new ArrayList<>();
        for (MediaMetadataCompat metadata : queue) {
            PlaybackProgressInfo.QueueItem item = new PlaybackProgressInfo.QueueItem();
            item.Id = getServerAndItemId(metadata).second;
            item.PlaylistItemId = String.format("playlistItem%d", ret.size());
            ret.add(item);
        }
        return ret;
    }

    /**
     * Prefers the PlaySessionId metadata string. When that is empty or absent, it falls back to
     * the PlaySessionId query parameter of the media URI, and it returns null when there is no URI
     * or no such parameter.
     */
    @Nullable
    private String getPlaySessionId(MediaMetadataCompat metadata) {
        String playSessionId = metadata.getString("PlaySessionId");
        if (!TextUtils.isEmpty(playSessionId)) {
            return playSessionId;
        }
        Uri mediaUri = metadata.getDescription().getMediaUri();
        if (mediaUri == null)
            return null;
        return mediaUri.getQueryParameter("PlaySessionId");
    }

    /**
     * Returns null when ids or the session id are missing. Pause, mute and repeat fields get
     * defaults here, and reportPlaybackProgress overwrites some of them.
     */
    @Nullable
    private PlaybackProgressInfo getProgressInfo(MediaMetadataCompat metadata, int playlistLength, int playlistIndex, long currentPosition, MediaSourceInfo mediaSource) {
        Pair<String, String> serverAndItemId = getServerAndItemId(metadata);
        if (serverAndItemId == null)
            return null;
        String playSessionId = getPlaySessionId(metadata);
        if (playSessionId == null)
            return null;

        PlaybackProgressInfo progress = new PlaybackProgressInfo();
        progress.ItemId = serverAndItemId.second;
        progress.PlaySessionId = playSessionId;
        progress.CanSeek = true;
        // With no media source, the item id doubles as the media source id.
        progress.MediaSourceId = mediaSource != null ? mediaSource.getId() : progress.ItemId;
        progress.PlaylistIndex = playlistIndex;
        progress.PlaylistLength = playlistLength;
        progress.IsMuted = false;
        progress.RepeatMode = RepeatMode.RepeatNone;
        // Converts milliseconds to ticks: 1,500 ms becomes 15,000,000 ticks.
        progress.PositionTicks = currentPosition * 10000;
        return progress;
    }

    /**
     * Maps PlaybackStateCompat repeat constants to the server enum. ALL and GROUP both become
     * RepeatAll, and any unknown value becomes RepeatNone.
     */
    private RepeatMode getRepeatMode(int repeatMode) {
        switch (repeatMode) {
            case PlaybackStateCompat.REPEAT_MODE_NONE:
                return RepeatMode.RepeatNone;
            case PlaybackStateCompat.REPEAT_MODE_ONE:
                return RepeatMode.RepeatOne;
            case PlaybackStateCompat.REPEAT_MODE_ALL:
            case PlaybackStateCompat.REPEAT_MODE_GROUP:
                return RepeatMode.RepeatAll;
        }
        return RepeatMode.RepeatNone;
    }

    /**
     * first is the segment before the first slash and second is the last segment, so a/b/c gives
     * (a, c). Null metadata, an empty id or an id with no slash returns null.
     */
    @Nullable
    private Pair<String, String> getServerAndItemId(MediaMetadataCompat metadata) {
        if (metadata != null && metadata.getDescription() != null) {
            String mediaId = metadata.getDescription().getMediaId();
            if (TextUtils.isEmpty(mediaId)) {
                return null;
            }
            String[] ids = mediaId.split("/");
            if (ids.length < 2) {
                return null;
            }
            return Pair.create(ids[0], ids[ids.length - 1]);
        }
        return null;
    }

    public void reportPlaybackProgress(ProgressEvent progressEvent, MediaMetadataCompat metadata, int playlistLength, int playlistIndex, long currentPosition, boolean isPaused, int volume, float playbackRate, int repeatMode, MediaSourceInfo mediaSource) {
        // Items whose media source has a video stream are not reported through this path.
        if (mediaSource != null && mediaSource.getVideoStream() != null) {
            return;
        }

        PlaybackProgressInfo progress = getProgressInfo(metadata, playlistLength, playlistIndex, currentPosition, mediaSource);
        ApiClient apiClient = getApiClient(metadata);
        if (progress == null || apiClient == null)
            return;
        // These fields overwrite the defaults set in getProgressInfo with the live player state.
        progress.EventName = progressEvent;
        progress.IsPaused = isPaused;
        progress.VolumeLevel = volume;
        progress.PlaybackRate = playbackRate;
        progress.RepeatMode = getRepeatMode(repeatMode);
        apiClient.reportPlaybackProgress(progress);
    }

    public void reportPlaybackStart(MediaMetadataCompat metadata, int playlistLength, int playlistIndex, long currentPosition, MediaSourceInfo mediaSource, List<MediaMetadataCompat> queue, boolean queueable) {
        if (mediaSource != null && mediaSource.getVideoStream() != null) {
            return;
        }

        PlaybackProgressInfo progress = getProgressInfo(metadata, playlistLength, playlistIndex, currentPosition, mediaSource);
        ApiClient apiClient = getApiClient(metadata);
        if (progress == null || apiClient == null)
            return;
        // The queue is attached only when queueable is true; otherwise NowPlayingQueue stays
        // unset.
        if (queueable)
            progress.NowPlayingQueue = getPlayQueue(queue).toArray(new PlaybackProgressInfo.QueueItem[0]);

        apiClient.reportPlaybackStart(progress);
    }

    public void reportPlaybackStop(MediaMetadataCompat metadata, int playlistLength, int playlistIndex, long currentPosition, MediaSourceInfo mediaSource, List<MediaMetadataCompat> queue, boolean queueable) {
        if (mediaSource != null && mediaSource.getVideoStream() != null) {
            return;
        }
        // The stop report is built separately from getProgressInfo, with the same id and session
        // checks but no pause, volume, rate or repeat fields.
        Pair<String, String> serverAndItemId = getServerAndItemId(metadata);
        ApiClient apiClient = getApiClient(metadata);
        if (serverAndItemId == null || apiClient == null)
            return;
        String playSessionId = getPlaySessionId(metadata);
        if (playSessionId == null)
            return;


        PlaybackStopInfo stopInfo = new PlaybackStopInfo();
        stopInfo.PlaylistIndex = playlistIndex;
        stopInfo.PlaylistLength = playlistLength;
        stopInfo.ItemId = serverAndItemId.second;
        // Same conversion as progress reports: milliseconds times 10000.
        stopInfo.PositionTicks = currentPosition * 10000;
        stopInfo.MediaSourceId = mediaSource != null ? mediaSource.getId() : stopInfo.ItemId;
        stopInfo.PlaySessionId = playSessionId;
        if (queueable)
            stopInfo.NowPlayingQueue = getPlayQueue(queue).toArray(new PlaybackProgressInfo.QueueItem[0]);

        apiClient.reportPlaybackStop(stopInfo);
    }
}
