/*
 * Holds a snapshot of a play queue: item ids, server id, current index and position. Its type is
 * what Playback.Callback.onCompletion receives, and setPlayQueue fills it from media ids of the
 * form server/item.
 */
package com.mb.android.media;

import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class PlayQueueState {
    public List<String> playQueueIds;
    public String serverId;
    public int playQueueIndex;
    public long playbackPosition;

    public void setPlayQueue(List<MediaMetadataCompat> queue) {
        final int playQueueMaxSize = 49;
        playQueueIds = new ArrayList<>();
        for (MediaMetadataCompat currentMedia : queue) {
            String mediaId = currentMedia.getDescription().getMediaId();
            if (TextUtils.isEmpty(mediaId))
                continue;
            String[] ids = mediaId.split("/");

            // Only the first media id containing a slash sets serverId, and only when no serverId
            // was already set. For server/item, serverId becomes server and the stored id becomes
            // item.
            if (serverId == null && ids.length > 1)
                serverId = ids[0];
            playQueueIds.add(ids[ids.length - 1]);

            // The loop breaks once the list exceeds 49 entries, so at most 50 ids are kept. After
            // the 50th add, size 50 > 49 ends the loop.
            if (playQueueIds.size() > playQueueMaxSize) {
                break;
            }
        }
    }
}
