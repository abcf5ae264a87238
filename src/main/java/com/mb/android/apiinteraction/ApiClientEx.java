/*
 * Extends the API client so item lookups are served from the local sync database when a copy
 * exists, and so playback reports drop the local-ID prefix before they reach the server. getItem
 * queries the database asynchronously and falls back to the inherited server call on a miss or a
 * failure. The report methods rewrite the item ID in place and then delegate. Each instance builds
 * its own database handle in the constructor from the same context and logger.
 */
package com.mb.android.apiinteraction;

import android.content.Context;
import android.text.TextUtils;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.mb.android.model.apiclient.ServerInfo;
import com.mb.android.model.dto.BaseItemDto;
import com.mb.android.model.logging.ILogger;
import com.mb.android.model.session.PlaybackProgressInfo;
import com.mb.android.model.session.PlaybackStopInfo;
import com.mb.android.sync.data.LocalAssetHelper;
import com.mb.android.sync.data.database.AndroidLocalDatabase;
import com.mb.android.sync.data.database.LocalItem;

import java.util.HashMap;
import java.util.concurrent.Executor;

import org.checkerframework.checker.nullness.compatqual.NullableDecl;
import org.jetbrains.annotations.NotNull;

public class ApiClientEx extends ApiClient {
    private final AndroidLocalDatabase itemRepository;

    /**
     * Prefix that marks local item IDs; stripLocalPrefix turns "local:abc" into "abc".
     */
    private static final String LOCAL_PREFIX = "local:";

    /**
     * Null and empty IDs count as non-local, so startsWith is never reached with null.
     */
    private boolean isLocalId(String itemId){
        return !TextUtils.isEmpty(itemId) && itemId.startsWith(LOCAL_PREFIX);
    }

    /**
     * IDs without the prefix, null included, are returned unchanged.
     */
    private String stripLocalPrefix(String itemId){
        if (isLocalId(itemId)){
            return itemId.substring(LOCAL_PREFIX.length());
        }
        return itemId;
    }

    public ApiClientEx(ServerInfo serverInfo, String defaultAuthenticationToken, Context context, ILogger logger, Executor backgroundExecutor, LocalAssetHelper localAssetHelper) {
        super(serverInfo, defaultAuthenticationToken, context, logger, backgroundExecutor, localAssetHelper);
        this.itemRepository = new AndroidLocalDatabase(context, logger);
    }

    @Override
    public void getItem(String userId, String itemId, Response<BaseItemDto> response) {
        // Both the database lookup and the server fallback use the stripped ID.
        itemId = stripLocalPrefix(itemId);

        // A separate copy is needed because itemId is reassigned above, and the anonymous callback
        // may capture only effectively final locals.
        String finalItemId = itemId;

        // The lookup is keyed by this client's server ID, so items synced from another server are
        // not found. The callback runs through directExecutor on whichever thread completes this
        // future, so response may be invoked off the calling thread.
        ListenableFuture<LocalItem> future = itemRepository.getLocalItemAsync(getServerId(), itemId);

        // Prefer the locally stored item, fall back to the server
        Futures.addCallback(future, new FutureCallback<LocalItem>() {
            @Override
            public void onSuccess(@NullableDecl LocalItem result) {
                // A null result means there is no local copy, and the request goes to the server
                // instead.
                if (result != null){
                    response.onResponse(result.getItem());
                }
                else{
                    ApiClientEx.super.getItem(userId, finalItemId, response);
                }
            }

            @Override
            public void onFailure(@NotNull Throwable t) {
                // Database errors are not passed to response; the server request is tried instead.
                ApiClientEx.super.getItem(userId, finalItemId, response);
            }
        }, MoreExecutors.directExecutor());
    }

    @Override
    public void getItems(String userId, HashMap<String, String> queryParams, Response<GetItemsResponse> response) {
        super.getItems(userId, queryParams, response);
    }

    @Override
    public void reportPlaybackProgress(PlaybackProgressInfo playbackProgressInfo) {
        // This changes the caller's object in place, so the stripped ID is still there after the
        // call returns.
        playbackProgressInfo.ItemId = stripLocalPrefix(playbackProgressInfo.ItemId);

        super.reportPlaybackProgress(playbackProgressInfo);
    }

    @Override
    public void reportPlaybackStart(PlaybackProgressInfo playbackProgressInfo) {
        // The ID is stripped in place, as in reportPlaybackProgress.
        playbackProgressInfo.ItemId = stripLocalPrefix(playbackProgressInfo.ItemId);

        super.reportPlaybackStart(playbackProgressInfo);
    }

    @Override
    public void reportPlaybackStop(PlaybackStopInfo playbackStopInfo) {
        // The stop report is stripped in the same way before delegating.
        playbackStopInfo.ItemId = stripLocalPrefix(playbackStopInfo.ItemId);

        super.reportPlaybackStop(playbackStopInfo);
    }
}
