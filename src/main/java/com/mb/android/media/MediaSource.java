/*
 * Turns items fetched from a media server into the MediaItem and metadata objects that a media
 * browser shows, and runs the server queries behind each browse node and each voice search. Every
 * query goes through an ApiClient taken from the shared ConnectionManager and answers through a
 * Response callback, so each public method returns before its results arrive. Media ids are built
 * as the server id, then optional marker segments such as the playlist, artist or shuffle roots,
 * then the item id, and a "?page=" suffix for later pages. Images become scaled URLs by falling
 * back through the item's own images and then its series or album art. Search sends four typed
 * queries and gathers them in a SearchResultCallback, which reports once all four have answered.
 */
package com.mb.android.media;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.mb.android.MainApp;
import com.mb.android.R;
import com.mb.android.apiinteraction.ApiClient;
import com.mb.android.apiinteraction.Response;
import com.mb.android.apiinteraction.android.ConnectionManager;
import com.mb.android.model.dto.BaseItemDto;
import com.mb.android.model.dto.ImageOptions;
import com.mb.android.model.entities.ImageType;
import com.mb.android.model.logging.ILogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Holds the application's ConnectionManager and context for the instance methods; the static
 * helpers need only the ApiClient they are given.
 */
public class MediaSource {

    /**
     * Media id given to video entries in getItemsForParent in place of a real path, so those
     * entries carry no server or item id.
     */
    static final String EMPTY_PATH = "@empty@";

    /**
     * Prefix for icon URIs; a drawable's resource entry name is appended to it, as the Next Page,
     * Play All and Shuffle entries do.
     */
    static final String RESOURCE_ROOT_URI = "android.resource://com.mb.android/drawable/";

    /**
     * Extras keys for media browser content styles; in this class only the group title hint is
     * set, on the Next Page entry's extras.
     */
    public static final String CONTENT_STYLE_SUPPORTED = "android.media.browse.CONTENT_STYLE_SUPPORTED";
    public static final String CONTENT_STYLE_BROWSABLE_HINT = "android.media.browse.CONTENT_STYLE_BROWSABLE_HINT";
    public static final String CONTENT_STYLE_PLAYABLE_HINT = "android.media.browse.CONTENT_STYLE_PLAYABLE_HINT";
    public static final String EXTRA_CONTENT_STYLE_GROUP_TITLE_HINT =
            "android.media.browse.CONTENT_STYLE_GROUP_TITLE_HINT";
    /**
     * Hint values for the content-style keys, 1 for list items and 2 for grid items.
     */
    public static final int CONTENT_STYLE_LIST_ITEM_HINT_VALUE = 1;
    public static final int CONTENT_STYLE_GRID_ITEM_HINT_VALUE = 2;

    public static final String EXTRA_MEDIA_SEARCH_SUPPORTED =
            "android.media.browse.SEARCH_SUPPORTED";
    public static final String TABS_OPT_IN_HINT = "android.media.browse.AUTO_TABS_OPT_IN_HINT";
    /**
     * Marker segments placed in media ids to tell browse roots and item kinds apart; ARTIST_ROOT,
     * PLAYLIST_ROOT and SHUFFLE are inserted between the server id and the item id by the methods
     * below.
     */
    public static final String FAVORITE_ROOT = "__FAVORITE__";
    public static final String LATEST_ROOT = "__LATEST__";
    public static final String FREQUENT_ROOT = "__FREQUENT__";
    public static final String RECENT_ROOT = "__RECENT__";
    public static final String PLAYLIST_ROOT = "__PLAYLIST__";
    public static final String ARTIST_ROOT = "__ARTISTS__";
    public static final String SHUFFLE = "__SHUFFLE__";

    public static final String FAVORITE_SONGS = "__FAVORITE_SONGS__";
    public static final String FAVORITE_ALBUMS = "__FAVORITE_ALBUMS__";
    public static final String FAVORITE_ARTISTS = "__FAVORITE_ARTISTS__";

    /**
     * Collection types kept by getUserViews, written in lower case because each view's collection
     * type is lowercased before the match.
     */
    public static final String[] COLLECTION_TYPES_SUBSET_CAR  = new String[] {"music", "audiobooks", "playlists"};

    /**
     * Per-instance copy of COLLECTION_TYPES_SUBSET_CAR, so the shared static array is never
     * changed through this list.
     */
    private final ArrayList<String> allowedCollectionTypes;
    private final ConnectionManager connectionManager;
    private final Context context;
    /**
     * Entries per browse page in getItemsForParent; page n shows indices n*500 through n*500+499
     * of the returned items.
     */
    public static final int PAGE_SIZE = 500;
    /**
     * Appended with the next page number to a parent's media id to form the Next Page entry's id.
     */
    static final String pageQuery = "?page=";
    private ILogger logger;

    public MediaSource(Context context, ILogger logger) {
        // The application context must be a MainApp, otherwise this cast throws
        // ClassCastException.
        connectionManager = ((MainApp)context.getApplicationContext()).getConnectionManager();
        this.context = context;
        this.logger = logger;
        this.allowedCollectionTypes = new ArrayList<>(Arrays.asList(COLLECTION_TYPES_SUBSET_CAR));
    }

    /**
     * Builds a browsable entry for folders and artists and a playable one for everything else,
     * with the media id prefixed as convertToMetadataList does. For example, an artist with id a1
     * on server s gets "s/__ARTISTS__/a1", and a playlist p1 gets "s/__PLAYLIST__/p1".
     */
    private static MediaBrowserCompat.MediaItem convertToMediaItem(ApiClient apiClient, BaseItemDto baseItem) {
        int flags = MediaBrowserCompat.MediaItem.FLAG_PLAYABLE;
        if (baseItem.getIsFolderItem() || baseItem.getIsArtist()) {
            flags = MediaBrowserCompat.MediaItem.FLAG_BROWSABLE;
        }

        // This is needed to make sure that we don't get playlist items mixed in with the songs
        String prefix = apiClient.getServerId() + "/";
        // Both checks can match the same item, in which case the artist segment comes before the
        // playlist segment.
        if ("MusicArtist".equalsIgnoreCase(baseItem.getType())) {
            prefix += MediaSource.ARTIST_ROOT + "/";
        }
        if ("playlists".equalsIgnoreCase(baseItem.getCollectionType()) || "playlist".equalsIgnoreCase(baseItem.getType())) {
            prefix += MediaSource.PLAYLIST_ROOT + "/";
        }

        MediaMetadataCompat md = convertToMetadata(apiClient, prefix + baseItem.getId(), baseItem);
        return new MediaBrowserCompat.MediaItem(md.getDescription(), flags);
    }

    /**
     * Delegates to QueueManager.buildMetadata with a null third argument and whatever image URL
     * getImageUrl finds, which may be null.
     */
    private static MediaMetadataCompat convertToMetadata(ApiClient apiClient, String mediaItemId, BaseItemDto baseItem) {
        return QueueManager.buildMetadata(baseItem, mediaItemId, null, getImageUrl(apiClient, baseItem));
    }

    /**
     * Applies the same id rules as convertToMediaItem but returns full metadata instead of browse
     * items, one per input in input order; an empty input gives an empty list.
     */
    public static List<MediaMetadataCompat> convertToMetadataList(ApiClient apiClient, List<BaseItemDto> baseItems) {
        List<MediaMetadataCompat> metadataList = new ArrayList<>();

        for(BaseItemDto item : baseItems)
        {
            // This is needed to make sure that we don't get playlist items mixed in with the songs
            String prefix = apiClient.getServerId() + "/";
            if ("MusicArtist".equalsIgnoreCase(item.getType())) {
                prefix += ARTIST_ROOT + "/";
            }
            if ("playlists".equalsIgnoreCase(item.getCollectionType()) || "playlist".equalsIgnoreCase(item.getType())) {
                prefix += PLAYLIST_ROOT + "/";
            }
            MediaMetadataCompat currentMetadata = convertToMetadata(apiClient, prefix + item.getId(), item);
            metadataList.add(currentMetadata);
        }
        return metadataList;
    }

    /**
     * Collects the four typed search results and calls onAllUpdated once four updates have
     * arrived; each private update method appends its list and increments nRes.
     * getAllSearchResults sends exactly one update per category, an empty list when a query fails,
     * so a failed query still lets the count reach four.
     */
    public abstract static class SearchResultCallback {
        /**
         * Number of categories that must report before onAllUpdated runs.
         */
        private final int nTot = 4;
        private final List<BaseItemDto> songs;
        private final List<BaseItemDto> artists;
        private final List<BaseItemDto> albums;
        private final List<BaseItemDto> playlists;
        /**
         * Count of categories that have reported so far, checked against nTot after each append.
         */
        int nRes;

        public SearchResultCallback() {
            this.songs = new ArrayList<>();
            this.artists = new ArrayList<>();
            this.albums = new ArrayList<>();
            this.playlists = new ArrayList<>();
            nRes = 0;
        }

        private void onSongsUpdated(List<BaseItemDto> songs) {
            this.songs.addAll(songs);
            nRes += 1;
            // Whichever category answers last triggers delivery; the lists passed are the
            // accumulators themselves, holding every category's results.
            if (nRes >= nTot) {
                onAllUpdated(this.songs, this.artists, this.albums, this.playlists);
            }
        }

        private void onArtistUpdated(List<BaseItemDto> artists) {
            this.artists.addAll(artists);
            nRes += 1;
            if (nRes >= nTot) {
                onAllUpdated(this.songs, this.artists, this.albums, this.playlists);
            }
        }

        private void onAlbumsUpdated(List<BaseItemDto> albums) {
            this.albums.addAll(albums);
            nRes += 1;
            if (nRes >= nTot) {
                onAllUpdated(this.songs, this.artists, this.albums, this.playlists);
            }
        }

        private void onPlaylistsUpdated(List<BaseItemDto> playlists) {
            this.playlists.addAll(playlists);
            nRes += 1;
            if (nRes >= nTot) {
                onAllUpdated(this.songs, this.artists, this.albums, this.playlists);
            }
        }


        /**
         * Receives the combined results; any category may be empty if its query failed or matched
         * nothing.
         */
        abstract void onAllUpdated(List<BaseItemDto> songs, List<BaseItemDto> artists, List<BaseItemDto> albums,
                List<BaseItemDto> playlists);
        /**
         * getAllSearchResults calls this only for a missing client or missing credentials; failed
         * queries arrive as empty lists instead.
         */
        abstract void onError(Exception ex);
    }

    /**
     * With a null bundle the metadata's own description is returned unchanged; otherwise a copy is
     * built with the same id, text, icons and media URI, but with the bundle as its extras,
     * replacing any extras the original had.
     */
    public static MediaDescriptionCompat descriptionFromMetadata( MediaMetadataCompat metadata, Bundle bundle){
        if (bundle == null) {
            return metadata.getDescription();
        }
        MediaDescriptionCompat oldDesc = metadata.getDescription();
        MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
        builder.setMediaId(oldDesc.getMediaId());
        builder.setTitle(oldDesc.getTitle());
        builder.setSubtitle(oldDesc.getSubtitle());
        builder.setDescription(oldDesc.getDescription());
        builder.setIconBitmap(oldDesc.getIconBitmap());
        builder.setIconUri(oldDesc.getIconUri());
        builder.setMediaUri(oldDesc.getMediaUri());
        builder.setExtras(bundle);
        return builder.build();
    }

    /**
     * Picks the first image the item has, in the order Primary, Logo, Art, Banner, Thumb, using
     * the item's own id. If the item has no id or none of these images, it falls back to the
     * series primary image, then the album primary image, and returns null when nothing matches.
     * For example, a track with no images of its own but with an album id and album tag gets its
     * album's cover.
     */
    @Nullable
    public static String getImageUrl(ApiClient apiClient, BaseItemDto item)
    {
        if (item.getId() != null) {
            if (item.getHasPrimaryImage()) {
                return getImageUrl(apiClient, item.getId(), item.getImageTags().get(ImageType.Primary), ImageType.Primary);
            }
            if (item.getHasLogo()) {
                return getImageUrl(apiClient, item.getId(), item.getImageTags().get(ImageType.Logo), ImageType.Logo);
            }
            if (item.getHasArtImage()) {
                return getImageUrl(apiClient, item.getId(), item.getImageTags().get(ImageType.Art), ImageType.Art);
            }
            if (item.getHasBanner()) {
                return getImageUrl(apiClient, item.getId(), item.getImageTags().get(ImageType.Banner), ImageType.Banner);
            }
            if (item.getHasThumb()) {
                return getImageUrl(apiClient, item.getId(), item.getImageTags().get(ImageType.Thumb), ImageType.Thumb);
            }
        }

        // Both the id and the tag are required because the tag goes into the URL options as the
        // image tag.
        if (item.getSeriesId() != null && item.getSeriesPrimaryImageTag() != null) {
            return getImageUrl(apiClient, item.getSeriesId(), item.getSeriesPrimaryImageTag(), ImageType.Primary);
        }

        if (item.getAlbumId() != null && item.getAlbumPrimaryImageTag() != null) {
            return getImageUrl(apiClient, item.getAlbumId(), item.getAlbumPrimaryImageTag(), ImageType.Primary);
        }
        return null;
    }

    /**
     * Only the item's own Thumb image is considered; unlike getImageUrl there is no fallback.
     */
    @Nullable
    public static String getThumbUrl(ApiClient apiClient, BaseItemDto item)
    {
        if(item.getId() != null && item.getHasThumb()){
            return getImageUrl(apiClient, item.getId(), item.getImageTags().get(ImageType.Thumb), ImageType.Thumb);
        }
        return null;
    }

    /**
     * Builds a scaled URL for one image of one item: the width is capped at 400 pixels except for
     * Backdrop, the tag and type go into ImageOptions, and the server credentials are sent as the
     * api_key query parameter.
     */
    private static String getImageUrl(ApiClient api, String itemId, String tagId, ImageType imageType)
    {
        // Backdrops are requested without a width limit
        Integer maxWidth = imageType == ImageType.Backdrop ? null : Integer.valueOf(400);

        ImageOptions options = new ImageOptions();
        options.setTag(tagId);
        options.setImageType(imageType);
        options.setMaxWidth(maxWidth);

        HashMap<String, String> queryParams = new HashMap<>();
        queryParams.put("api_key", api.getServerCredentials());

        return api.getScaledImageUrl(itemId, options, queryParams);
    }

    /**
     * Runs a recursive search for the given item types, which may be a comma-separated list as
     * searchForItems passes, capped at 16 results and without a total count; the result or error
     * goes straight to the given callback.
     */
    private void getItemsFromSearchWithType(ApiClient apiClient, String textQuery, String type, Response<ApiClient.GetItemsResponse> taskCompletionSource) {
        HashMap<String, String> query = new HashMap<>();
        query.put("searchTerm", textQuery);
        query.put("IncludeItemTypes", type);
        query.put("IncludeMedia", "true");
        query.put("IncludeArtists", "false");
        query.put("Fields", "ProductionYear,Overview");
        query.put("Recursive", "true");
        query.put("EnableTotalRecordCount", "false");
        query.put("Limit", "16");

        apiClient.getItems(apiClient.getUserId(), query, taskCompletionSource);
    }

    public void getAlbumFromSearch(ApiClient apiClient, String textQuery, Response<ApiClient.GetItemsResponse> taskCompletionSource) {
        getItemsFromSearchWithType(apiClient, textQuery, "MusicAlbum", taskCompletionSource);
    }

    /**
     * Searches through the artist endpoint instead of the item endpoint and returns at most one
     * match.
     */
    public void getArtistFromSearch(ApiClient apiClient, String textQuery, Response<ApiClient.GetItemsResponse> taskCompletionSource) {
        HashMap<String, String> query = new HashMap<>();
        query.put("searchTerm", textQuery);
        query.put("IncludeMedia", "false");
        query.put("IncludeArtists", "true");
        query.put("Recursive", "true");
        query.put("EnableTotalRecordCount", "false");
        query.put("Limit", "1");

        apiClient.getArtistItems(apiClient.getUserId(), query, taskCompletionSource);
    }

    public void getPlaylistFromSearch(ApiClient apiClient, String textQuery, Response<ApiClient.GetItemsResponse> taskCompletionSource) {
        getItemsFromSearchWithType(apiClient, textQuery, "Playlist", taskCompletionSource);
    }

    public void getAudioItemsFromSearch(ApiClient apiClient, String textQuery, Response<ApiClient.GetItemsResponse> taskCompletionSource) {
        getItemsFromSearchWithType(apiClient, textQuery, "Audio", taskCompletionSource);
    }

    /**
     * Starts four searches (songs, artists, albums, playlists) and returns false once they are
     * sent; it returns true only after it has reported an error synchronously for a missing client
     * or missing credentials. A non-empty songTxt replaces filter, and that filter then stands in
     * for any empty artist, album or playlist text. For example, filter "blue" and songTxt
     * "river", with the other texts empty, searches "river" in all four categories.
     */
    public boolean getAllSearchResults(ApiClient apiClient, String filter, String songTxt, String artistTxt, String albumTxt,
            String genreTxt, String playlistTxt, SearchResultCallback searchResultCallback) {
        if (apiClient == null) {
            searchResultCallback.onError(new IllegalArgumentException("ApiClient cannot be null"));
            return true;
        }

        if (TextUtils.isEmpty(apiClient.getServerCredentials())) {
            searchResultCallback.onError(new IllegalStateException("User is not signed in"));
            return true;
        }

        if (!TextUtils.isEmpty(songTxt)) {
            filter = songTxt;
        }

        // Each error handler reports an empty list instead of failing, so the callback still
        // counts that category toward its four.
        getAudioItemsFromSearch(apiClient, filter, new Response<ApiClient.GetItemsResponse>() {
            @Override
            public void onResponse(ApiClient.GetItemsResponse itemsResponse) {
                searchResultCallback.onSongsUpdated(itemsResponse.Items);
            }

            @Override
            public void onError(Exception exception) {
                searchResultCallback.onSongsUpdated(Collections.<BaseItemDto>emptyList());
            }
        });

        if (TextUtils.isEmpty(artistTxt)) {
            artistTxt = filter;
        }
        getArtistFromSearch(apiClient, artistTxt, new Response<ApiClient.GetItemsResponse>() {
            @Override
            public void onResponse(ApiClient.GetItemsResponse itemsResponse) {
                searchResultCallback.onArtistUpdated(itemsResponse.Items);
            }

            @Override
            public void onError(Exception exception) {
                searchResultCallback.onArtistUpdated(Collections.<BaseItemDto>emptyList());
            }
        });

        if (TextUtils.isEmpty(albumTxt)) {
            albumTxt = filter;
        }
        getAlbumFromSearch(apiClient, albumTxt, new Response<ApiClient.GetItemsResponse>() {
            @Override
            public void onResponse(ApiClient.GetItemsResponse itemsResponse) {
                searchResultCallback.onAlbumsUpdated(itemsResponse.Items);
            }

            @Override
            public void onError(Exception exception) {
                searchResultCallback.onAlbumsUpdated(Collections.<BaseItemDto>emptyList());
            }
        });

        if (TextUtils.isEmpty(playlistTxt)) {
            playlistTxt = filter;
        }
        getPlaylistFromSearch(apiClient, playlistTxt, new Response<ApiClient.GetItemsResponse>() {
            @Override
            public void onResponse(ApiClient.GetItemsResponse itemsResponse) {
                searchResultCallback.onPlaylistsUpdated(itemsResponse.Items);
            }

            @Override
            public void onError(Exception exception) {
                searchResultCallback.onPlaylistsUpdated(Collections.<BaseItemDto>emptyList());
            }
        });

        return false;
    }

    /**
     * Fetches up to 50 items of the given types in random order across the whole library; the
     * result goes straight to the callback.
     */
    public void getRandomItemsWithType(ApiClient apiClient, String type, Response<ApiClient.GetItemsResponse> taskCompletionSource) {
        HashMap<String, String> query = new HashMap<>();
        query.put("IncludeItemTypes", type);
        query.put("IncludeMedia", "true");
        query.put("IncludeArtists", "false");
        query.put("Recursive", "true");
        query.put("EnableTotalRecordCount", "false");
        query.put("Limit", "50");
        query.put("SortBy", "Random");

        apiClient.getItems(apiClient.getUserId(), query, taskCompletionSource);
    }

    /**
     * Uses the last used client and fails at once through the callback if there is none or it has
     * no credentials; otherwise it searches a fixed mix of audio, video and folder types.
     */
    public void searchForItems(String textQuery, Response<ApiClient.GetItemsResponse> taskCompletionSource) {
        ApiClient apiClient = connectionManager.getLastUsedApiClient();
        if (apiClient != null && !TextUtils.isEmpty(apiClient.getServerCredentials())) {
            getItemsFromSearchWithType(apiClient, textQuery, "Audio,Video,Movie,Series,BoxSet,MusicAlbum,MusicArtist", taskCompletionSource);
        } else {
            taskCompletionSource.onError(new IllegalStateException("Current user is not signed in."));
        }
    }

    /**
     * Lists the children of a browse node one page of PAGE_SIZE entries at a time, with a Play All
     * and Shuffle pair in front when they apply and a Next Page entry at the end when more pages
     * remain. root selects the query: for ARTIST_ROOT, id is an album artist and that artist's
     * albums are listed; otherwise id is a parent folder.
     */
    public void getItemsForParent(final ApiClient apiClient, final String id, final String root, final int page, final Response<List<MediaBrowserCompat.MediaItem>> response) {
        HashMap<String, String> query = new HashMap<>();

        // If this is an artist, then we want to look for albumartist ID
        if (ARTIST_ROOT.equals(root)) {
            query.put("AlbumArtistIds", id);
            query.put("IncludeItemTypes", "MusicAlbum");
            query.put("Recursive", "true");
        } else {
            query.put("ParentId", id);
        }
        // Sorting by disc number, then track number, then name keeps album tracks in play order.
        query.put("SortBy", "ParentIndexNumber,IndexNumber,SortName");
        // Video and TV kinds are left out of the listing, so only music-style children remain.
        query.put("ExcludeItemTypes", "Movie,Series,Season,Episode,Trailer,Video,Game,Photo,PhotoAlbum,LiveTvProgram,LiveTvChannel,Channel");

        apiClient.getItems(apiClient.getUserId(), query, new Response<ApiClient.GetItemsResponse>() {
            @Override
            public void onResponse(ApiClient.GetItemsResponse itemsResponse) {
                List<BaseItemDto> items = itemsResponse.Items;

                List<MediaBrowserCompat.MediaItem> mediaItemsToDisplay = new ArrayList<>();
                // The query carries no start index, so each page is cut from the returned Items
                // list: page 1 of 1200 items covers indices 500 to 999, and the loop stops early
                // at the end of the list.
                int startEntry = page*PAGE_SIZE;
                // Integer division gives the index of the last page, not the page count. For
                // example, TotalRecordCount 1200 gives 2, so pages 0, 1 and 2 exist and the first
                // is titled "Page 1/3"; 500 gives 0.
                int lastPageIndex = (itemsResponse.TotalRecordCount - 1)/PAGE_SIZE;
                boolean includesPlayableItems = false;
                for (int i=startEntry; i<startEntry+PAGE_SIZE && i<items.size(); i++) {
                    BaseItemDto item = items.get(i);

                    // This is needed to make sure that we don't get playlist items mixed in with the songs
                    String prefix = apiClient.getServerId() + "/";
                    // For example, track t7 in playlist p1 on server s becomes
                    // "s/__PLAYLIST__/p1/t7"; outside a playlist it is just "s/t7".
                    if (PLAYLIST_ROOT.equals(root)) {
                        prefix += PLAYLIST_ROOT + "/" + id + "/";
                    }
                    String descriptionId = prefix + item.getId();

                    // Entries stay browsable unless they are non-video, non-folder items; videos
                    // keep this flag but get EMPTY_PATH as their id.
                    int flags = MediaBrowserCompat.MediaItem.FLAG_BROWSABLE;

                    // Video entries get an empty media id
                    if ("video".equalsIgnoreCase(item.getMediaType())) {
                        descriptionId = EMPTY_PATH;
                    } else if (!item.getIsFolderItem()) {
                        flags = MediaBrowserCompat.MediaItem.FLAG_PLAYABLE;
                        // Records that the page has something playable, which decides below
                        // whether Play All and Shuffle are offered.
                        includesPlayableItems = true;
                    }

                    MediaMetadataCompat md = convertToMetadata(apiClient, descriptionId, item);

                    mediaItemsToDisplay.add(new MediaBrowserCompat.MediaItem(md.getDescription(), flags));
                }

                logger.Info("MediaSource.getItemsForParent Found %d items for parentId: %s. Displaying %d", itemsResponse.Items.size(), id, mediaItemsToDisplay.size());

                List<MediaBrowserCompat.MediaItem> finalMediaItems = new ArrayList<>();

                String title = String.format("Page %d/%d", page+1, lastPageIndex+1);
                // Next Page is added only while the current page is before the last. Its id is the
                // parent's id plus "?page=" and the next page number, e.g. root "__PLAYLIST__", id
                // p1, page 0 gives "s/__PLAYLIST__/p1?page=1"; the root segment is left out when
                // root equals id. root must not be null here, since equals is called on it.
                if (page<lastPageIndex) {
                    String descriptionId = apiClient.getServerId() + "/";
                    if (!root.equals(id)) {
                        descriptionId += root + "/";
                    }
                    descriptionId += id + pageQuery + (page+1);
                    Bundle extras = new Bundle();
                    // The group title names the current page, e.g. "Page 1/3", and is passed
                    // through the content-style extras.
                    extras.putString(EXTRA_CONTENT_STYLE_GROUP_TITLE_HINT, title);
                    MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder().setMediaId(descriptionId)
                            .setTitle("Next Page")
                            .setIconUri(Uri.parse(RESOURCE_ROOT_URI + context.getResources().getResourceEntryName(R.drawable.baseline_arrow_forward_24)))
                            .setExtras(extras);
                    mediaItemsToDisplay.add(new MediaBrowserCompat.MediaItem(builder.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
                }

                // mediaItemsToDisplay already holds any Next Page entry, so it counts toward the
                // size. A folder of only subfolders always gets Play All and Shuffle; one with
                // playable items needs at least three entries, so two songs with no next page get
                // neither.
                if (!includesPlayableItems || mediaItemsToDisplay.size()>2) {
                    MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder().setMediaId(apiClient.getServerId() + "/" + id)
                            .setTitle("Play All")
                            .setIconUri(Uri.parse(RESOURCE_ROOT_URI + context.getResources().getResourceEntryName(R.drawable.ic_play_arrow_white_24dp)));
                    // Now we add a "Play all" if necessary
                    finalMediaItems.add(new MediaBrowserCompat.MediaItem(builder.build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
                    // Shuffle's id carries the SHUFFLE segment, "s/__SHUFFLE__/id", while Play
                    // All's id is just "s/id".
                    MediaDescriptionCompat.Builder builderShuffle = new MediaDescriptionCompat.Builder().setMediaId(apiClient.getServerId() + "/" + SHUFFLE + "/" + id)
                            .setTitle("Shuffle")
                            .setIconUri(Uri.parse(RESOURCE_ROOT_URI + context.getResources().getResourceEntryName(R.drawable.ic_shuffle_white_24dp)));
                    finalMediaItems.add(new MediaBrowserCompat.MediaItem(builderShuffle.build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
                }

                // Final order: Play All and Shuffle if added, then the page's entries, then Next
                // Page if added.
                finalMediaItems.addAll(mediaItemsToDisplay);

                response.onResponse(finalMediaItems);
            }

            @Override
            public void onError(Exception exception) {
                logger.ErrorException("MediaSource.getItemsForParent Error getting items.", exception);
                response.onError(exception);
            }
        });
    }

    /**
     * Returns a new list of all known clients, most recently accessed first; Long.compare avoids
     * the overflow that subtracting two timestamps could cause. Reconnects are started but not
     * awaited, so returned clients may still have no server address.
     */
    public List<ApiClient> getServerList() {
        List<ApiClient> apiClients = new ArrayList<>(connectionManager.getApiClients());
        Collections.sort(apiClients, (client, otherClient) -> Long.compare(otherClient.getDateLastAccessed(), client.getDateLastAccessed()));

        // If it's not logged in but has credentials saved, then try to connect in the background
        for (ApiClient apiClient : apiClients) {
            if (apiClient.hasServerCredentials() && apiClient.getServerAddress() == null) {
                apiClient.tryBackgroundReconnect();
            }
        }
        return apiClients;
    }


    /**
     * Loads the user views, keeping only the allowed collection types
     * - Music
     * - AudioBooks
     * - Playlists
     *
     * @param apiClient
     * @param response
     */
    public void getUserViews(final ApiClient apiClient, final Response<List<MediaBrowserCompat.MediaItem>> response) {
        apiClient.getUserViews(null, null, new Response<ApiClient.GetItemsResponse>() {
            @Override
            public void onResponse(ApiClient.GetItemsResponse getItemsResponse) {
                logger.Info("MediaSource.getUserViews ApiClient returned %d user views.", getItemsResponse.Items.size());
                List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
                for (BaseItemDto item : getItemsResponse.Items) {
                    String collectionType = item.getCollectionType();
                    // A view with no collection type is kept; any other view is kept only if its
                    // lowercased type is in allowedCollectionTypes.
                    if (collectionType != null
                            && !allowedCollectionTypes.contains(collectionType.toLowerCase())) {
                        continue;
                    }

                    String prefix = apiClient.getServerId() + "/";
                    // A playlists view gets the playlist segment, so its id reads
                    // "s/__PLAYLIST__/id"; every view kept is browsable.
                    if ("playlists".equalsIgnoreCase(collectionType)) {
                        prefix += PLAYLIST_ROOT + "/";
                    }

                    String descriptionId = prefix + item.getId();
                    MediaMetadataCompat md = convertToMetadata(apiClient, descriptionId, item);
                    mediaItems.add(new MediaBrowserCompat.MediaItem(md.getDescription(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
                }
                logger.Info("MediaSource.getUserViews Found %d valid user views.", mediaItems.size());

                response.onResponse(mediaItems);
            }

            @Override
            public void onError(Exception exception) {
                logger.ErrorException("MediaSource.getUserViews Error getting user views.", exception);
                response.onError(exception);
            }
        });
    }

    /**
     * Lists favorite artists in ascending name order through the artist endpoint, with no limit
     * set; convertToMediaItem picks each entry's flags and id prefix.
     */
    void getFavoriteArtists(final ApiClient apiClient, final Response<List<MediaBrowserCompat.MediaItem>> response) {
        HashMap<String, String> query = new HashMap<>();
        query.put("SortBy", "SortName");
        query.put("SortOrder", "Ascending");
        query.put("Filters", "IsFavorite");
        query.put("Recursive", "true");

        apiClient.getArtistItems(apiClient.getUserId(), query, new Response<ApiClient.GetItemsResponse>() {
            @Override
            public void onResponse(ApiClient.GetItemsResponse itemsResponse) {
                List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
                for (BaseItemDto item : itemsResponse.Items) {
                    mediaItems.add(convertToMediaItem(apiClient, item));
                }
                response.onResponse(mediaItems);
            }

            @Override
            public void onError(Exception exception) {
                logger.ErrorException("MediaSource.getFavoriteArtists Error getting items.", exception);
                response.onError(exception);
            }
        });
    }

    /**
     * Favorites of the given item type in random order; getMusic adds the default limit of 24
     * because none is set here.
     */
    void getFavoriteMusic(final ApiClient apiClient, String type, final Response<List<MediaBrowserCompat.MediaItem>> response) {
        HashMap<String, String> query = new HashMap<>();
        query.put("SortBy", "Random");
        query.put("Filters", "IsFavorite");
        query.put("Recursive", "true");
        query.put("IncludeItemTypes", type);
        getMusic(apiClient, null, query, response);
    }

    /**
     * Up to 25 recently added songs and albums; a null or empty array is answered with an empty
     * list, not an error.
     */
    void getLatestMusic(final ApiClient apiClient,  final Response<List<MediaBrowserCompat.MediaItem>> response) {
        HashMap<String, String> query = new HashMap<>();
        query.put("Limit", "25");
        query.put("IncludeItemTypes", "Audio,MusicAlbum");

        apiClient.getLatestItems(null, query, new Response<BaseItemDto[]>() {
            @Override
            public void onError(Exception exception) {
                logger.ErrorException("MediaSource.getLatestMusic Error getting items.", exception);
                response.onError(exception);
            }

            @Override
            public void onResponse(BaseItemDto[] items) {
                List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
                if (items == null || items.length == 0) {
                    response.onResponse(mediaItems);
                    return;
                }

                for (BaseItemDto item : items) {
                    mediaItems.add(convertToMediaItem(apiClient, item));
                }

                response.onResponse(mediaItems);
            }
        });
    }

    /**
     * No item type is set, so getMusic limits this to Audio and to 24 items, most recently played
     * first.
     */
    void getRecentlyPlayedMusic(final ApiClient apiClient, final Response<List<MediaBrowserCompat.MediaItem>> response) {
        HashMap<String, String> query = new HashMap<>();
        query.put("SortBy", "DatePlayed");
        query.put("SortOrder", "Descending");
        query.put("Filters", "IsPlayed");
        query.put("Recursive", "true");
        getMusic(apiClient, null, query, response);
    }

    /**
     * Same as recently played, but ordered by play count, highest first.
     */
    void getFrequentlyPlayedMusic(final ApiClient apiClient, final Response<List<MediaBrowserCompat.MediaItem>> response) {
        HashMap<String, String> query = new HashMap<>();
        query.put("SortBy", "PlayCount");
        query.put("SortOrder", "Descending");
        query.put("Filters", "IsPlayed");
        query.put("Recursive", "true");
        getMusic(apiClient, null, query, response);
    }

    /**
     * The limit of 50 set here is kept because getMusic fills in Limit only when it is absent;
     * Playlist items get the playlist segment from convertToMediaItem.
     */
    void getPlaylists(final ApiClient apiClient, final Response<List<MediaBrowserCompat.MediaItem>> response) {
        HashMap<String, String> query = new HashMap<>();
        query.put("SortBy", "SortName");
        query.put("SortOrder", "Ascending");
        query.put("Recursive", "true");
        query.put("IncludeItemTypes", "Playlist");
        query.put("Limit", "50");
        getMusic(apiClient, null, query, response);
    }

    /**
     * Fills in defaults only for keys the caller left out: Limit 24 and IncludeItemTypes Audio,
     * plus ParentId when parentId is non-empty. The caller's map is changed in place. Each
     * returned item becomes a MediaItem through convertToMediaItem, and errors are logged and
     * passed on.
     */
    private void getMusic(final ApiClient apiClient, @Nullable String parentId, HashMap<String, String> request, final Response<List<MediaBrowserCompat.MediaItem>> response) {
        if (request == null) {
            request = new HashMap<>();
        }

        if (request.get("Limit") == null) {
            request.put("Limit", "24");
        }

        if (!TextUtils.isEmpty(parentId)) {
            request.put("ParentId", parentId);
        }

        if (request.get("IncludeItemTypes") == null) {
            request.put("IncludeItemTypes", "Audio");
        }

        apiClient.getItems(apiClient.getUserId(), request, new Response<ApiClient.GetItemsResponse>() {
            @Override
            public void onResponse(ApiClient.GetItemsResponse itemsResponse) {
                List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
                for (BaseItemDto item : itemsResponse.Items) {
                    mediaItems.add(convertToMediaItem(apiClient, item));
                }
                response.onResponse(mediaItems);
            }

            @Override
            public void onError(Exception exception) {
                logger.ErrorException("MediaSource.getMusic Error getting items.", exception);
                response.onError(exception);
            }
        });
    }

    /**
     * Returns null both when no client has been used and when the last used one has no saved
     * credentials.
     */
    @Nullable
    public ApiClient getLastUsedClient() {
        ApiClient apiClient = connectionManager.getLastUsedApiClient();
        if (apiClient == null || !apiClient.hasServerCredentials()) return null;
        return apiClient;
    }

    @Nullable
    public ApiClient getApiClient(String serverId) {
        return connectionManager.getApiClient(serverId);
    }

    /**
     * Looks up the client for the item's own server and returns an empty string when that client
     * is missing or has no credentials; otherwise it returns the static getImageUrl result, which
     * is still null when the item has no usable image.
     */
    public String getImageUrl(BaseItemDto baseItem) {
        ApiClient apiClient = connectionManager.getApiClient(baseItem.getServerId());

        String coverUrl = "";
        if (apiClient != null && !TextUtils.isEmpty(apiClient.getServerCredentials())) {
            coverUrl = getImageUrl(apiClient, baseItem);
        }
        return coverUrl;
    }

}
