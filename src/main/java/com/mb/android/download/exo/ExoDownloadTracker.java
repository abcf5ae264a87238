/*
 * Listens to the DownloadManager and keeps two maps keyed by request id: downloads still running,
 * and downloads finished since the last idle point, both excluding downloads with an empty
 * payload. Every change recomputes an average percentage and broadcasts it as a JavaScript call
 * through LocalBroadcastManager. Terminal downloads also update the local sync database on a
 * background thread. Failures undo the media store entry and mark the item failed, while
 * completions with a real name finish the entry and report the transfer to the server.
 */
package com.mb.android.download.exo;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadCursor;
import com.google.android.exoplayer2.offline.DownloadIndex;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.util.Util;
import com.mb.android.MainApp;
import com.mb.android.apiinteraction.Response;
import com.mb.android.apiinteraction.android.ConnectionManager;
import com.mb.android.logging.AppLogger;
import com.mb.android.model.logging.ILogger;
import com.mb.android.sync.AppSettings;
import com.mb.android.sync.data.AndroidFileRepository;
import com.mb.android.sync.data.SyncJobStatus;
import com.mb.android.sync.data.database.AndroidLocalDatabase;
import com.mb.android.sync.data.database.LocalItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public class ExoDownloadTracker implements DownloadManager.Listener {

    private final Context context;
    private final ILogger logger;
    private final HashMap<String, Download> activeDownloads = new HashMap<>();
    private final HashMap<String, Download> completedDownloads = new HashMap<>();
    final AndroidLocalDatabase localDatabase;
    private final AndroidFileRepository fileRepository;

    public ExoDownloadTracker(Context context, DownloadManager downloadManager) {
        this.context = context;
        logger = AppLogger.getLogger(context);
        localDatabase = new AndroidLocalDatabase(context, logger);
        fileRepository = new AndroidFileRepository(context, logger);

        downloadManager.addListener(this);
    }

    /**
     * An empty payload marks a background download, which is kept out of progress tracking.
     */
    private boolean checkIsBackgroundDownload(Download download) {
        String downloadData = Util.fromUtf8Bytes(download.request.data);

        return downloadData.isEmpty();
    }

    private ConnectionManager connectionManager() {
        return ((MainApp) context.getApplicationContext()).getConnectionManager();
    }

    /**
     * A numeric request id is read as a local item id; any other id falls back to the custom cache
     * key, which holds the local path. For example, id "42" loads item 42, while an id taken from
     * a URL fails to parse and uses the path.
     */
    private LocalItem getLocalItem(Download download) {

        LocalItem localItem;
        try {
            int localItemId = Integer.parseInt(download.request.id);

            localItem = localDatabase.getLocalItem(localItemId);
        } catch (NumberFormatException ex) {
            localItem = localDatabase.getLocalItemWithLocalPath(download.request.customCacheKey);
        }

        return localItem;
    }

    private void onDownloadFailed(DownloadManager downloadManager, Download download) {
        activeDownloads.remove(download.request.id);

        reportProgress();

        downloadManager.removeDownload(download.request.id);

        // Database, file and network work runs on AsyncTask's pool, off the listener callback.
        AsyncTask.execute(() -> {
            LocalItem localItem = getLocalItem(download);

            if (localItem == null) {
                return;
            }

            fileRepository.removeMediaStoreInsert(context, localItem.LocalPath);
            localDatabase.updateSyncStatusForItem(localItem, SyncJobStatus.Failed);
        });
    }

    private void onSuccessfulDownload(Download download) {
        activeDownloads.remove(download.request.id);

        if (!checkIsBackgroundDownload(download)) {
            completedDownloads.put(download.request.id, download);
        }

        reportProgress();

        AsyncTask.execute(() -> {
            LocalItem localItem = getLocalItem(download);

            if (localItem == null) {
                return;
            }

            fileRepository.finishMediaStoreInsert(context, localItem.LocalPath);

            // The sync status follows the server reply: Completed on success, CompletedWithError
            // on error. The media store entry is already finished either way.
            connectionManager().getApiClient(localItem.ServerId).reportSyncJobItemTransferred(localItem.SyncJobItemId, new Response<String>() {
                @Override
                public void onError(Exception ex) {
                    localDatabase.updateSyncStatusForItem(localItem, SyncJobStatus.CompletedWithError);
                }

                @Override
                public void onResponse(String response) {
                    localDatabase.updateSyncStatusForItem(localItem, SyncJobStatus.Completed);
                }
            });
        });
    }

    @Override
    public void onDownloadChanged(@NotNull DownloadManager downloadManager, Download download, @Nullable Exception finalException) {
        // Non-terminal changes refresh progress only for named downloads; background ones are
        // skipped entirely.
        if (!download.isTerminalState()) {
            if (!checkIsBackgroundDownload(download)) {
                activeDownloads.put(download.request.id, download);
                reportProgress();
            }
            return;
        }

        String data = null;
        if (download.request.data != null) {
            data = Util.fromUtf8Bytes(download.request.data);
        }


        // A failed download is handled whatever its payload. A completed one gets success handling
        // only when its payload is a real name, so "...", empty or missing payloads finish without
        // sync updates.
        if (download.state == Download.STATE_FAILED) {
            onDownloadFailed(downloadManager, download);
        } else if (!(data == null || data.length() == 0 || data.equalsIgnoreCase("..."))) {
            onSuccessfulDownload(download);
        }
    }

    @Override
    public void onDownloadRemoved(DownloadManager manager, Download download) {
        activeDownloads.remove(download.request.id);
        completedDownloads.remove(download.request.id);
        reportProgress();
    }

    @Override
    public void onIdle(DownloadManager manager) {
        // Once the manager is idle nothing is running, so both maps are reset and a report of zero
        // downloads goes out.
        activeDownloads.clear();
        completedDownloads.clear();
        reportProgress();
    }

    @Override
    public void onInitialized(DownloadManager manager) {
        DownloadIndex downloadIndex = manager.getDownloadIndex();
        DownloadCursor cursor;
        try {
            // Seeds the active map with each unfinished download already in the index, so progress
            // after a restart includes them.
            cursor = downloadIndex.getDownloads(Download.STATE_DOWNLOADING, Download.STATE_QUEUED, Download.STATE_STOPPED, Download.STATE_RESTARTING);
        } catch (IOException e) {
            logger.ErrorException("Failed to get download cursor for reportProgress", e);
            return;
        }
        if (cursor.moveToFirst()) {
            do {
                Download download = cursor.getDownload();

                if (!checkIsBackgroundDownload(download)) {
                    activeDownloads.put(download.request.id, download);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();

        reportProgress();
    }

    public void reportProgress() {
        // With progress reporting off, nothing is broadcast and the maps are left untouched.
        if(!new AppSettings(context).getDownloadProgressEnabled()) {
            return;
        }

        ArrayList<Download> allDownloads = new ArrayList<>();

        allDownloads.addAll(activeDownloads.values());
        allDownloads.addAll(completedDownloads.values());

        float progress = 0f;

        // Downloads with an unset percentage add nothing but still count in the divisor. For
        // example, 50%, 100% and one unknown give 150 / 3 = 50, broadcast as
        // onProgress(3,1,50.000000) when one of the three has completed.
        for (Download download : allDownloads) {
            float downloadProgress = download.getPercentDownloaded();
            if (downloadProgress != C.PERCENTAGE_UNSET) {
                progress += downloadProgress;
            }
        }

        if (!allDownloads.isEmpty()) {
            progress /= allDownloads.size();
        }

        // Locale.US keeps the decimal point valid in the generated JavaScript
        String js = String.format(Locale.US, "if(window.LocalSync){window.LocalSync.onProgress(%d,%d,%f);}", allDownloads.size(), completedDownloads.size(), progress);

        Intent intent = new Intent("com.mb.android.ACTION_SEND_MESSAGE");
        intent.putExtra("message", js);
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);

        // Completed entries stay until no download is active, so the last report of a batch still
        // counts them; they are dropped only after that report.
        if (activeDownloads.isEmpty()) {
            completedDownloads.clear();
        }
    }
}
