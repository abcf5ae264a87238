/*
 * Serves a media-browser hierarchy by mapping each media id to a list of child MediaItems and
 * caching those lists in one map. The top levels (root, Browse, Music, Favorites) are built
 * locally from the server list and the last used client. Every other id is parsed in getItems and
 * answered through MediaSource queries. getChildren is the entry point: it rebuilds the top levels
 * on demand, replies from the cache when it can and refreshes other entries in the background. A
 * local favorites broadcast refreshes the favorite-songs entry, and release must be called to
 * unregister that receiver.
 */
package com.mb.android.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mb.android.R;
import com.mb.android.apiinteraction.ApiClient;
import com.mb.android.apiinteraction.Response;
import com.mb.android.model.dto.BaseItemDto;
import com.mb.android.model.logging.ILogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BrowseTree {

    /**
     * Cache from a parent media id to its child list, filled by buildRoot, getChildren and the
     * favorites refresh; entries are overwritten on each refresh and never removed.
     */
    private final HashMap<String, List<MediaBrowserCompat.MediaItem>> browseTree;
    private final MediaSource mediaSource;
    private final ILogger logger;
    private final Context context;

    /**
     * The constructor registers this receiver with a filter for the same action; a matching
     * broadcast reloads the last used server's favorite songs into the cache.
     */
    private final BroadcastReceiver favoritesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.mb.android.ACTION_FAVORITES_CHANGED".equals(intent.getAction())) {
                updateFavoriteSongs();
            }
        }
    };

    /**
     * The receiver is registered at once, so every instance needs a matching release() call, or
     * the registration keeps this tree reachable through the anonymous receiver.
     */
    public BrowseTree(final Context context, final ILogger logger, final MediaSource mediaSource) {
        this.context = context;
        this.logger = logger;
        this.mediaSource = mediaSource;
        browseTree = new HashMap<>();

        // Register a receiver for favorites updates
        LocalBroadcastManager.getInstance(context).registerReceiver(favoritesReceiver, new IntentFilter("com.mb.android.ACTION_FAVORITES_CHANGED"));
    }

    /**
     * Rebuilds the four top-level lists (__ROOT__, __FOLDERS__, __MUSIC__, __FAVORITE__) from
     * scratch, replacing any earlier cache entries. It runs each time getChildren is asked for one
     * of those ids, so server-list or last-client changes show up on the next top-level request.
     */
    private void buildRoot() {
        List<MediaBrowserCompat.MediaItem> root = new ArrayList<>();

        Bundle music = new Bundle();
        // Content-style hints travel in each description's extras; the Music and Browse nodes ask
        // for list presentation of their children.
        music.putInt(MediaSource.CONTENT_STYLE_BROWSABLE_HINT, MediaSource.CONTENT_STYLE_LIST_ITEM_HINT_VALUE);

        Bundle folders = new Bundle();
        folders.putInt(MediaSource.CONTENT_STYLE_BROWSABLE_HINT, MediaSource.CONTENT_STYLE_LIST_ITEM_HINT_VALUE);

        root.add(new MediaBrowserCompat.MediaItem(
                new MediaDescriptionCompat.Builder()
                        .setMediaId("__MUSIC__")
                        .setTitle("Music")
                        .setIconUri(Uri.parse("android.resource://" +
                                "com.mb.android/drawable/" +
                                context.getResources().getResourceEntryName(R.drawable.ic_headphones_white_24dp) ))
                        .setExtras(music)
                        .build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));

        root.add(new MediaBrowserCompat.MediaItem(
                new MediaDescriptionCompat.Builder()
                        .setMediaId("__FOLDERS__")
                        .setTitle("Browse")
                        .setIconUri(Uri.parse("android.resource://" +
                                "com.mb.android/drawable/" +
                                context.getResources().getResourceEntryName(R.drawable.ic_folder_white_24dp) ))
                        .setExtras(folders)
                        .build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));

        // One browsable entry per known server, with the server id itself as the media id;
        // getItems later treats a one-segment id as a server and returns that server's user views.
        List<MediaBrowserCompat.MediaItem> folderChildren = new ArrayList<>();

        for (ApiClient apiClient : mediaSource.getServerList()) {
            MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                    .setMediaId(apiClient.getServerId())
                    .setTitle(apiClient.getServerName())
                    .setIconUri(Uri.parse("android.resource://" +
                            "com.mb.android/drawable/" +
                            context.getResources().getResourceEntryName(R.drawable.ic_wifi_white_24dp) ))
                    .build();

            MediaBrowserCompat.MediaItem item = new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
            folderChildren.add(item);
        }

        browseTree.put("__FOLDERS__", folderChildren);

        // Server-scoped ids below take the form serverId/TOKEN; with no last used client the
        // prefix is empty, giving ids such as "/__LATEST__", which getItems splits into an empty
        // server id and the token.
        ApiClient client = mediaSource.getLastUsedClient();
        String serverId = client == null ? "" : client.getServerId();

        Bundle playable = new Bundle();
        // Latest, recent, frequent and the three favorite categories ask for grid presentation of
        // both browsable and playable children.
        playable.putInt(MediaSource.CONTENT_STYLE_BROWSABLE_HINT, MediaSource.CONTENT_STYLE_GRID_ITEM_HINT_VALUE);
        playable.putInt(MediaSource.CONTENT_STYLE_PLAYABLE_HINT, MediaSource.CONTENT_STYLE_GRID_ITEM_HINT_VALUE);

        List<MediaBrowserCompat.MediaItem> musicItems = new ArrayList<>();

        // Latest
        MediaDescriptionCompat latest = new MediaDescriptionCompat.Builder()
                .setMediaId(serverId + "/" + "__LATEST__")
                .setTitle("Latest Music")
                .setExtras(playable)
                .build();
        musicItems.add(new MediaBrowserCompat.MediaItem(latest, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));

        // Recent
        MediaDescriptionCompat recent = new MediaDescriptionCompat.Builder()
                .setMediaId(serverId + "/" + "__RECENT__")
                .setTitle("Recently Played")
                .setExtras(playable)
                .build();
        musicItems.add(new MediaBrowserCompat.MediaItem(recent, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));

        // Frequent
        MediaDescriptionCompat frequent = new MediaDescriptionCompat.Builder()
                .setMediaId(serverId + "/" + "__FREQUENT__")
                .setTitle("Frequently Played")
                .setExtras(playable)
                .build();
        musicItems.add(new MediaBrowserCompat.MediaItem(frequent, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));

        // The Favorites folder id has no server prefix because it is one of the top-level ids
        // served from the cache; its children are shown as a list.
        Bundle favorite = new Bundle();
        favorite.putInt(MediaSource.CONTENT_STYLE_BROWSABLE_HINT, MediaSource.CONTENT_STYLE_LIST_ITEM_HINT_VALUE);

        // Favorite
        MediaDescriptionCompat favoriteDesc = new MediaDescriptionCompat.Builder()
                .setMediaId("__FAVORITE__")
                .setTitle("Favorites")
                .setExtras(favorite)
                .build();
        musicItems.add(new MediaBrowserCompat.MediaItem(favoriteDesc, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));

        List<MediaBrowserCompat.MediaItem> favoriteItems = new ArrayList<>();

        // Favorite Albums
        MediaDescriptionCompat favoriteAlbumsDesc = new MediaDescriptionCompat.Builder()
                .setMediaId(serverId + "/" + "__FAVORITE_ALBUMS__")
                .setTitle("Favorite Albums")
                .setExtras(playable)
                .build();
        favoriteItems.add(new MediaBrowserCompat.MediaItem(favoriteAlbumsDesc, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));

        // Favorite Artists
        MediaDescriptionCompat favoriteArtistsDesc = new MediaDescriptionCompat.Builder()
                .setMediaId(serverId + "/" + "__FAVORITE_ARTISTS__")
                .setTitle("Favorite Artists")
                .setExtras(playable)
                .build();
        favoriteItems.add(new MediaBrowserCompat.MediaItem(favoriteArtistsDesc, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));

        // Favorite Songs
        MediaDescriptionCompat favoriteSongsDesc = new MediaDescriptionCompat.Builder()
                .setMediaId(serverId + "/" + "__FAVORITE_SONGS__")
                .setTitle("Favorite Songs")
                .setExtras(playable)
                .build();
        favoriteItems.add(new MediaBrowserCompat.MediaItem(favoriteSongsDesc, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));

        // Both lists are cached under their own ids, so getChildren answers __FAVORITE__ and
        // __MUSIC__ without a server call.
        browseTree.put("__FAVORITE__", favoriteItems);

        browseTree.put("__MUSIC__", musicItems);

        // Playlists gets no cache entry and no extras here; its id is not a top-level id, so
        // getChildren passes it to getItems, which resolves it with the last used client.
        root.add(new MediaBrowserCompat.MediaItem(
                new MediaDescriptionCompat.Builder()
                        .setMediaId("__PLAYLIST__")
                        .setTitle("Playlists")
                        .setIconUri(Uri.parse("android.resource://" +
                                "com.mb.android/drawable/" +
                                context.getResources().getResourceEntryName(R.drawable.ic_view_list_white_24dp) ))
                        .build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));

        browseTree.put("__ROOT__", root);
    }

    /**
     * Like the other single-category helpers, resolves the client again by server id and answers
     * with an empty list instead of querying MediaSource when none is known.
     */
    private void getFavoriteArtists(final String serverId, final Response<List<MediaBrowserCompat.MediaItem>> response) {
        ApiClient apiClient = this.mediaSource.getApiClient(serverId);
        if (apiClient == null) {
            response.onResponse(new ArrayList<MediaBrowserCompat.MediaItem>());
        } else {
            this.mediaSource.getFavoriteArtists(apiClient, response);
        }
    }

    /**
     * itemType is passed straight to MediaSource; getItems uses "MusicAlbum" for favorite albums
     * and "Audio" for favorite songs.
     */
    private void getFavorites(final String serverId,
                              final String itemType,
                              final Response<List<MediaBrowserCompat.MediaItem>> response) {

        ApiClient apiClient = this.mediaSource.getApiClient(serverId);
        if (apiClient == null) {
            response.onResponse(new ArrayList<MediaBrowserCompat.MediaItem>());
        } else {
            this.mediaSource.getFavoriteMusic(apiClient, itemType, response);
        }
    }

    private void getFrequent(final String serverId, final Response<List<MediaBrowserCompat.MediaItem>> response) {
        ApiClient apiClient = this.mediaSource.getApiClient(serverId);
        if (apiClient == null) {
            response.onResponse(new ArrayList<MediaBrowserCompat.MediaItem>());
        } else {
            this.mediaSource.getFrequentlyPlayedMusic(apiClient, response);
        }
    }

    /**
     * Decodes a media id of the form serverId[/itemType[/.../parentId[?page=N]]] and dispatches to
     * the matching MediaSource query. Unknown servers and malformed ids are answered with an empty
     * list, not an error.
     */
    private void getItems(final String mediaId,
                              final Response<List<MediaBrowserCompat.MediaItem>> response) {

        if ("@empty@".equalsIgnoreCase(mediaId)) {
            response.onResponse(new ArrayList<MediaBrowserCompat.MediaItem>());
            return;
        }

        // String.split drops trailing empty strings, so an id made only of slashes, such as "/",
        // gives zero parts and is rejected here.
        String[] parts = mediaId.split("/");
        if (parts.length == 0) {
            logger.Error("MediaSource.getItems Invalid mediaId");
            response.onResponse(new ArrayList<MediaBrowserCompat.MediaItem>());
            return;
        }

        // The Playlists id carries no server id, so it is matched before parts[0] is looked up as
        // a server.
        if (parts.length == 1 && "__PLAYLIST__".equalsIgnoreCase(parts[0])) {
            getPlaylists(response);
            return;
        }

        final String serverId = parts[0];
        ApiClient apiClient = this.mediaSource.getApiClient(serverId);
        if (apiClient == null) {
            logger.Error("MediaSource.getItems Failed to get ApiClient for serverId: %s", serverId);
            response.onResponse(new ArrayList<MediaBrowserCompat.MediaItem>());
            return;
        }

        // A bare server id, as produced for the Browse folder's children, lists that server's user
        // views.
        if (parts.length == 1) {
            mediaSource.getUserViews(apiClient, response);
            return;
        }

        String parentId = parts[parts.length - 1];
        String itemType = parts[1];
        // Two-part ids carrying one of the tokens built in buildRoot go to dedicated queries; a
        // two-part id with any other second segment falls through, using that segment as both item
        // type and parent id.
        if (parts.length == 2) {
            if ("__LATEST__".equalsIgnoreCase(itemType)) {
                getLatest(serverId, response);
                return;
            }
            if ("__RECENT__".equalsIgnoreCase(itemType)) {
                getRecent(serverId, response);
                return;
            }
            if ("__FREQUENT__".equalsIgnoreCase(itemType)) {
                getFrequent(serverId, response);
                return;
            }
            if ("__FAVORITE_ALBUMS__".equalsIgnoreCase(itemType)) {
                getFavorites(serverId, "MusicAlbum", response);
                return;
            }
            if ("__FAVORITE_ARTISTS__".equalsIgnoreCase(itemType)) {
                getFavoriteArtists(serverId, response);
                return;
            }
            if ("__FAVORITE_SONGS__".equalsIgnoreCase(itemType)) {
                getFavorites(serverId, "Audio", response);
                return;
            }
        }

        // Optional paging suffix on the last segment; "?page=" is six characters long. Example:
        // "srv/MusicAlbum/123?page=40" gives pageIndex 3, startIndex 40 and parentId "123".
        // "123?page=" and "123?page=x" both leave startIndex 0 but still strip the suffix; the
        // second also logs.
        int startIndex = 0;

        int pageIndex = parentId.indexOf("?page=");
        if (pageIndex != -1) {
            if (parentId.length() > pageIndex + 6) {
                try {
                    startIndex = Integer.parseInt(parentId.substring(pageIndex + 6));
                } catch (NumberFormatException e) {
                    this.logger.ErrorException(String.format("Unable to parse page number for parentId: %s", parentId), e);
                }
            }
            parentId = parentId.substring(0, pageIndex);
        }

        this.mediaSource.getItemsForParent(apiClient, parentId, itemType, startIndex, response);
    }

    private void getLatest(final String serverId, final Response<List<MediaBrowserCompat.MediaItem>> response) {
        ApiClient apiClient = this.mediaSource.getApiClient(serverId);
        if (apiClient == null) {
            response.onResponse(new ArrayList<MediaBrowserCompat.MediaItem>());
        } else {
            this.mediaSource.getLatestMusic(apiClient, response);
        }
    }

    /**
     * First searches the cached user views stored under the server id for an item titled "music"
     * (case-insensitive) and takes the last path segment of its media id; a later match overwrites
     * an earlier one. Otherwise it queries the server's user views and returns the id of the first
     * item with collection type "music", or "" when there is none.
     */
    private void getMusicViewId(ApiClient apiClient, final Response<String> outerResponse) {
        List<MediaBrowserCompat.MediaItem> browseItems = this.browseTree.get(apiClient.getServerId());

        String musicViewId = null;

        if (browseItems != null) {
            for (MediaBrowserCompat.MediaItem item : browseItems) {
                if (item.getDescription().getTitle() != null &&
                        item.getDescription().getTitle().toString().equalsIgnoreCase("music")) {
                    String[] parts = item.getMediaId().split("/");
                    musicViewId = parts[parts.length - 1];
                }
            }
        }

        if (musicViewId != null) {
            outerResponse.onResponse(musicViewId);
            return;
        }

        // Fallback server request; errors are passed unchanged to the caller.
        apiClient.getUserViews(null, null, new Response<ApiClient.GetItemsResponse>() {

            @Override
            public void onError(Exception ex) {
                outerResponse.onError(ex);
            }

            @Override
            public void onResponse(ApiClient.GetItemsResponse response) {

                for (BaseItemDto item : response.Items) {
                    if (item.getCollectionType().equalsIgnoreCase("music")) {
                        outerResponse.onResponse(item.getId());
                        return;
                    }
                }

                outerResponse.onResponse("");
            }
        });
    }

    /**
     * Unlike the other helpers, uses the last used client rather than a server id, because the
     * Playlists id has none.
     */
    private void getPlaylists(final Response<List<MediaBrowserCompat.MediaItem>> response) {

        ApiClient apiClient = mediaSource.getLastUsedClient();
        if (apiClient == null) {
            response.onResponse(new ArrayList<MediaBrowserCompat.MediaItem>());
        } else {
            mediaSource.getPlaylists(apiClient, response);
        }
    }

    private void getRecent(final String serverId, final Response<List<MediaBrowserCompat.MediaItem>> response) {
        ApiClient apiClient = this.mediaSource.getApiClient(serverId);
        if (apiClient == null) {
            response.onResponse(new ArrayList<MediaBrowserCompat.MediaItem>());
        } else {
            this.mediaSource.getRecentlyPlayedMusic(apiClient, response);
        }
    }

    /**
     * These are exactly the ids buildRoot writes, so after buildRoot the cache always holds an
     * entry for each of them.
     */
    private boolean isRootId(String mediaId) {
        return "__ROOT__".equals(mediaId) ||
                "__FOLDERS__".equals(mediaId) ||
                "__MUSIC__".equals(mediaId) ||
                "__FAVORITE__".equals(mediaId);
    }

    /**
     * Stores the result under the same id the Favorite Songs node carries, so the next getChildren
     * for that node replies at once with the refreshed list. Does nothing when no server has been
     * used, and ignores a null result.
     */
    private void updateFavoriteSongs() {
        ApiClient client = this.mediaSource.getLastUsedClient();
        if (client == null) {
            return;
        }
        final String serverId = client.getServerId();

        this.getFavorites(serverId, "Audio", new Response<List<MediaBrowserCompat.MediaItem>>() {
            @Override
            public void onResponse(List<MediaBrowserCompat.MediaItem> items) {
                if (items != null)
                    browseTree.put(serverId + "/" + "__FAVORITE_SONGS__", items);
            }
        });
    }

    /**
     * Top-level ids are rebuilt first and return right after their cached reply. Other cached ids
     * get the cached list immediately, while a fetch still runs and silently replaces the entry
     * for the next request. Uncached ids are answered only when the fetch completes.
     */
    public void getChildren(final String parentMediaId, final Response<List<MediaBrowserCompat.MediaItem>> outerResponse) {

        if (isRootId(parentMediaId)) {
            buildRoot();
        }

        final List<MediaBrowserCompat.MediaItem> cachedItems = this.browseTree.get(parentMediaId);
        if (cachedItems != null) {
            outerResponse.onResponse(cachedItems);

            if (isRootId(parentMediaId)) return;
        }

        // Copied into a final local so the callback knows whether the caller has already been
        // answered.
        final boolean cached = cachedItems != null;

        getItems(parentMediaId, new Response<List<MediaBrowserCompat.MediaItem>>(outerResponse) {
            @Override
            public void onResponse(List<MediaBrowserCompat.MediaItem> items) {

                if (!cached)
                    outerResponse.onResponse(items);

                // Stored whether or not it was sent, so a request that was answered from the cache
                // still leaves fresh items for the next call.
                browseTree.put(parentMediaId, items);
            }
        });
    }

    /**
     * Returns null until getChildren has been called with a top-level id, since buildRoot runs
     * only there; afterwards it returns the cached list itself.
     */
    public List<MediaBrowserCompat.MediaItem> getRoot() {
        return this.browseTree.get("__ROOT__");
    }

    /**
     * Pairs with the constructor's registration; after this, favorites broadcasts no longer
     * refresh the cache.
     */
    public void release() {
        LocalBroadcastManager.getInstance(this.context).unregisterReceiver(this.favoritesReceiver);
    }
}
