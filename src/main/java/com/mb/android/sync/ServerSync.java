/*
 * Runs one sync pass for a single server: it first resolves a reachable server address, then hands
 * the pass to MediaSync, which reports the outcome through Callback. A connection failure reports
 * failure without touching local data.
 */
package com.mb.android.sync;

import android.content.Context;

import androidx.annotation.NonNull;

import com.mb.android.apiinteraction.ApiClient;
import com.mb.android.model.apiclient.ConnectionMode;
import com.mb.android.model.apiclient.ServerInfo;
import com.mb.android.model.logging.ILogger;

public class ServerSync {

    @NonNull
    private final ApiClient apiClient;
    private final Context context;
    private final ILogger logger;
    private final MediaSync mediaSync;

    public ServerSync(@NonNull final ApiClient apiClient, final Context context, final ILogger logger) {
        this.apiClient = apiClient;
        this.context = context;
        this.logger = logger;
        // One MediaSync per server client, built with its default database and asset helper.
        mediaSync = new MediaSync(context, logger, apiClient);
    }

    private void onAfterServerUrlDetermined(final Callback callback) {
        mediaSync.sync(apiClient, callback);
    }

    /**
     * The server URL must be resolved before any local or remote sync work starts; the chosen URL
     * and connection mode are not used directly here.
     */
    public void startSync(final Callback callback) {

        logger.Info("ServerSync: Starting sync for server: '%s'", apiClient.getServerName());
        apiClient.determineServerUrl(new ApiClient.ConnectionCallback() {
            @Override
            public void onServerConnectionFailed(final ServerInfo server) {
                callback.onFailure();
            }

            @Override
            public void onUrlDetermined(final ServerInfo server, final String url, final ConnectionMode connectionMode) {
                onAfterServerUrlDetermined(callback);
            }
        });
    }

    /**
     * Exactly one method is called per started sync.
     */
    public interface Callback {
        void onSuccess();
        void onFailure();
    }
}
