/*
 * Builds MediaMetadataCompat from BaseItemDto items, tracks the now-playing QueueItem, and pushes
 * queue and metadata changes to a MetadataUpdateListener. When metadata has an icon URI but no
 * bitmap, AlbumArtCache fetches the art asynchronously. updateMusicArt then republishes the
 * metadata with bitmaps only if that item is still current. Two static counters, for playlist item
 * ids and local play session ids, are shared by every instance.
 */
package com.mb.android.media;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.mb.android.apiinteraction.android.AlbumArtCache;
import com.mb.android.apiinteraction.android.GsonJsonSerializer;
import com.mb.android.model.dto.BaseItemDto;
import com.mb.android.model.dto.MediaSourceInfo;
import com.mb.android.model.logging.ILogger;
import com.mb.android.model.serialization.IJsonSerializer;
import com.mb.android.sync.data.AndroidFileRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QueueManager {

    /**
     * Receives every queue and metadata update this class produces.
     */
    private MetadataUpdateListener mListener;

    /**
     * Current item. updateMusicArt compares its media id against the id the art was fetched for.
     */
    private MediaSessionCompat.QueueItem mNowPlayingItem;
    private IJsonSerializer jsonSerializer;
    private ILogger logger;
    /**
     * Shared by all instances. It numbers playlist item ids for items that lack one, giving
     * playlistItem0, playlistItem1 and so on in build order.
     */
    private static int uniquePlaylistNumber = 0;

    public QueueManager(@NonNull MetadataUpdateListener listener, IJsonSerializer jsonSerializer, ILogger logger) {

        this.mListener = listener;
        this.jsonSerializer = jsonSerializer;
        this.logger = logger;
    }

    public static MediaMetadataCompat buildMetadata(BaseItemDto item, String trackUrl,
                                                    String artUrl) {
        // Uses the item's own media id as the METADATA_KEY_MEDIA_ID.
        return buildMetadata(item, item.getMediaId(), trackUrl, artUrl);
    }

    public static MediaMetadataCompat buildMetadata(BaseItemDto item, String id,
                                                    String trackUrl,
                                                    String artUrl) {

        // Modifies item as well as reading it, since it may set media sources and a playlist item
        // id. Those changes are included in the itemJson stored below.
        String albumName = item.getAlbum();
        // Artist and genre default to an empty string and take only the first entry of each list.
        String artist = "";
        if (item.getArtistItems() != null && item.getArtistItems().size() > 0) {
            artist = item.getArtistItems().get(0).getName();
        }

        String genre = "";
        if (item.getGenres() != null && item.getGenres().size() > 0) {
            genre = item.getGenres().get(0);
        }

        String albumArtist = item.getAlbumArtist();

        String trackName = item.getName() == null ? "Media" : item.getName();
        String overview = item.getOverview();
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, id)
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, trackUrl)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, albumName)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST, albumArtist)
                .putString(MediaMetadataCompat.METADATA_KEY_GENRE, genre)
                // Set an URI to access the art icon.
                // MediaStyle notifications and Android Wear use this URI to fetch the art
                // to display.
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, artUrl)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, artUrl)
                .putString(MediaMetadataCompat.METADATA_KEY_ART_URI, artUrl)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, trackName)
                // use the album name, if available, otherwise the series name
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE,
                        item.getAlbum() != null ? item.getAlbum() : item.getSeriesName())
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, overview)
                .putRating(MediaMetadataCompat.METADATA_KEY_USER_RATING,
                        RatingCompat.newHeartRating(item.getUserData() != null && item.getUserData().getIsFavorite()))
                .putString("itemId", item.getId())
                .putString("serverId", item.getServerId())
                .putString("itemType", item.getType());
        if (item.getMediaSources() != null && item.getMediaSources().size() > 0) {

        } else {
            // These fields will be needed in playback manager
            MediaSourceInfo mediaSourceInfo = new MediaSourceInfo();
            // An item with no media sources gets one built from its own id and run time, so it has
            // at least one afterwards.
            mediaSourceInfo.setId(item.getId());
            mediaSourceInfo.setRunTimeTicks(item.getRunTimeTicks());
            item.setMediaSources(Collections.singletonList(mediaSourceInfo));
        }
        // PLAYLIST STUFF
        String playlistItemId;
        // An existing playlist item id is kept, so building metadata again for the same item does
        // not use up a new number.
        if (!TextUtils.isEmpty(item.getPlaylistItemId())) {
            playlistItemId = item.getPlaylistItemId();
        } else {
            playlistItemId = "playlistItem" + uniquePlaylistNumber++;
            item.setPlaylistItemId(playlistItemId);
        }
        builder.putString("playlistItemId", playlistItemId);

        if (AndroidFileRepository.isLocalUri(trackUrl)) {
            // local tracks: fake a unique playSessionId.
            if (localStartingPlaySessionId == 0) {
                localStartingPlaySessionId = new Date().getTime();
            }

            String playSessionId = "local-" + localStartingPlaySessionId;
            localStartingPlaySessionId += 1;
            builder.putString("PlaySessionId", playSessionId);
        }


        // Serialized after the media source and playlist id changes above, so the stored JSON
        // includes them.
        builder.putString("itemJson", new GsonJsonSerializer().SerializeToString(item));
        if (item.getIndexNumber() != null) {
            builder.putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, item.getIndexNumber());
        }
        // Converts ticks to milliseconds: 36,000,000,000 ticks / 10000 = 3,600,000 ms, one hour.
        if (item.getRunTimeTicks() != null) {
            builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION,
                    item.getRunTimeTicks() / 10000);

        }
        return builder.build();
    }

    /**
     * Zero means not yet seeded. buildMetadata sets it when it builds the first local track.
     */
    private static long localStartingPlaySessionId;

    /**
     * Called once the album art has been fetched.
     */
    private synchronized void updateMusicArt(MediaMetadataCompat metadata, String musicId,
                                             Bitmap albumArt, Bitmap icon) {
        // Check if the MediaMetadataCompat is still updated. Resources would have changed if
        // the queue had been updated before large and small album art loaded).
        MediaMetadataCompat newMetadata = new MediaMetadataCompat.Builder(metadata)
                // set high-resolution bitmap in METADATA_KEY_ALBUM_ART. This is used, for
                // example, on the lockscreen background when the media session is active.
                .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, albumArt)
                // set small version of the album art in the DISPLAY_ICON. This is used on
                // the MediaDescription and thus it should be small to be serialized if
                // necessary
                .putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, icon)
                .build();
        // Runs on the art fetch callback and is synchronized on this instance. With no current
        // item, the fetched art is dropped.
        MediaSessionCompat.QueueItem currentMusic = getCurrentMusic();
        if (currentMusic == null) {
            return;
        }

        String currentPlayingId = currentMusic.getDescription().getMediaId();
        // Publishes only when the fetched item's media id matches the current item's media id; art
        // for an item that is no longer current is discarded.
        if (currentPlayingId != null && musicId.equals(currentPlayingId)) {
            mListener.onMetadataChanged(newMetadata);
        }
    }


    /**
     * @param json array range 0-n and each element contains:
     *             {source: uri, image: thumb_image_uri, item: {BaseItemDto}}
     */

    public List<MediaMetadataCompat> buildMetadataFromJson(String json) {
        // Entries are parsed in order. A malformed entry or a missing key throws JSONException,
        // which ends the loop, so the list keeps only the entries parsed before it.
        List<MediaMetadataCompat> metadataList = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(json);
            int length = array.length();
            for (int i = 0; i < length; i++) {
                JSONObject entry = array.getJSONObject(i);
                String source = entry.getString("source");
                String image = entry.getString("image");
                BaseItemDto baseItemDto = jsonSerializer.DeserializeFromString(entry.getString("item"), BaseItemDto.class);
                // source becomes the track URL and image the art URL, and the media id comes from
                // the item.
                MediaMetadataCompat metadata = buildMetadata(baseItemDto, source, image);
                metadataList.add(metadata);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return metadataList;


    }

    public MediaSessionCompat.QueueItem getCurrentMusic() {
        // Null until setCurrentMedia or setSingleItemQueue has run.
        return mNowPlayingItem;
    }

    public void setCurrentMedia(MediaSessionCompat.QueueItem item) {
        mNowPlayingItem = item;
    }

    public void setCurrentMedia(BaseItemDto item, String source) {
        // Builds metadata with no track URL and with source as the art URL. It wraps the result as
        // queue item 0, makes it current and publishes it.
        MediaMetadataCompat metadata = QueueManager.buildMetadata(item, null, source);
        MediaSessionCompat.QueueItem queueItem = new MediaSessionCompat.QueueItem(metadata.getDescription(), 0);
        setCurrentMedia(queueItem);
        updateMetadata(queueItem, metadata);
    }

    /**
     * Queue ids are positions 0 to n-1 in list order. The now-playing item is left unchanged, and
     * the listener gets the whole new queue under name.
     */
    public void setQueue(String name, List<MediaMetadataCompat> queue) {

        ArrayList<MediaSessionCompat.QueueItem> queueItems = new ArrayList<>();
        int count = 0;
        for (MediaMetadataCompat mediaMetadata : queue) {
            MediaDescriptionCompat description = mediaMetadata.getDescription();
            queueItems.add(new MediaSessionCompat.QueueItem(description, count++));
        }
        mListener.onQueueUpdated(name, queueItems);
    }

    public MediaMetadataCompat setSingleItemQueue(Bundle extras) {
        // Reads the keys item, mediaSource, path and posterUrl from extras. The item JSON must be
        // present, because getName is called on the result.
        String itemJson = extras.getString("item");
        BaseItemDto item = jsonSerializer
                .DeserializeFromString(itemJson, BaseItemDto.class);
        MediaSourceInfo mediaSource = jsonSerializer
                .DeserializeFromString(extras.getString("mediaSource"), MediaSourceInfo.class);
        String url = extras.getString("path");
        String albumArtUrl = extras.getString("posterUrl");
        String name = item.getName() == null ? "Media" : item.getName();
        MediaMetadataCompat metadata = QueueManager.buildMetadata(item, url, albumArtUrl);

        ArrayList<MediaSessionCompat.QueueItem> queueItems = new ArrayList<>();
        MediaSessionCompat.QueueItem queueItem = new MediaSessionCompat.QueueItem(metadata.getDescription(), 0);
        // The item becomes current before publishing, so art fetched by updateMetadata matches it.
        // The queue is published before the metadata.
        setCurrentMedia(queueItem);
        queueItems.add(queueItem);
        mListener.onQueueUpdated(name, queueItems);
        updateMetadata(queueItem, metadata);
        return metadata;
    }

    public void updateMetadata(MediaSessionCompat.QueueItem queueItem, MediaMetadataCompat metadata) {
        logger.Info("QueueManager.updateMetadata");
        // Captured now so the art callback can check whether this item is still current when the
        // fetch finishes.
        final String musicId = queueItem.getDescription().getMediaId();

        // Let MediaSession update the metadata immediately.
        mListener.onMetadataChanged(metadata);

        // Art is fetched only when the description has an icon URI but no bitmap, which avoids
        // refetching metadata that already carries art.
        if (metadata.getDescription().getIconBitmap() == null && metadata.getDescription().getIconUri() != null) {
            // Set the proper album artwork on the media session, so it can be shown in the
            // locked screen and in other places.
            String albumUri = metadata.getDescription().getIconUri().toString();

            AlbumArtCache.getInstance().fetch(albumUri, new AlbumArtCache.FetchListener() {
                @Override
                public void onFetched(String artUrl, Bitmap bitmap, Bitmap icon) {
                    updateMusicArt(metadata, musicId, bitmap, icon);
                }
            });
        }
    }

    /**
     * Receives metadata changes, which can come from a direct publish or a finished art fetch, and
     * queue replacements with their title.
     */
    public interface MetadataUpdateListener {
        void onMetadataChanged(MediaMetadataCompat metadata);

        void onQueueUpdated(String title, List<MediaSessionCompat.QueueItem> newQueue);

    }
}
