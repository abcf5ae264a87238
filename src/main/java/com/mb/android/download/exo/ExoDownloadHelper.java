/*
 * Builds and holds the app's single download stack: a database provider, a SimpleCache in the
 * files directory bounded by CustomCacheEvictor, a DownloadManager fed through a cache-backed
 * OkHttp data source, and the ExoDownloadTracker listening to it. Each piece is created on first
 * request and then reused. getDownloadManager and getDownloadTracker both go through
 * initDownloadManager, so they always see the same manager and tracker pair. It also turns
 * download state codes into display text for script callers.
 */
package com.mb.android.download.exo;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.google.android.exoplayer2.database.DatabaseProvider;
import com.google.android.exoplayer2.database.ExoDatabaseProvider;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory;
import com.google.android.exoplayer2.offline.DefaultDownloadIndex;
import com.google.android.exoplayer2.offline.DefaultDownloaderFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheDataSinkFactory;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheKeyFactory;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.util.Util;

import okhttp3.OkHttpClient;

public class ExoDownloadHelper {

    private final Context context;
    private final OkHttpClient okHttpClient;

    private String userAgent;
    private DatabaseProvider databaseProvider;
    private Cache downloadCache;
    private DownloadManager downloadManager;
    private ExoDownloadTracker downloadTracker;

    public ExoDownloadHelper(Context context, OkHttpClient okHttpClient) {
        this.context = context;
        this.okHttpClient = okHttpClient;

        userAgent = Util.getUserAgent(context, "Emby");
    }

    /**
     * Adds the failure text after " - " only when there is some. For example, a failed download
     * with an unknown reason gives "Failed - FAILURE_REASON_UNKNOWN", while a completed one gives
     * just "Completed".
     */
    @JavascriptInterface
    public static String backgroundTransferStatusToString(int status, int failureReason) {
        String statusString = getStatusString(status);
        String failureReasonString = getReasonString(status, failureReason);

        if (failureReasonString.length() > 0) {
            failureReasonString = " - " + failureReasonString;
        }

        return String.format("%s%s", statusString, failureReasonString);
    }

    private HttpDataSource.Factory buildHttpDataSourceFactory() {
        return new OkHttpDataSourceFactory(okHttpClient, userAgent);
    }

    /**
     * One provider is shared by the download index and the cache, so both keep their records in
     * the same database.
     */
    private DatabaseProvider getDatabaseProvider() {
        if (databaseProvider == null) {
            databaseProvider = new ExoDatabaseProvider(context);
        }

        return databaseProvider;
    }

    /**
     * Only a failed state with the unknown reason yields text; any other reason, or any other
     * state, gives an empty string.
     */
    private static String getReasonString(int status, int failureReason) {
        String failureReasonText = "";

        if (status == Download.STATE_FAILED) {
            switch (failureReason) {
                case Download.FAILURE_REASON_UNKNOWN:
                    failureReasonText = "FAILURE_REASON_UNKNOWN";
                    break;
            }
        }

        return failureReasonText;
    }

    private static String getStatusString(int status) {
        switch (status) {
            case Download.STATE_QUEUED:
                return "Queued";
            case Download.STATE_STOPPED:
                return "Stopped";
            case Download.STATE_DOWNLOADING:
                return "Downloading";
            case Download.STATE_FAILED:
                return "Failed";
            case Download.STATE_REMOVING:
                return "Removing";
            case Download.STATE_RESTARTING:
                return "Restarting";
            case Download.STATE_COMPLETED:
                return "Completed";
            default:
                return "Unknown";
        }
    }

    /**
     * Synchronized so two threads asking at once cannot build two managers, each with its own
     * tracker.
     */
    private synchronized void initDownloadManager() {
        if (downloadManager == null) {
            DefaultDownloadIndex downloadIndex =
                    new DefaultDownloadIndex(getDatabaseProvider());
            // Long.MAX_VALUE as the sink's fragment size writes each download as one cache file
            // instead of splitting it.
            CacheDataSource.Factory dataSourceFactory = new CacheDataSource.Factory()
                    .setCache(getDownloadCache())
                    .setUpstreamDataSourceFactory(buildHttpDataSourceFactory())
                    .setCacheWriteDataSinkFactory(new CacheDataSinkFactory(getDownloadCache(), Long.MAX_VALUE))
                    .setCacheKeyFactory(CacheKeyFactory.DEFAULT);
            downloadManager =
                    new DownloadManager(
                            context,
                            downloadIndex,
                            new DefaultDownloaderFactory(dataSourceFactory));
            // The tracker registers itself as a listener on the manager in its constructor, so it
            // has to be built after the manager.
            downloadTracker =
                    new ExoDownloadTracker(context, downloadManager);
        }
    }

    public Cache getDownloadCache() {
        if (downloadCache == null) {
            // SimpleCache refuses a folder that another instance holds locked, so any lock on the
            // files directory is released first.
            if (SimpleCache.isCacheFolderLocked(context.getFilesDir())) {
                SimpleCache.unlockFolder(context.getFilesDir());
            }

            // The evictor limit is 50 × 1024 × 1024 = 52428800 bytes.
            downloadCache = new SimpleCache(context.getFilesDir(), new CustomCacheEvictor(context, 50 * 1024 * 1024), getDatabaseProvider());
        }
        return downloadCache;
    }

    public DownloadManager getDownloadManager() {
        initDownloadManager();
        return downloadManager;
    }

    ExoDownloadTracker getDownloadTracker() {
        initDownloadManager();
        return downloadTracker;
    }

}
