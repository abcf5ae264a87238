/*
 * Controls media playback for a media service by keeping mPlayback pointed at either a local
 * Playback or a ForwardingRemotePlayback, and routing media session commands, app requests and
 * player callbacks to whichever one is active. Requests that start playback resolve server items
 * through ApiClient calls (server URL, bitrate detection, item queries), turn them into
 * MediaMetadataCompat lists, hand them to the active player and record the queue in QueueManager.
 * Each state change goes through updatePlaybackState, which builds a PlaybackStateCompat with
 * standard actions and favorite, shuffle and repeat custom actions and passes it to the service
 * callback. The session callback and the public methods share the mutable fields shuffleOn,
 * currentRepeatMode, lastState and isCarPlay.
 */
package com.mb.android.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.util.CollectionUtils;
import com.mb.android.MainApp;
import com.mb.android.R;
import com.mb.android.apiinteraction.ApiClient;
import com.mb.android.apiinteraction.Response;
import com.mb.android.apiinteraction.android.ConnectionManager;
import com.mb.android.apiinteraction.android.GsonJsonSerializer;
import com.mb.android.model.apiclient.ConnectionMode;
import com.mb.android.model.apiclient.ServerInfo;
import com.mb.android.model.dto.BaseItemDto;
import com.mb.android.model.dto.MediaSourceInfo;
import com.mb.android.model.dto.NameIdPair;
import com.mb.android.model.dto.UserItemDataDto;
import com.mb.android.model.extensions.StringHelper;
import com.mb.android.model.logging.ILogger;
import com.mb.android.model.serialization.IJsonSerializer;
import com.mb.android.sync.AppSettings;
import com.mb.android.sync.data.database.AndroidLocalDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements Playback.Callback so the active player reports metadata, status and completion back
 * here; setPlayback registers this object again on whichever player it switches to.
 */
public class PlaybackManager implements Playback.Callback {

    /**
     * Custom action id that onCustomAction receives when the favorite button added in
     * setCustomAction is pressed.
     */
    private static final String CUSTOM_ACTION_FAVORITE = "com.mb.android.FAVORITE";
    /**
     * Local broadcast sent after a favorite toggle succeeds on the server, so listeners in the app
     * can refresh their favorite display.
     */
    public static final String ACTION_FAVORITES_CHANGED = "com.mb.android.ACTION_FAVORITES_CHANGED";

    /**
     * Hooks into the owning service: playback start and stop lifecycle, every built
     * PlaybackStateCompat, a notification request for playing, paused and buffering states, and
     * the context used for settings and broadcasts.
     */
    public interface PlaybackServiceCallback {
        void onPlaybackStart();

        void onNotificationRequired();

        void onPlaybackStop();

        void onPlaybackStateUpdated(PlaybackStateCompat newState);

        Context getApplicationContext();
    }

    /**
     * Turns media session commands into calls on the outer manager; as an inner class it reads and
     * writes the manager's mPlayback, currentRepeatMode and lastState directly.
     */
    private class MediaSessionCallback extends MediaSessionCompat.Callback {

        private ILogger logger;

        private MediaSessionCallback(ILogger logger) {
            this.logger = logger;
        }

        /**
         * Cycles the repeat mode for the custom repeat button: NONE goes to ALL, ALL or GROUP goes
         * to ONE, ONE goes to NONE, and an unknown value goes to ALL. The new mode is converted to
         * the server string form for the player, stored, and published again so the repeat icon
         * changes.
         */
        @SuppressLint("WrongConstant")
        private void handleSetRepeatModeAction() {

            // The zero start value is replaced in every switch branch, including default.
            int newRepeatMode = 0;

            switch (currentRepeatMode) {
                case PlaybackStateCompat.REPEAT_MODE_NONE: {
                    newRepeatMode = PlaybackStateCompat.REPEAT_MODE_ALL;
                    break;
                }
                case PlaybackStateCompat.REPEAT_MODE_ONE:
                    newRepeatMode = PlaybackStateCompat.REPEAT_MODE_NONE;
                    break;
                case PlaybackStateCompat.REPEAT_MODE_ALL:
                case PlaybackStateCompat.REPEAT_MODE_GROUP:
                    newRepeatMode = PlaybackStateCompat.REPEAT_MODE_ONE;
                    break;
                default:
                    newRepeatMode = PlaybackStateCompat.REPEAT_MODE_ALL;
                    break;
            }

            String serverRepeatMode = MediaPlayerBridge.playbackStateRepeatModeToString(newRepeatMode);

            mPlayback.setRepeatMode(serverRepeatMode);

            currentRepeatMode = newRepeatMode;

            // Republishing lastState keeps the reported playback state as it was and only rebuilds
            // the custom actions with the new repeat icon.
            updatePlaybackState(lastState, null);
        }

        /**
         * Toggles the favorite flag on the server for the player's current item. The media id is
         * split on "/": the first segment selects the server's ApiClient and the last is the item
         * id, so "srv/__PLAYLIST__/p1/item9" gives server "srv" and item "item9". Missing item, a
         * short id or an unknown server only logs a warning.
         */
        private void handleFavoriteAction() {

            MediaMetadataCompat currentItem = mPlayback.getCurrentItem();

            if (currentItem == null) {
                logger.Warn("CUSTOM_ACTION_FAVORITE: currentItem is null.");
                return;
            }

            String mediaId = currentItem.getDescription().getMediaId();

            // A null media id becomes an empty array, so the length check below rejects it
            // together with single-segment ids.
            String[] pathParts = mediaId != null ? mediaId.split("/") : new String[0];

            if (pathParts.length < 2) {
                logger.Warn("CUSTOM_ACTION_FAVORITE: Invalid mediaId %s", mediaId);
                return;
            }

            String serverId = pathParts[0];
            String itemId = pathParts[pathParts.length - 1];

            final ApiClient apiClient = connectionManager.getApiClient(serverId);

            if (apiClient == null) {
                logger.Warn("CUSTOM_ACTION_FAVORITE: Could not find ApiClient for %s", mediaId);
                return;
            }

            logger.Info("onCustomAction: FavoriteItem");

            // Requests the opposite of the heart state stored on the current queue item, which
            // makes the button act as a toggle.
            apiClient.favoriteItem(itemId, !getIsCurrentItemFavorite(), new Response<UserItemDataDto>() {
                @Override
                public void onResponse(UserItemDataDto response) {

                    if (response == null) {
                        return;
                    }

                    // On success, the favorite flag returned by the server is written into the
                    // current queue item as a heart rating, which getIsCurrentItemFavorite and the
                    // favorite icon then read.
                    MediaSessionCompat.QueueItem currentMedia = mQueueManager.getCurrentMusic();

                    if (currentMedia == null) {
                        return;
                    }

                    // Existing extras are changed in place; without extras a new description is
                    // built from the player's current metadata plus a rating bundle and wrapped as
                    // queue item id 0.
                    if (currentMedia.getDescription().getExtras() != null) {
                        currentMedia.getDescription().getExtras().putParcelable(MediaMetadataCompat.METADATA_KEY_USER_RATING, RatingCompat.newHeartRating(response.getIsFavorite()));
                    } else {
                        Bundle extras = new Bundle();
                        extras.putParcelable(MediaMetadataCompat.METADATA_KEY_USER_RATING, RatingCompat.newHeartRating(response.getIsFavorite()));
                        MediaDescriptionCompat description = MediaSource.descriptionFromMetadata(mPlayback.getCurrentItem(), extras);
                        currentMedia = new MediaSessionCompat.QueueItem(description, 0);
                    }
                    mQueueManager.setCurrentMedia(currentMedia);

                    // Sent only after the queue item holds the new rating, so receivers that query
                    // it see the updated value.
                    LocalBroadcastManager.getInstance(mServiceCallback.getApplicationContext()).sendBroadcast(new Intent(ACTION_FAVORITES_CHANGED));
                }

                @Override
                public void onError(Exception exception) {
                    logger.ErrorException("CUSTOM_ACTION_FAVORITE: Failed to favorite item", exception);
                }
            });
        }

        /**
         * Fallback when play is requested with nothing loaded and no saved queue: uses the last
         * used ApiClient, confirms a server URL, then fetches random Audio items and plays them
         * without artist naming. With no client it returns without changing state.
         */
        private void playRandom() {
            final ApiClient apiClient = connectionManager.getLastUsedApiClient();
            if (apiClient == null) {
                return;
            }

            apiClient.determineServerUrl(new ApiClient.ConnectionCallback() {
                @Override
                protected void onServerConnectionFailed(ServerInfo server) {
                    // A failed connection is only logged; no error state is published on this
                    // path.
                    logger.Info("PlaybackManager.playRandom Unable to connect to server.");
                }

                @Override
                protected void onUrlDetermined(ServerInfo server, String url, ConnectionMode connectionMode) {
                    onAfterUrlDetermined();
                }

                void onAfterUrlDetermined() {

                    mediaSource.getRandomItemsWithType(apiClient, "Audio", new Response<ApiClient.GetItemsResponse>() {
                        @Override
                        public void onResponse(ApiClient.GetItemsResponse response) {
                            playItems(apiClient, response.Items, false);
                        }

                        @Override
                        public void onError(Exception exception) {
                            // A failed fetch destroys the active player and then publishes an
                            // error state with this message.
                            onLocalPlaybackFailed("Network Error", exception);
                        }
                    });
                }
            });
        }

        /**
         * Dispatches custom actions by case-insensitive name. The optional player id extra picks
         * the Playback used for play/pause and stop, through getPlaybackForId; shuffle, favorite
         * and repeat always act on the active player. Unrecognised actions are only logged.
         */
        @Override
        public void onCustomAction(@NonNull String action, Bundle extras) {

            logger.Info("PlaybackManager.onCustomAction %s", action);

            String playerId = extras.getString("com.mb.android.EXTRA_PLAYER_ID");
            Playback playback = getPlaybackForId(playerId);

            if (action.equalsIgnoreCase("com.emby.playpause")) {
                handlePlayPauseRequest(playback);
            } else if (action.equalsIgnoreCase("com.emby.stop")) {
                String destroyPlayer = extras.getString("destroyplayer");
                // The destroy flag arrives as a string; only a case-insensitive "true" tears the
                // player down.
                boolean shouldDestroyPlayer = StringHelper.EqualsIgnoreCase(destroyPlayer, "true");
                logger.Info("onCustomAction: Stop destroyPlayer: %s", shouldDestroyPlayer);
                // includeRemote is true, so a stop aimed at a remote player is carried out too.
                handleStopRequest(playback, true, shouldDestroyPlayer);
            } else if (action.equalsIgnoreCase("com.emby.shuffle")) {
                toggleShuffle();
            } else if (action.equalsIgnoreCase(CUSTOM_ACTION_FAVORITE)) {
                handleFavoriteAction();
            } else if (action.equalsIgnoreCase("com.emby.setrepeat")) {
                handleSetRepeatModeAction();
            }
        }

        @Override
        public void onFastForward() {
            mPlayback.fastForward();
        }

        /**
         * When the local player is active and holds no media, resumes the audio queue that
         * onCompletion saved to AppSettings, or plays random audio if nothing is saved. In every
         * other case, including any remote player, it only unpauses.
         */
        @Override
        public void onPlay() {

            if (mPlayback != remotePlayback && !mPlayback.hasMedia(null)) {
                AppSettings appSettings = new AppSettings(mServiceCallback.getApplicationContext());

                String json = appSettings.getLastPlayedQueue();
                PlayQueueState state = jsonSerializer.DeserializeFromString(json, PlayQueueState.class);
                // A null deserialized state sends control to playRandom.
                if (state == null) {
                    playRandom();
                }
                else {
                    // Restores the saved server, item ids, queue index and position through the
                    // id-based playMediaPlaylist overload.
                    playMediaPlaylist(state.serverId, state.playQueueIds, state.playQueueIndex, state.playbackPosition);
                }
            } else {
                mPlayback.unPause();
            }
        }

        @Override
        public void onSeekTo(long position) {
            // The session position in milliseconds is narrowed to int for the player, which holds
            // for positions up to about 24.8 days.
            mPlayback.seekTo((int) position);
        }

        /**
         * Session shuffle mode requests leave state unchanged; shuffle changes go through the
         * com.emby.shuffle custom action and toggleShuffle.
         */
        @Override
        public void onSetShuffleMode(int shuffleMode) {
        }

        @Override
        public void onRewind() {

            mPlayback.rewind();
        }

        @Override
        public void onSkipToQueueItem(long queueId) {

            // The session queue id is used directly as an index into the player's playlist.
            skipToIndex((int) queueId);
        }

        @Override
        public void onPause() {

            handlePauseRequest();
        }

        @Override
        public void onStop() {

            // A session stop always includes remote players and destroys the active player, which
            // also tells the service playback stopped and publishes STATE_NONE.
            handleStopRequest(true, true);
        }

        @Override
        public void onSkipToNext() {
            // The local player moves through its own playlist; for a remote player the "nexttrack"
            // command goes out through the UI messenger instead of through mPlayback.
            if (mPlayback == localPlayback) {
                skipToNext();
            } else {
                messenger.sendCommand("nexttrack");
            }
        }

        @Override
        public void onSkipToPrevious() {
            // Same split as skip to next, with the "previoustrack" command for remote players.
            if (mPlayback == localPlayback) {
                skipToPrevious();
            } else {
                messenger.sendCommand("previoustrack");
            }
        }

        @Override
        public void onSetPlaybackSpeed(float speed) {
            mPlayback.setPlaybackRate(speed);
        }

        /**
         * Plays from a voice or text search. It sets car mode from the extras, stops the current
         * player without destroying it, requires a signed-in client and, in car mode, premiere
         * status for that server. It then publishes CONNECTING and either plays random audio for
         * an empty query or resolves the query through handleQuery.
         */
        @Override
        public void onPlayFromSearch(final String query, final Bundle extras) {

            // A missing "reportEvents" extra reads as false, so setIsCarPlay(true) runs and the
            // player stops reporting events.
            boolean reportEvents = extras.getBoolean("reportEvents", false);
            setIsCarPlay(!reportEvents);

            logger.Info("PlaybackManager.onPlayFromSearch %s", query);

            mPlayback.stop(false);

            final ApiClient apiClient = connectionManager.getLastUsedApiClient();

            // A client with empty server credentials counts as signed out.
            if (apiClient == null || TextUtils.isEmpty(apiClient.getServerCredentials())) {
                logger.Info("onPlayFromSearch Failed. User is not signed in.");
                onLocalPlaybackFailed("Failed to connect to server");
                return;
            }

            if (isCarPlay && !new AppSettings(mServiceCallback.getApplicationContext()).hasPremiereStatus(apiClient.getServerId())) {
                onLocalPlaybackFailed("Emby Premiere is required for Android Auto. Please see Emby for Android for details.");
                logger.Info("Emby Premiere is required for Android Auto. Please see Emby for Android for details.");
                return;
            }

            // Artist focus here only controls whether playItems names the queue after the first
            // item's first artist.
            final boolean isArtistFocus = MediaStore.Audio.Artists.ENTRY_CONTENT_TYPE.equals(extras.getString(MediaStore.EXTRA_MEDIA_FOCUS));

            final String title = extras.getString(MediaStore.EXTRA_MEDIA_TITLE);
            final String artist = extras.getString(MediaStore.EXTRA_MEDIA_ARTIST);
            final String album = extras.getString(MediaStore.EXTRA_MEDIA_ALBUM);
            final String genre = extras.getString(MediaStore.EXTRA_MEDIA_GENRE);
            final String playlist = extras.getString(MediaStore.EXTRA_MEDIA_PLAYLIST);

            final Response<ApiClient.GetItemsResponse> callback = new Response<ApiClient.GetItemsResponse>() {
                @Override
                public void onResponse(ApiClient.GetItemsResponse response) {
                    playItems(apiClient, response.Items, isArtistFocus);
                }

                @Override
                public void onError(Exception exception) {
                    onLocalPlaybackFailed("Network Error", exception);
                }
            };

            // CONNECTING is published before the asynchronous requests, which later move the state
            // to BUFFERING or ERROR.
            updatePlaybackState(PlaybackStateCompat.STATE_CONNECTING, null);

            if (TextUtils.isEmpty(query)) {
                mediaSource.getRandomItemsWithType(apiClient, "Audio", callback);
            } else {
                handleQuery(apiClient, query, title, artist, album, genre, playlist, extras, callback);
            }
        }

        /**
         * Unlike the custom repeat button, a session repeat request sets the given mode directly
         * instead of cycling it.
         */
        @Override
        public void onSetRepeatMode(int repeatMode) {
            String serverRepeatMode = MediaPlayerBridge.playbackStateRepeatModeToString(repeatMode);

            mPlayback.setRepeatMode(serverRepeatMode);
            currentRepeatMode = repeatMode;
            updatePlaybackState(lastState, null);
        }

        /**
         * A non-empty "item" extra means the caller supplied the item data, so it plays from the
         * bundle without a server lookup; otherwise the media id path is resolved through the
         * server.
         */
        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {

            if (TextUtils.isEmpty(extras.getString("item"))) {
                playFromMediaId(mediaId);
            } else {
                playFromExtrasBundle(extras);
            }
        }
    }

    /**
     * Owning service; it receives lifecycle calls and every built playback state.
     */
    private final PlaybackServiceCallback mServiceCallback;
    /**
     * Carries track commands to remote players and is also handed to the remote playback.
     */
    private final MediaService.UIMessenger messenger;
    /**
     * Holds the session queue and the current item that controllers display and that the favorite
     * logic reads.
     */
    private final QueueManager mQueueManager;
    private final MediaSource mediaSource;
    private final Resources mResources;
    private final MediaSessionCallback mMediaSessionCallback;
    private final ILogger logger;
    private final ConnectionManager connectionManager;
    private final AndroidLocalDatabase localDatabase;
    private final IJsonSerializer jsonSerializer;
    /**
     * Fixed references to the two players; the constructor and setPlayback only ever assign
     * mPlayback to one of these two.
     */
    private final Playback localPlayback;
    private final ForwardingRemotePlayback remotePlayback;

    /**
     * Shuffle flag flipped by toggleShuffle; it starts off and selects the shuffle icon.
     */
    private boolean shuffleOn;
    /**
     * Repeat mode as a PlaybackStateCompat constant; it drives the repeat icon and the cycling
     * order.
     */
    private int currentRepeatMode = PlaybackStateCompat.REPEAT_MODE_NONE;

    private Playback mPlayback;
    /**
     * Last state passed to updatePlaybackState, -1 before the first call; it limits state logging
     * to changes and is republished after repeat changes.
     */
    private int lastState = -1;

    /**
     * Set by the browse and search entry points, cleared by the app entry points; it turns off
     * player event reporting and makes toggleShuffle republish the session queue.
     */
    private boolean isCarPlay;

    /**
     * The passed playback becomes both the initial active player and the local player, with this
     * manager as its callback. The application context is cast to MainApp to reach the connection
     * manager. The remote playback gets its callback only when setPlayback selects it.
     */
    public PlaybackManager(MediaService serviceCallback, Resources resources, QueueManager queueManager,
                           MediaSource mediaSource, Playback playback, MediaService.UIMessenger messenger, ILogger logger) {

        this.mServiceCallback = serviceCallback;
        this.mResources = resources;
        this.mQueueManager = queueManager;
        this.mediaSource = mediaSource;
        this.logger = logger;
        this.messenger = messenger;
        this.mMediaSessionCallback = new MediaSessionCallback(logger);
        this.mPlayback = playback;
        this.mPlayback.setCallback(this);

        connectionManager = ((MainApp) serviceCallback.getApplicationContext()).getConnectionManager();
        localDatabase = new AndroidLocalDatabase(serviceCallback, logger);
        jsonSerializer = new GsonJsonSerializer();

        localPlayback = mPlayback;
        remotePlayback = new ForwardingRemotePlayback(serviceCallback.getApplicationContext(), logger, messenger, connectionManager);
    }

    /**
     * Detaches this manager from both players before a switch, so afterwards only the chosen
     * player reports back.
     */
    private void clearPlayerCallbacks() {

        remotePlayback.setCallback(null);
        localPlayback.setCallback(null);
    }

    /**
     * Builds the session action mask: a fixed set plus PAUSE while playing or PLAY otherwise, so
     * controllers show the matching button; skip and seek actions are always offered.
     */
    private long getAvailableActions() {
        long actions =
                PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID |
                        PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH |
                        PlaybackStateCompat.ACTION_PLAY_PAUSE |
                        PlaybackStateCompat.ACTION_FAST_FORWARD |
                        PlaybackStateCompat.ACTION_SET_PLAYBACK_SPEED |
                        PlaybackStateCompat.ACTION_SET_REPEAT_MODE |
                        PlaybackStateCompat.ACTION_STOP |
                        PlaybackStateCompat.ACTION_REWIND;

        if (mPlayback.isPlaying()) {
            actions |= PlaybackStateCompat.ACTION_PAUSE;
        } else {
            actions |= PlaybackStateCompat.ACTION_PLAY;
        }

        actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;

        actions |= PlaybackStateCompat.ACTION_SEEK_TO;

        actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;

        return actions;
    }

    public Playback getPlayback() {
        return mPlayback;
    }

    public MediaSessionCompat.Callback getMediaSessionCallback() {
        return mMediaSessionCallback;
    }

    /**
     * Destroys the player matching the id, then tells the service playback stopped and publishes
     * STATE_NONE, whichever player it was.
     */
    public void destroyPlayer(String playerId) {
        getPlaybackForId(playerId).destroyPlayer();
        onPlayerDestroy();
    }

    /**
     * On app backgrounding, acts only when video is loaded: video output is turned off and
     * playback is paused unless the caller asks to continue. Audio-only media is left untouched.
     */
    public void handleAppPause(boolean shouldContinue) {

        if (hasMedia("Video")) {
            setVideoOutputEnabled(false);

            if (!shouldContinue) {
                handlePauseRequest();
            }
        }
    }

    public void handlePauseRequest() {

        mPlayback.pause();
    }

    public void handlePlayPauseRequest() {

        handlePlayPauseRequest(mPlayback);
    }

    public void handlePlayPauseRequest(Playback playback) {

        playback.playPause();
    }

    public void handleStopRequest(boolean includeRemote, boolean destroyPlayer) {
        handleStopRequest(mPlayback, includeRemote, destroyPlayer);
    }

    /**
     * With includeRemote false, a remote player is not stopped, which lets local stop requests
     * leave a remote session running. destroyPlayer still triggers onPlayerDestroy even when the
     * stop was skipped.
     */
    public void handleStopRequest(Playback playback, boolean includeRemote, boolean destroyPlayer) {
        if (includeRemote || playback != remotePlayback) {
            playback.stop(destroyPlayer);
        }
        if (destroyPlayer) {
            onPlayerDestroy();
        }
    }

    public void incrementSubtitleOffset(long offsetMs) {

        mPlayback.incrementSubtitleOffset(offsetMs);
    }

    public void attachSurface(Surface surface) {
        mPlayback.attachSurface(surface);
    }

    public void detachSurface() {
        mPlayback.detachSurface();
    }

    public void displayModeChanged() {
        mPlayback.displayModeChanged();
    }

    public boolean hasMedia(String mediaType) {
        return mPlayback.hasMedia(mediaType);
    }

    public void movePlaylistItem(int index, int newIndex) {

        mPlayback.movePlaylistItem(index, newIndex);
    }

    public void onConfigurationChanged() {

        mPlayback.onConfigurationChanged();
    }

    /**
     * Plays one item described by the extras: car mode off so events are reported, the queue
     * replaced by that single item, the service told before play starts, and BUFFERING published.
     * A missing "startPositionMs" reads as 0.
     */
    public void playFromExtrasBundle(Bundle extras) {

        setIsCarPlay(false);

        long startPosition = extras.getLong("startPositionMs");
        MediaMetadataCompat media = mQueueManager.setSingleItemQueue(extras);

        mServiceCallback.onPlaybackStart();

        mPlayback.play(media, startPosition, extras);

        updatePlaybackState(PlaybackStateCompat.STATE_BUFFERING, null);
    }

    /**
     * Plays an entry from the media browse tree: car mode on, current player stopped without
     * destroying it, CONNECTING published, then the item fetched and expanded into a queue through
     * onAfterGetItem.
     */
    public void playFromMediaId(final String mediaId) {

        setIsCarPlay(true);

        mPlayback.stop(false);
        updatePlaybackState(PlaybackStateCompat.STATE_CONNECTING, null);

        // The first segment selects the server and the last the item. A path with only one segment
        // publishes an app error.
        String[] pathParts = mediaId.split("/");
        if (pathParts.length > 1) {
            String serverId = pathParts[0];
            String itemId = pathParts[pathParts.length - 1];
            final ApiClient client = connectionManager.getApiClient(serverId);

            AppSettings appSettings = new AppSettings(mServiceCallback.getApplicationContext());

            // Premiere status for the resolved server is checked before any item request; without
            // it playback fails with an error state.
            if (!appSettings.hasPremiereStatus(client.getServerId())) {
                onLocalPlaybackFailed("Emby Premiere is required for Android Auto. Please see Emby for Android for details.");
                logger.Info("Emby Premiere is required for Android Auto. Please see Emby for Android for details.");
                return;
            }

            client.getItem(client.getUserId(), itemId, new Response<BaseItemDto>() {
                @Override
                public void onResponse(BaseItemDto response) {

                    // For ids shaped like server/__PLAYLIST__/playlistId/.../item, the third
                    // segment becomes the item's parent, so onAfterBitrateDetect queues the
                    // playlist around the item; "s/__PLAYLIST__/p1/i9" sets parent "p1".
                    if (pathParts.length > 2 && "__PLAYLIST__".equals(pathParts[1])) {
                        response.setParentId(pathParts[2]);
                    }

                    onAfterGetItem(client, response, mediaId);
                }

                @Override
                public void onError(Exception exception) {

                    // An item fetch failure publishes ERROR with a message but, unlike
                    // onLocalPlaybackFailed, leaves the player in place.
                    updatePlaybackState(PlaybackStateCompat.STATE_ERROR, "Network Error");
                }
            });
        } else {
            // Uses the app-error code with an empty message; because the message is not null, the
            // state is still forced to ERROR.
            updatePlaybackState(PlaybackStateCompat.STATE_ERROR, PlaybackStateCompat.ERROR_CODE_APP_ERROR, "");
        }
    }

    /**
     * Plays a JSON list of items supplied by the app. Car mode is cleared on the calling thread;
     * parsing and play run on AsyncTask's background executor, synchronized on this manager so
     * they cannot interleave with queueItems.
     */
    public void playMediaPlaylist(String itemsJson, final int startIndex, final Bundle extras) {

        setIsCarPlay(false);

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (PlaybackManager.this) {
                    List<MediaMetadataCompat> items = mQueueManager.buildMetadataFromJson(itemsJson);
                    mPlayback.play(items, startIndex, extras);
                }
            }
        });
    }

    /**
     * Plays item ids from a server, as onPlay does for a saved queue. A null server id falls back
     * to the last used client, and no client means nothing happens. The chain is URL
     * determination, bitrate detection, an Ids query, metadata with stream and image URLs, then
     * the queue is recorded and play starts at startIndex and startPosition.
     */
    public void playMediaPlaylist(@Nullable String serverId, List<String> itemIds, final int startIndex, final long startPosition) {

        final ApiClient client;

        if (serverId != null) {
            client = connectionManager.getApiClient(serverId);
        } else {
            client = connectionManager.getLastUsedApiClient();
        }

        if (client == null) {
            return;
        }

        client.determineServerUrl(new ApiClient.ConnectionCallback() {
            @Override
            protected void onServerConnectionFailed(ServerInfo server) {
                logger.Info("PlaybackManager.playMediaPlaylist Unable to connect to server.");
            }

            @Override
            protected void onUrlDetermined(ServerInfo server, String url, ConnectionMode connectionMode) {
                onAfterUrlDetermined();
            }

            void onAfterUrlDetermined() {

                HashMap<String, String> options = new HashMap<>();
                // Ids are joined with commas, so ["a","b"] becomes "a,b".
                options.put("Ids", TextUtils.join(",", itemIds));

                client.detectBitrate(new Response<Long>() {
                    @Override
                    public void onResponse(final Long bitrate) {
                        client.getItems(client.getUserId(), options, new Response<ApiClient.GetItemsResponse>() {
                            @Override
                            public void onResponse(ApiClient.GetItemsResponse response) {
                                // A null or empty result counts as failure, destroying the player
                                // and publishing "No Items".
                                if (response == null || response.Items.size() == 0) {
                                    onLocalPlaybackFailed("No Items");
                                    return;
                                }

                                List<MediaMetadataCompat> metadata = new ArrayList<>();
                                for (BaseItemDto item : response.Items) {
                                    String url = getStreamUrl(client, item, bitrate);
                                    String image = MediaSource.getImageUrl(client, item);
                                    // A missing image URL is stored as an empty string for the
                                    // metadata builder.
                                    metadata.add(QueueManager.buildMetadata(item, url, image == null ? "" : image));
                                }

                                Bundle extras = new Bundle();
                                extras.putLong("startPositionMs", startPosition);

                                // The queue is recorded before play starts, under the fixed title
                                // "Emby".
                                mQueueManager.setQueue("Emby", metadata);
                                mPlayback.play(metadata, startIndex, extras);
                            }

                            @Override
                            public void onError(Exception exception) {
                                onLocalPlaybackFailed("Network Error", exception);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Appends JSON items to the active player on the background executor under the same lock as
     * playMediaPlaylist; playNext selects queueItemsNext over queueItems.
     */
    public void queueItems(final String items, final boolean playNext) {

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (PlaybackManager.this) {
                    List<MediaMetadataCompat> queue = mQueueManager.buildMetadataFromJson(items);

                    if (playNext) {
                        mPlayback.queueItemsNext(queue);
                    } else {
                        mPlayback.queueItems(queue);
                    }
                }
            }
        });
    }

    public void removePlaylistItem(int playlistIndex) {

        mPlayback.removePlaylistItem(playlistIndex);
    }

    /**
     * Mirrors the item a remote player reports into the queue manager. When the current queue
     * item's media id equals the intent's itemId, the existing metadata is kept; otherwise a
     * minimal BaseItemDto is built from the intent extras. The intent is forwarded to the remote
     * playback in both cases.
     */
    public void reportRemotePlayback(Intent intent) {

        String itemId = intent.getStringExtra("itemId");
        MediaSessionCompat.QueueItem currentMusic = mQueueManager.getCurrentMusic();

        String mediaId = currentMusic != null
                ? currentMusic.getDescription().getMediaId()
                : "-1";

        if (currentMusic != null && itemId.equals(mediaId)) {

        } else {
            String artistName = intent.getStringExtra("artist");
            String albumName = intent.getStringExtra("album");
            String itemName = intent.getStringExtra("title");
            String imageUrl = intent.getStringExtra("imageUrl");
            // Duration is read as an int extra in milliseconds and converted below to
            // 100-nanosecond ticks: 180000 ms becomes 1,800,000,000 ticks.
            long duration = intent.getIntExtra("duration", 0);

            BaseItemDto currentItem = new BaseItemDto();
            currentItem.setId(itemId);
            currentItem.setName(itemName);
            currentItem.setAlbum(albumName);

            if (artistName != null && artistName.length() > 0) {// do not clear artist if the new item has missing artist
                ArrayList<NameIdPair> artists = new ArrayList<>();
                NameIdPair artist = new NameIdPair();
                artist.setName(artistName);
                artists.add(artist);

                currentItem.setArtistItems(artists);
            }

            // A zero or missing duration leaves the run time unset.
            if (duration > 0) {
                currentItem.setRunTimeTicks(duration * 10000L);
            }

            mQueueManager.setCurrentMedia(currentItem, imageUrl);
        }

        remotePlayback.reportPlayback(intent);
    }

    /**
     * Clears the current queue item after the remote player reports a stop.
     */
    public void reportRemotePlaybackStopped() {
        remotePlayback.reportPlaybackStopped();
        mQueueManager.setCurrentMedia(null);
    }

    public void seekRelative(long ms) {

        mPlayback.seekRelative(ms);
    }

    public void setAudioStreamIndex(int index) {

        mPlayback.setAudioStreamIndex(index);
    }

    /**
     * Keeps isCarPlay and player event reporting in step, with reporting off in car mode; only the
     * player active at the time of the call is updated.
     */
    public void setIsCarPlay(boolean isCarPlay) {
        this.isCarPlay = isCarPlay;
        mPlayback.setShouldReportEvents(!isCarPlay);
    }

    /**
     * Switches the active player. Both callbacks are cleared, then either the remote player for
     * the id is selected with session volume routed to its volume provider, or the local player is
     * selected on the music stream. The chosen player gets this callback and STATE_NONE is
     * published.
     */
    public void setPlayback(boolean useRemotePlayer, String playerId, final MediaSessionCompat mediaSession) {
        clearPlayerCallbacks();

        logger.Info("Setting playback to %s", playerId);
        if (useRemotePlayer) {
            remotePlayback.setPlayback(playerId);
            mediaSession.setPlaybackToRemote(remotePlayback.getVolumeProvider());
            mPlayback = remotePlayback;
        } else {
            mPlayback = localPlayback;
            mediaSession.setPlaybackToLocal(AudioManager.STREAM_MUSIC);
        }
        mPlayback.setCallback(this);

        onPlaybackStatusChanged(PlaybackStateCompat.STATE_NONE);
    }

    /**
     * On completion, broadcasts a playback-end intent carrying the item type when the metadata has
     * one. For Audio items it also saves the serialized queue state, which onPlay later restores.
     */
    @Override
    public void onCompletion(@Nullable MediaMetadataCompat currentItem, PlayQueueState state) {
        Intent intent = new Intent("com.mb.android.ACTION_PLAYBACK_END");

        if (currentItem != null && currentItem.containsKey("itemType")) {
            String itemType = currentItem.getString("itemType");
            intent.putExtra("itemType", itemType);

            if ("Audio".equalsIgnoreCase(itemType)) {
                String json = jsonSerializer.SerializeToString(state);

                AppSettings appSettings = new AppSettings(mServiceCallback.getApplicationContext());
                appSettings.setLastPlayedQueue(json);
            }
        }

        LocalBroadcastManager.getInstance(mServiceCallback.getApplicationContext()).sendBroadcast(intent);
    }

    public void setPlaybackRate(float playRate) {

        mPlayback.setPlaybackRate(playRate);
    }

    public void setRepeatMode(String value) {

        mPlayback.setRepeatMode(value);
    }

    public void setSubtitleOffset(long offset) {

        mPlayback.setSubtitleOffset(offset);
    }

    public void setSubtitleStreamIndex(int index) {

        mPlayback.setSubtitleStreamIndex(index);
    }

    public void setVideoAspectRatio(String value) {

        mPlayback.setVideoAspectRatio(value);
    }

    public void setVideoOutputEnabled(boolean enabled) {

        mPlayback.setVideoOutputEnabled(enabled);
    }

    public void skipToIndex(int index) {

        mPlayback.skipToIndex(index);
    }

    public void skipToNext() {

        mPlayback.nextTrack();
    }

    public void skipToPrevious() {

        mPlayback.prevTrack();
    }

    public void surfaceChanged(int format, int width, int height) {

        mPlayback.surfaceChanged(format, width, height);
    }

    /**
     * Flips shuffle and applies it to the active player; in car mode the player's playlist is
     * republished as the session queue, with a null title, so car controllers show it.
     */
    public void toggleShuffle() {
        shuffleOn = !shuffleOn;

        mPlayback.setShuffleOn(shuffleOn);

        if (isCarPlay) {
            mQueueManager.setQueue(null, mPlayback.getPlaylist());
        }
    }

    //region Helpers

    private boolean getIsCurrentItemFavorite() {
        // The favorite flag comes from the heart rating in the current queue item's extras; no
        // item, no extras or no rating all count as not favorite.
        MediaSessionCompat.QueueItem currentMusic = mQueueManager.getCurrentMusic();

        if (currentMusic == null) {
            return false;
        }

        MediaDescriptionCompat description = currentMusic.getDescription();

        if (description.getExtras() == null) {
            return false;
        }

        RatingCompat rating = description.getExtras().getParcelable(MediaMetadataCompat.METADATA_KEY_USER_RATING);

        return rating != null && rating.hasHeart();
    }

    /**
     * Builds the play extras for an item: its first media source, or one made from the item's id,
     * run time and an empty stream list, serialized to JSON, with start index 0, position 0 and
     * media type Audio.
     */
    private Bundle getPlaybackExtras(BaseItemDto originalItem) {

        Bundle extras = new Bundle();

        MediaSourceInfo source;

        if (originalItem.getMediaSources() != null && !originalItem.getMediaSources().isEmpty()) {
            source = originalItem.getMediaSources().get(0);
        } else {
            source = new MediaSourceInfo();
            source.setId(originalItem.getId());
            source.setMediaStreams(new ArrayList<>());
            source.setRunTimeTicks(originalItem.getRunTimeTicks());
        }

        String json = jsonSerializer.SerializeToString(source);

        extras.putString("mediaSource", json);
        extras.putInt("startIndex", 0);
        extras.putLong("startPositionMs", 0L);
        extras.putString("mediaType", "Audio");

        return extras;
    }

    /**
     * Maps a player id to a Playback: a null or empty id gives the active player, the two exo ids
     * (case-insensitive) give the local player, and any other id is looked up among remote
     * players.
     */
    private Playback getPlaybackForId(String playerId) {

        Playback playback = mPlayback;
        if (!TextUtils.isEmpty(playerId)) {
            if (playerId.equalsIgnoreCase("exoaudioplayer") || playerId.equalsIgnoreCase("exovideoplayer")) {
                playback = localPlayback;
            } else {
                playback = remotePlayback.getPlayback(playerId);
            }
        }
        return playback;
    }

    /**
     * Prefers a local file path recorded in the local database for this server and item; otherwise
     * builds an HLS audio stream URL with a ts container, aac as the transcoding codec, the listed
     * direct-play codecs and the detected bitrate.
     */
    private String getStreamUrl(ApiClient apiClient, BaseItemDto item, long bitrate) {

        String localPath = localDatabase.getLocalPathForLibraryItem(apiClient.getServerId(), item.getId());

        if (localPath == null) {
            String container = "ts";
            String supportedAudioCodecs = "mp4,m4a,aac,ac3,webm,mka,mkv,mp3,opus,ogg,oga,wav,wave,mpg,mpeg,ps,m2p,ts,tsa,flac,amr,3ga";

            return apiClient.getAudioStreamUrl(item, container, "hls", "aac", supportedAudioCodecs, bitrate, null, null, 0, false);
        }

        return localPath;
    }

    /**
     * Chooses what to play from search results. The branch for the requested focus wins first,
     * then songs, albums, artists and playlists are tried in that order; an album-focused search
     * with no albums but some songs plays the songs. Only the first artist result is used, and no
     * results at all ends in a failure state.
     */
    private void handleQuery(final ApiClient apiClient, String query, String title,
                             String artist, String album, String genre, String playlist, Bundle extras, final Response<ApiClient.GetItemsResponse> callback) {

        String mediaFocus = extras.getString(MediaStore.EXTRA_MEDIA_FOCUS);

        final boolean isArtistFocus = MediaStore.Audio.Artists.ENTRY_CONTENT_TYPE.equals(mediaFocus);
        final boolean isAlbumFocus = MediaStore.Audio.Albums.ENTRY_CONTENT_TYPE.equals(mediaFocus);
        final boolean isItemFocus = MediaStore.Audio.Media.ENTRY_CONTENT_TYPE.equals(mediaFocus);
        final boolean isPlaylistFocus = MediaStore.Audio.Playlists.ENTRY_CONTENT_TYPE.equals(mediaFocus);

        mediaSource.getAllSearchResults(apiClient, query, title, artist, album, genre, playlist, new MediaSource.SearchResultCallback() {

            @Override
            void onAllUpdated(List<BaseItemDto> songResults, List<BaseItemDto> artistResults, List<BaseItemDto> albumResults, List<BaseItemDto> playlistResults) {

                if (isItemFocus && !CollectionUtils.isEmpty(songResults)) {
                    playItems(apiClient, songResults, isArtistFocus);
                } else if (isAlbumFocus && !CollectionUtils.isEmpty(albumResults)) {
                    // For albums and playlists only the first result is played, expanded into its
                    // children through onAfterGetItem.
                    playItemsFromParent(apiClient, albumResults);
                } else if (isArtistFocus && !CollectionUtils.isEmpty(artistResults)) {
                    // The three-argument playArtist sorts randomly, and its results reach
                    // playItems through the search callback.
                    playArtist(apiClient, artistResults.get(0).getId(), callback);
                } else if (isPlaylistFocus && !CollectionUtils.isEmpty(playlistResults)) {
                    playItemsFromParent(apiClient, playlistResults);
                } else if (!CollectionUtils.isEmpty(songResults)) {
                    playItems(apiClient, songResults, isArtistFocus);
                } else if (!CollectionUtils.isEmpty(albumResults)) {
                    playItemsFromParent(apiClient, albumResults);
                } else if (!CollectionUtils.isEmpty(artistResults)) {
                    playArtist(apiClient, artistResults.get(0).getId(), callback);
                } else if (!CollectionUtils.isEmpty(playlistResults)) {
                    playItemsFromParent(apiClient, playlistResults);
                } else {
                    onLocalPlaybackFailed("No results found");
                }
            }

            @Override
            void onError(Exception exception) {

                onLocalPlaybackFailed("Network Error", exception);
            }
        });
    }

    /**
     * Expands a resolved item into a queue. A folder gives its recursive non-folder children,
     * sorted by disc and track or randomly when the media id contains "__SHUFFLE__". An artist
     * gives that artist's tracks. Any other item gives its siblings under the parent, with play
     * starting at the item's own position. An item without a parent publishes an app error.
     */
    private void onAfterBitrateDetect(final ApiClient client, final BaseItemDto originalItem, final String mediaId, final long bitrate) {

        final HashMap<String, String> options = new HashMap<>();
        options.put("Fields", "ParentIndexNumber,IndexNumber");
        options.put("SortBy", "ParentIndexNumber,IndexNumber");
        options.put("MediaTypes", "Audio");

        Response<ApiClient.GetItemsResponse> playFirstAndQueueCallback = new Response<ApiClient.GetItemsResponse>() {
            @Override
            public void onResponse(ApiClient.GetItemsResponse response) {
                String itemName = originalItem.getName();
                playFirstAndQueue(client, itemName, response.Items, bitrate);
            }

            @Override
            public void onError(Exception exception) {

                onLocalPlaybackFailed("Network Error", exception);
            }
        };

        // The folder check runs before the artist check, so an item matching both is treated as a
        // folder.
        if (originalItem.getIsFolderItem()) {
            options.put("ParentId", originalItem.getId());
            options.put("Recursive", "true");
            options.put("Filters", "IsNotFolder");

            if (mediaId.contains("__SHUFFLE__"))
                options.put("SortBy", "Random");

            client.getItems(client.getUserId(), options, playFirstAndQueueCallback);
        } else if (originalItem.getIsArtist()) {
            playArtist(client, originalItem.getId(), mediaId.contains("__SHUFFLE__"), playFirstAndQueueCallback);
        } else {
            String parentId = originalItem.getParentId();

            if (parentId != null) {
                options.put("ParentId", parentId);

                client.getItems(client.getUserId(), options, new Response<ApiClient.GetItemsResponse>() {
                    @Override
                    public void onResponse(ApiClient.GetItemsResponse response) {
                        List<MediaMetadataCompat> metadata = new ArrayList<>();
                        // playingIndex counts only kept children: for siblings [folder, song A,
                        // video, song B] with B as the original, folder and video are skipped and
                        // B gets index 1. If the original is not found it stays 0.
                        int playingIndex = 0;
                        int index = 0;

                        for (BaseItemDto child : response.Items) {
                            if (child.getIsFolderItem() || "video".equalsIgnoreCase(child.getType())) {
                                continue;
                            }

                            if (child.getId().equalsIgnoreCase(originalItem.getId())) {
                                playingIndex = index;
                            }

                            ++index;

                            String url = getStreamUrl(client, child, bitrate);
                            String image = MediaSource.getImageUrl(client, child);
                            metadata.add(QueueManager.buildMetadata(child, url, image == null ? "" : image));
                        }

                        // When every sibling was skipped, the original item alone forms the queue.
                        if (metadata.isEmpty()) {
                            String url = getStreamUrl(client, originalItem, bitrate);
                            String image = MediaSource.getImageUrl(client, originalItem);
                            metadata.add(QueueManager.buildMetadata(originalItem, url, image == null ? "" : image));
                        }

                        // The extras describe the original item, which sits at playingIndex in the
                        // queue.
                        Bundle extras = getPlaybackExtras(originalItem);

                        mServiceCallback.onPlaybackStart();
                        mPlayback.play(metadata, playingIndex, extras);
                        updatePlaybackState(PlaybackStateCompat.STATE_BUFFERING, null);

                        String album = originalItem.getAlbum();
                        // The queue is titled with the item's album, or its name when the album is
                        // empty.
                        String playlistName = TextUtils.isEmpty(album) ? originalItem.getName() : album;
                        mQueueManager.setQueue(playlistName, metadata);
                    }

                    @Override
                    public void onError(Exception exception) {

                        onLocalPlaybackFailed("Network Error", exception);
                    }
                });
            } else {
                logger.Error("Failed to play smart playlist. Item %s has no parent ID.", originalItem.getName());
                updatePlaybackState(PlaybackStateCompat.STATE_ERROR, PlaybackStateCompat.ERROR_CODE_APP_ERROR, "Error getting items");
            }
        }
    }

    /**
     * Detects the bitrate before building stream URLs; only the success response continues into
     * onAfterBitrateDetect.
     */
    private void onAfterGetItem(final ApiClient client, final BaseItemDto item, final String mediaId) {

        client.detectBitrate(new Response<Long>() {
            @Override
            public void onResponse(final Long bitrate) {
                onAfterBitrateDetect(client, item, mediaId, bitrate);
            }
        });
    }

    private void onLocalPlaybackFailed(String errorMessage) {
        onLocalPlaybackFailed(errorMessage, null);
    }

    /**
     * Logs the exception when present, then destroys the active player and publishes ERROR with
     * the message only once the destroy completes.
     */
    private void onLocalPlaybackFailed(String errorMessage, Exception exception) {

        if (exception != null) {
            logger.ErrorException("Local Playback Failed", exception);
        }

        mPlayback.destroyPlayer(() -> updatePlaybackState(PlaybackStateCompat.STATE_ERROR, errorMessage));
    }

    /**
     * Tells the service playback stopped and publishes STATE_NONE, which drops the active queue
     * item and custom actions.
     */
    private void onPlayerDestroy() {

        mServiceCallback.onPlaybackStop();
        updatePlaybackState(PlaybackStateCompat.STATE_NONE, null);
    }

    /**
     * This overload always asks for a random track order.
     */
    private void playArtist(ApiClient apiClient, String itemId, Response<ApiClient.GetItemsResponse> callback) {
        playArtist(apiClient, itemId, true, callback);
    }

    /**
     * Requests the artist's audio recursively by ArtistIds, in random order when smart is set and
     * by disc and track number otherwise.
     */
    private void playArtist(ApiClient apiClient, String itemId, boolean smart, Response<ApiClient.GetItemsResponse> callback) {
        HashMap<String, String> options = new HashMap<>();

        options.put("MediaTypes", "Audio");
        options.put("Recursive", "true");

        if (smart) {
            options.put("SortBy", "Random");
        } else {
            options.put("SortBy", "ParentIndexNumber,IndexNumber");
        }

        options.put("ArtistIds", itemId);

        apiClient.getItems(apiClient.getUserId(), options, callback);
    }

    /**
     * Starts the first playable item right away as a one-item play, then appends the rest and
     * records the full queue. Folders and videos are skipped, and an empty playlist name falls
     * back to the first playable item's name. If every item is skipped, nothing plays and an empty
     * queue is recorded.
     */
    private void playFirstAndQueue(ApiClient client, String playlistName, List<BaseItemDto> items, long bitrate) {

        if (CollectionUtils.isEmpty(items)) {
            logger.Error("playFirstAndQueue called with empty list.", new IllegalArgumentException("libraryItems is null or empty"));
            updatePlaybackState(PlaybackStateCompat.STATE_ERROR, "No Items Found");
            return;
        }

        boolean first = true;

        List<MediaMetadataCompat> queue = new ArrayList<>();

        for (BaseItemDto currentItem : items) {

            if (currentItem.getIsFolderItem() || "video".equalsIgnoreCase(currentItem.getType())) {
                continue;
            }

            String url = getStreamUrl(client, currentItem, bitrate);
            String image = MediaSource.getImageUrl(client, currentItem);

            MediaMetadataCompat mediaMetadata = QueueManager.buildMetadata(currentItem, url, image == null ? "" : image);

            if (first) {
                Bundle extras = getPlaybackExtras(currentItem);

                List<MediaMetadataCompat> startResult = new ArrayList<>();
                startResult.add(mediaMetadata);

                mServiceCallback.onPlaybackStart();
                mPlayback.play(startResult, 0, extras);
                updatePlaybackState(PlaybackStateCompat.STATE_BUFFERING, null);

                if (TextUtils.isEmpty(playlistName)) {
                    playlistName = currentItem.getName();
                }

                first = false;
            }

            queue.add(mediaMetadata);
        }

        // The first playable item already started above, so it is skipped. For example, 5 queued
        // items means subList(1, 5) appends the other 4, and 1 appends nothing.
        int startIndex = queue.isEmpty() ? 0 : 1;

        // The first playable item already started above, so it is skipped: 5 queued items means
        // subList(1, 5) appends the other 4, and 1 item appends nothing.
        mPlayback.queueItems(queue.subList(startIndex, queue.size()));
        mQueueManager.setQueue(playlistName, queue);
    }

    /**
     * Rejects an empty list with a failure state, then detects the bitrate before handing the
     * items to playFirstAndQueue.
     */
    private void playItems(final ApiClient apiClient, final List<BaseItemDto> items, final boolean isArtistFocus) {
        if (items == null || items.size() == 0) {
            logger.Error("playItems called with empty list.", new IllegalArgumentException("Items is null or empty"));
            onLocalPlaybackFailed("No results found");
            return;
        }

        final BaseItemDto first = items.get(0);

        apiClient.detectBitrate(new Response<Long>() {
            @Override
            public void onResponse(Long bitrate) {

                // With artist focus the queue is named after the first item's first artist;
                // otherwise the name is null and playFirstAndQueue uses the first playable item's
                // name.
                String playlistName = isArtistFocus && !CollectionUtils.isEmpty(first.getArtists()) ? first.getArtists().get(0) : null;// First artist is the artist name

                playFirstAndQueue(apiClient, playlistName, items, bitrate);
            }

            @Override
            public void onError(Exception exception) {

                onLocalPlaybackFailed("Network Error", exception);
            }
        });
    }

    private void playItemsFromParent(ApiClient apiClient, List<BaseItemDto> parentItems) {

        if (parentItems == null || parentItems.isEmpty()) {
            logger.Error("playItemsFromParent called with empty list.", new IllegalArgumentException("parentItems is null or empty"));
            onLocalPlaybackFailed("No results found");
            return;
        }

        // Only the first parent is used, and its media id is passed on so onAfterBitrateDetect can
        // check it for "__SHUFFLE__".
        onAfterGetItem(apiClient, parentItems.get(0), parentItems.get(0).getMediaId());
    }

    //region Notification setup

    private void setCustomAction(PlaybackStateCompat.Builder stateBuilder) {

        // One extras bundle, marked through WearHelper.setShowCustomActionOnWear, is attached to
        // all three custom actions.
        Bundle customActionExtras = new Bundle();
        WearHelper.setShowCustomActionOnWear(customActionExtras, true);

        // The heart icon follows the favorite flag on the current queue item.
        int favoriteIcon = getIsCurrentItemFavorite()
                ? R.drawable.ic_baseline_favorite_24
                : R.drawable.ic_baseline_favorite_border_24;

        stateBuilder.addCustomAction(new PlaybackStateCompat.CustomAction.Builder(
                CUSTOM_ACTION_FAVORITE, mResources.getString(R.string.favorite), favoriteIcon).setExtras(customActionExtras).build());

        // The shuffle icon reflects shuffleOn as last toggled here, not a value read back from the
        // player.
        int shuffleIcon = shuffleOn
                ? R.drawable.ic_shuffle_on_black_24dp
                : R.drawable.ic_shuffle_black_24dp;

        stateBuilder.addCustomAction(new PlaybackStateCompat.CustomAction.Builder(
                "com.emby.shuffle", mResources.getString(R.string.shuffle), shuffleIcon).setExtras(customActionExtras).build());

        // The repeat icon follows the cycling order: GROUP shares the ALL icon, and an unknown
        // mode shares the NONE icon.
        int modeIcon;
        switch (currentRepeatMode) {
            case PlaybackStateCompat.REPEAT_MODE_NONE:
                modeIcon = R.drawable.ic_repeat_off_24;
                break;
            case PlaybackStateCompat.REPEAT_MODE_ONE:
                modeIcon = R.drawable.ic_repeat_one_24;
                break;
            case PlaybackStateCompat.REPEAT_MODE_ALL:
            case PlaybackStateCompat.REPEAT_MODE_GROUP:
                modeIcon = R.drawable.ic_repeat_on_24;
                break;
            default:
                modeIcon = R.drawable.ic_repeat_off_24;
                break;

        }

        stateBuilder.addCustomAction(new PlaybackStateCompat.CustomAction.Builder(
                "com.emby.setrepeat", mResources.getString(R.string.repeat), modeIcon).setExtras(customActionExtras).build());
    }

    /**
     * For the local player, rebuilds the current queue item from new metadata, carrying its user
     * rating into the extras, then updates the queue manager. Remote player metadata is left to
     * reportRemotePlayback, and null metadata is ignored.
     */
    @Override
    public void onMetadataChanged(MediaMetadataCompat metadata) {

        if (metadata == null) {
            return;
        }

        if (mPlayback != remotePlayback) {
            Bundle extras = new Bundle();
            extras.putParcelable(MediaMetadataCompat.METADATA_KEY_USER_RATING, metadata.getRating(MediaMetadataCompat.METADATA_KEY_USER_RATING));
            MediaDescriptionCompat description = MediaSource.descriptionFromMetadata(metadata, extras);
            MediaSessionCompat.QueueItem currentMedia = new MediaSessionCompat.QueueItem(description, 0);

            mQueueManager.setCurrentMedia(currentMedia);
            mQueueManager.updateMetadata(currentMedia, metadata);
        }
    }

    @Override
    public void onPlaybackStatusChanged(int state) {

        // A status change without an error message is published as is.
        updatePlaybackState(state, null);
    }

    @Override
    public void onPlaybackStatusChanged(int state, String error) {

        updatePlaybackState(state, error);
    }

    public void updatePlaybackState(int state, String error) {

        // Convenience form that uses error code 0.
        updatePlaybackState(state, 0, error);
    }

    /**
     * Central state publication. It logs only real changes, reads the position from the active
     * player, adds the actions mask, forces ERROR when a message is given, and reports speed 1
     * only while playing so controllers stop extrapolating position otherwise. Active states also
     * get queue item 0 and the custom actions; the service always receives the state, and a
     * notification is requested for playing, paused and buffering.
     */
    public void updatePlaybackState(int state, int errorCode, String error) {

        if (state != lastState) {
            String stateString = MediaUtils.getPlaybackStateString(state);
            logger.Debug("PlaybackManager state: %s", stateString);

            // lastState records the requested state before any forced ERROR below.
            lastState = state;
        }

        long position = PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN;

        if (mPlayback != null) {
            position = mPlayback.getCurrentStreamPosition();
        }

        //noinspection ResourceType
        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder()
                .setActions(getAvailableActions());

        if (error != null) {
            // updatePlaybackState(STATE_PLAYING, "x") publishes ERROR with code 0 and message "x".
            stateBuilder.setErrorMessage(errorCode, error);
            state = PlaybackStateCompat.STATE_ERROR;
        }

        stateBuilder.setState(state,
                position,
                state == PlaybackStateCompat.STATE_PLAYING ? 1 : 0,
                SystemClock.elapsedRealtime());

        // NONE, STOPPED and ERROR states carry no active queue item and no custom actions.
        if (state != PlaybackStateCompat.STATE_NONE && state != PlaybackStateCompat.STATE_STOPPED && state != PlaybackStateCompat.STATE_ERROR) {
            stateBuilder.setActiveQueueItemId(0);
            setCustomAction(stateBuilder);
        }

        // Set the state to the session and notify the services
        mServiceCallback.onPlaybackStateUpdated(stateBuilder.build());

        // Update the notification
        if (state == PlaybackStateCompat.STATE_PLAYING ||
                state == PlaybackStateCompat.STATE_PAUSED ||
                state == PlaybackStateCompat.STATE_BUFFERING) {
            mServiceCallback.onNotificationRequired();
        }
    }

    //endregion
}
