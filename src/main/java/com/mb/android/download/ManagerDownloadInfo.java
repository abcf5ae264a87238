/*
 * Adapts an ExoPlayer Download into a read-only record whose getters are exposed to WebView
 * JavaScript through @JavascriptInterface. fromExoDownload treats the request's custom cache key
 * as a local file path and its data bytes as a UTF-8 title, and copies sizes and state. It keeps
 * the Download so that isTerminalState can ask it directly. The private constructor leaves
 * fromExoDownload as the only way to build an instance, so destination, hint, id, lastModified,
 * mediaProviderUri and mediaType keep Java default values.
 */
package com.mb.android.download;

import android.webkit.JavascriptInterface;

import com.google.android.exoplayer2.offline.Download;
import com.mb.android.download.exo.ExoDownloadHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;

public class ManagerDownloadInfo {

    private long bytesDownloaded;
    private String description;
    private int destination;
    private String hint;
    private int id;
    private int lastModified;
    private String localFilename;
    private String localUri;
    private String mediaProviderUri;
    private String mediaType;
    private int reason;
    private int status;
    private String title;
    private long totalSize;
    private String uri;

    private Download download;

    private ManagerDownloadInfo() { }

    public static ManagerDownloadInfo fromExoDownload(Download download) {
        // Returns null when there is no download or no custom cache key, so callers must handle a
        // null result.
        if(download != null && download.request.customCacheKey != null) {
            ManagerDownloadInfo info = new ManagerDownloadInfo();
            info.uri = download.request.uri.toString();

            File file = new File(download.request.customCacheKey);
            info.localFilename = file.getAbsolutePath();
            info.localUri = file.toURI().getPath();
            // Without request data, title and description both stay null.
            if(download.request.data != null) {
                info.title = new String(download.request.data, StandardCharsets.UTF_8);
            }
            info.description = info.title;
            // An unknown length stays C.LENGTH_UNSET (-1).
            info.totalSize = download.contentLength;
            // getBytesDownloaded reads the Download's progress at this moment, and the value is
            // not refreshed afterwards.
            info.bytesDownloaded = download.getBytesDownloaded();
            info.status = download.state;
            // reason holds failureReason for a failed download and stopReason otherwise, so its
            // meaning depends on status.
            info.reason = download.state == Download.STATE_FAILED ? download.failureReason : download.stopReason;
            info.download = download;

            return info;
        }

        return null;
    }

    @JavascriptInterface
    public long getBytesDownloaded() {
        return bytesDownloaded;
    }

    @JavascriptInterface
    public String getDescription() {
        return description;
    }

    @JavascriptInterface
    public int getDestination() {
        return destination;
    }

    @JavascriptInterface
    public String getHint() {
        return hint;
    }

    @JavascriptInterface
    public int getId() {
        return id;
    }

    @JavascriptInterface
    public int getLastModified() {
        return lastModified;
    }

    @JavascriptInterface
    public String getLocalFilename() {
        return localFilename;
    }

    @JavascriptInterface
    public String getLocalUri() {
        return localUri;
    }

    @JavascriptInterface
    public String getMediaProviderUri() {
        return mediaProviderUri;
    }

    @JavascriptInterface
    public String getMediaType() {
        return mediaType;
    }

    @JavascriptInterface
    public int getReason() {
        return reason;
    }

    @JavascriptInterface
    public int getStatus() {
        return status;
    }

    @JavascriptInterface
    public String getTitle() {
        return title;
    }

    @JavascriptInterface
    public long getTotalSize() {
        return totalSize;
    }

    @JavascriptInterface
    public String getUri() {
        return uri;
    }

    /**
     * Defers to the wrapped Download when one is present; the fallback treats only COMPLETED and
     * FAILED as terminal.
     */
    public boolean isTerminalState() {
        if(download != null) {
            return download.isTerminalState();
        }

        return status == Download.STATE_COMPLETED || status == Download.STATE_FAILED;
    }

    @Override
    public String toString() {
        // The status text is derived from both the status and reason codes by ExoDownloadHelper.
        String status = ExoDownloadHelper.backgroundTransferStatusToString(this.status, this.reason);
        return String.format("\nManagerDownloadInfo:\nID: %s \nURI: %s \nTitle: %s \nDescription: %s \nLocalURI: %s \nStatus: %s",
                id, uri, title, description, localUri, status);
    }
}
