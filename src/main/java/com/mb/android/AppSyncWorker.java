/*
 * Runs one sync pass across every server that has credentials and completes the WorkManager job
 * once all of them have reported back. A periodic run returns success at once unless the
 * sync-active setting is on. Each eligible ApiClient gets its own thread running ServerSync, and
 * one shared callback counts the replies. The work succeeds if at least one server succeeded,
 * fails if every server failed, and clears the sync-active setting on success.
 */
package com.mb.android;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;
import com.mb.android.apiinteraction.ApiClient;
import com.mb.android.apiinteraction.android.ConnectionManager;
import com.mb.android.logging.AppLogger;
import com.mb.android.model.logging.ILogger;
import com.mb.android.sync.AppSettings;
import com.mb.android.sync.ServerSync;

import java.util.ArrayList;
import java.util.List;

public class AppSyncWorker extends ListenableWorker {
    public static final String TAG = "EmbyAppSync";

    @NonNull
    final Context context;

    public AppSyncWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        this.context = context;
    }

    /**
     * Returns false when the flag is absent, so one-time and content-trigger runs count as
     * non-periodic.
     */
    private Boolean isPeriodic() {
        final Data inputData = getInputData();

        return inputData.getBoolean(AppJobScheduler.KEY_IS_PERIODIC, false);
    }

    @NonNull
    @Override
    public ListenableFuture<Result> startWork() {
        // The future completes when completer.set is called, which here happens on the sync
        // threads; the returned string serves only as a debug label.
        return CallbackToFutureAdapter.getFuture(completer -> {
            ILogger logger = AppLogger.getLogger(context);
            AppSettings settings = new AppSettings(context);

            // Only periodic runs check this setting; other runs always proceed.
            if (isPeriodic() && !settings.getSyncActive()) {
                completer.set(Result.success());
                return "App Sync";
            }

            logger.Info("AppSyncWorker: Start executing job.");

            ConnectionManager manager = ((MainApp) context.getApplicationContext()).getConnectionManager();

            List<ApiClient> clients = new ArrayList<>();

            for (ApiClient apiClient : manager.getApiClients()) {
                // Servers without credentials are skipped and don't count toward size.
                if (apiClient.getServerCredentials() != null) {
                    clients.add(apiClient);
                }
            }

            int size = clients.size();

            // Completes the work once every server has reported back
            ServerSync.Callback callback = new ServerSync.Callback() {
                int nSuccesses = 0;
                int nErrors = 0;

                private void reportSuccess() {
                    completer.set(Result.success());

                    logger.Info("AppSyncWorker: Exit SUCCESS");
                    settings.setSyncActive(false);
                }

                @Override
                public void onSuccess() {
                    nSuccesses++;

                    // The run finishes on the reply that brings the total to size; for example,
                    // with size 3, two successes and one failure finish on the third reply.
                    if (nSuccesses + nErrors >= size) {
                        reportSuccess();
                    }
                }

                @Override
                public void onFailure() {
                    nErrors++;

                    if (nErrors + nSuccesses >= size) {
                        // Any success makes the whole run a success; for example, 1 success and 2
                        // failures out of 3 still counts as success.
                        if (nSuccesses > 0)
                            reportSuccess();
                        else {
                            // On failure, the sync-active setting is left unchanged.
                            completer.set(Result.failure());

                            logger.Info("AppSyncWorker: Exit FAILED");
                        }
                    }
                }
            };

            for (ApiClient client : clients) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        new ServerSync(client, context, logger).startSync(callback);
                    }
                }).start();
            }


            // With no clients, no callback ever fires, so the work must be completed here.
            if (clients.isEmpty()) {
                completer.set(Result.success());

                logger.Info("AppSyncWorker: No available servers found -- Exit SUCCESS");
            }

            return "App Sync";
        });
    }
}
