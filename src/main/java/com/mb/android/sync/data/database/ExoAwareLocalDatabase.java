/*
 * Extends the local item store so that deleting items also removes their ExoPlayer downloads,
 * whose ids are the LocalItem Id written as a decimal string. Each delete override removes the
 * downloads first and then delegates to the base delete. On construction it also scans ExoPlayer's
 * download index for completed or failed downloads and, on a background thread, removes those
 * whose local item row is gone or whose cache file no longer exists.
 */
package com.mb.android.sync.data.database;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadCursor;
import com.google.android.exoplayer2.offline.DownloadIndex;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.mb.android.MainApp;
import com.mb.android.model.logging.ILogger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This implementation of @link{AndroidLocalDatabase} is aware of the fact that items downloaded using ExoPlayer aren't
 * simply files in a folder. Because of that, when we remove such downloads, we also need to inform the ExoPlayer
 * library.
 */
public class ExoAwareLocalDatabase extends AndroidLocalDatabase {
    private final DownloadManager downloadManager;
    private final DownloadIndex exoDownloadIndex;

    public ExoAwareLocalDatabase(Context context, ILogger logger) {
        super(context, logger);
        // The application context must be MainApp, or the cast throws ClassCastException; both
        // fields are set before removeStaleExoDownloads runs because it reads them.
        MainApp mainApp = (MainApp)context.getApplicationContext();
        downloadManager = mainApp.getExoDownloadHelper().getDownloadManager();
        exoDownloadIndex = downloadManager.getDownloadIndex();

        removeStaleExoDownloads();
    }

    @Override
    public void deleteLocalItem(final LocalItem localItem) {
        deleteExoDownload(localItem);

        super.deleteLocalItem(localItem);
    }

    @Override
    public void deleteLocalItem(String serverId, String itemId) {
        // The row is read before the base delete because afterwards it is gone and there would be
        // no Id from which to build the download id.
        LocalItem localItem = super.getLocalItem(serverId, itemId);
        if (localItem != null){
            deleteExoDownload(localItem);
        }
        super.deleteLocalItem(serverId, itemId);
    }

    @Override
    public List<LocalItem> deleteLocalItemsAndContainers(String serverId, List<LocalItem> items) {
        for (LocalItem item : items) {
            deleteExoDownload(item);
        }

        return super.deleteLocalItemsAndContainers(serverId, items);
    }

    /**
     * Removes completed or failed ExoPlayer downloads whose local item no longer exists
     * or whose cache file is missing. The check runs in the background.
     */
    private void removeStaleExoDownloads() {
        // Without a download index there is nothing to scan, so the cleanup is skipped.
        if(exoDownloadIndex == null) return;

        final DownloadCursor downloads;
        try {
            downloads = exoDownloadIndex.getDownloads(Download.STATE_COMPLETED, Download.STATE_FAILED);
        } catch (IOException e) {
            logger.ErrorException("Error remove stale ExoPlayer downloads", e);
            return;
        }

        // An empty cursor is closed right away; otherwise the open cursor passes to the background
        // task, which closes it after the scan.
        if (downloads.moveToFirst()) {
            final ArrayList<String> ids = new ArrayList<>();
            // The list is filled and read only inside the task, and removals happen after the
            // cursor is closed so the index is not changed while it is being read.
            AsyncTask.execute(() -> {
                do {
                    final DownloadRequest request = downloads.getDownload().request;
                    final String cacheKey = request.customCacheKey;
                    // Inside a do-while, continue jumps to moveToNext, so downloads without a
                    // cache key are skipped rather than ending the loop.
                    if (cacheKey == null) {
                        continue;
                    }
                    final String id = request.id;
                    // Ids not containing "http" are treated as LocalItem ids: "17" parses to 17,
                    // and if no row 17 exists the download is marked for removal without checking
                    // its file.
                    if (!id.contains("http")) {
                        try {
                            if (!super.getLocalItemExists(Long.parseLong(id))) {
                                ids.add(id);
                                continue;
                            }
                        } catch (NumberFormatException e) {
                            // Not a local item id; fall back to the cache file check
                        }
                    }
                    // The custom cache key is used as a file path; a missing file marks the
                    // download as stale.
                    if (!new File(cacheKey).exists()) {
                        ids.add(id);
                    }
                } while(downloads.moveToNext());
                downloads.close();

                for (String id : ids) {
                    deleteExoDownload(id);
                }
            });

        } else {
            downloads.close();
        }
    }

    private void deleteExoDownload(LocalItem item) {
        deleteExoDownload(String.valueOf(item.Id));
    }

    private void deleteExoDownload(String id) {
        if (downloadManager != null) {
            try {
                downloadManager.removeDownload(id);
            } catch (Exception e) {
                logger.ErrorException("Failed to remove ExoPlayer download", e);
            }
        }
    }
}
