/*
 * Script-facing entry point for queuing progressive downloads. Each queue call builds a
 * DownloadRequest from the URL, with the local path as its custom cache key. It then applies the
 * network requirement from app settings, hands the request to ExoDownloadService, and reports the
 * download back as a ManagerDownloadInfo. The DownloadManager comes from the application's shared
 * ExoDownloadHelper, fetched lazily.
 */
package com.mb.android.download.exo;

import android.content.Context;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadHelper;
import com.google.android.exoplayer2.offline.DownloadIndex;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.offline.DownloadService;
import com.google.android.exoplayer2.scheduler.Requirements;
import com.google.android.exoplayer2.util.Util;
import com.mb.android.MainApp;
import com.mb.android.download.ManagerDownloadInfo;
import com.mb.android.download.ManagerDownloadInfoList;
import com.mb.android.model.logging.ILogger;
import com.mb.android.sync.AppSettings;

import java.io.IOException;
import java.util.List;

public class ExoDownloadManager {

    private final Context context;
    private final ILogger logger;

    private ExoDownloadHelper exoDownloadHelper;

    public ExoDownloadManager(Context context, ILogger logger) {
        this.context = context;
        this.logger = logger;
    }

    private DownloadManager downloadManager() {
        return exoDownloadHelper().getDownloadManager();
    }

    /**
     * Cached after the first call; the application context must be a MainApp.
     */
    private ExoDownloadHelper exoDownloadHelper() {
        if (exoDownloadHelper == null) {
            exoDownloadHelper = ((MainApp) context.getApplicationContext()).getExoDownloadHelper();
        }

        return exoDownloadHelper;
    }

    private DownloadHelper getDownloadHelper(Uri uri, String customCacheKey) {
        return DownloadHelper.forProgressive(context, uri, customCacheKey);
    }

    /**
     * Runs before each queue call, so a change to the Wi-Fi-only setting applies to the next
     * download. Flags of 0 set no requirement, and a paused manager is resumed so the new request
     * can run.
     */
    private void setDownloadSettings() {
        AppSettings appSettings = syncSettings();
        DownloadManager downloadManager = downloadManager();

        @Requirements.RequirementFlags int requirementFlags = 0;

        if(appSettings.getSyncOnlyOnWifi()) {
            requirementFlags |= Requirements.NETWORK_UNMETERED;
        }

        downloadManager.setRequirements(new Requirements(requirementFlags));

        if (downloadManager.getDownloadsPaused()) {
            downloadManager.resumeDownloads();
        }
    }

    private AppSettings syncSettings() {
        return new AppSettings(context);
    }

    /**
     * Maps each current download to a ManagerDownloadInfo.
     */
    @JavascriptInterface
    public ManagerDownloadInfoList getCurrentDownloads() {
        List<Download> currentDownloads = downloadManager().getCurrentDownloads();

        ManagerDownloadInfoList result = new ManagerDownloadInfoList();

        for (Download currentDownload : currentDownloads) {
            result.add(ManagerDownloadInfo.fromExoDownload(currentDownload));
        }

        return result;
    }

    public ManagerDownloadInfo queueDownload(String url, String localPath, String downloadId, String data, boolean allowBackground, String headers) {
        try {

            logger.Info("AndroidDownloadManager.queueDownload %s", localPath);

            Uri uri = Uri.parse(url);

            // An empty payload becomes the marker "...". ExoDownloadTracker counts such a download
            // in progress as a named one, but on completion skips the sync reporting it gives to
            // real names.
            if (data == null || data.length() == 0) {
                data = "...";
            }

            DownloadHelper downloadHelper = getDownloadHelper(uri, localPath);

            // With no downloadId the helper uses the URI string as the request id; the payload is
            // attached only when allowBackground is true.
            DownloadRequest downloadRequest = downloadId == null
                    ? downloadHelper.getDownloadRequest(allowBackground ? Util.getUtf8Bytes(data) : null)
                    : downloadHelper.getDownloadRequest(downloadId, allowBackground ? Util.getUtf8Bytes(data) : null);

            logger.Info("DownloadManager.Request %s", uri.toString());

            setDownloadSettings();

            // The final true starts the service in the foreground.
            DownloadService.sendAddDownload(
                    context,
                    ExoDownloadService.class,
                    downloadRequest,
                    true);

            DownloadIndex downloadIndex = downloadManager().getDownloadIndex();

            Download download = null;

            // The add reaches the service through an intent, so the index may not hold the request
            // yet and can return null.
            try {
                download = downloadIndex.getDownload(downloadRequest.id);
            } catch (IOException e) {
                logger.ErrorException("Error retrieving download", e);
            }

            // The fallback mirrors a just-queued entry: start and update time now, content length
            // unset, no stop or failure reason.
            if (download == null) {
                final long createTime = System.currentTimeMillis();
                download = new Download(downloadRequest, Download.STATE_QUEUED, createTime, createTime, C.LENGTH_UNSET, Download.STOP_REASON_NONE, Download.FAILURE_REASON_NONE);
            }

            return ManagerDownloadInfo.fromExoDownload(download);
        } catch (Exception ex) {
            logger.ErrorException("Error in queueDownload", ex);
            throw ex;
        }
    }

    /**
     * Same as the six-argument overload with no explicit id.
     */
    @JavascriptInterface
    public ManagerDownloadInfo queueDownload(String url, String localPath, String data, boolean allowBackground, String headers) {
        return queueDownload(url, localPath, null, data, allowBackground, headers);
    }

    @JavascriptInterface
    public void queueInternalDownload(String url, String destination) {
        try {

            logger.Info("AndroidDownloadManager.queueInternalDownload %s", destination);

            Uri uri = Uri.parse(url);

            DownloadHelper downloadHelper = getDownloadHelper(uri, destination);

            // No payload is attached, and below the service is not started in the foreground.
            DownloadRequest downloadRequest = downloadHelper.getDownloadRequest(null);

            setDownloadSettings();

            DownloadService.sendAddDownload(context, ExoDownloadService.class, downloadRequest, false);
        } catch (Exception ex) {
            logger.ErrorException("Error in queueInternalDownload", ex);
            throw ex;
        }
    }
}
