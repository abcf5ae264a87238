/*
 * DownloadService subclass that runs queued downloads with the shared DownloadManager and tracker
 * from the application's ExoDownloadHelper. It keeps one foreground progress notification listing
 * downloads whose request payload is a non-blank name. When such a download ends, it also posts a
 * separate completed or failed notification. Each refresh of the foreground notification also
 * pushes a progress report through the tracker, while downloads with a blank payload run without
 * any notification.
 */
package com.mb.android.download.exo;

import android.app.Notification;
import android.os.Build;

import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadService;
import com.google.android.exoplayer2.scheduler.PlatformScheduler;
import com.google.android.exoplayer2.util.NotificationUtil;
import com.google.android.exoplayer2.util.Util;
import com.mb.android.MainApp;
import com.mb.android.R;
import com.mb.android.download.DownloadNotificationHelper;
import com.mb.android.logging.AppLogger;
import com.mb.android.model.logging.ILogger;

import java.util.ArrayList;
import java.util.List;

public class ExoDownloadService extends DownloadService {

    private static final String CHANNEL_ID = "download_channel";
    /**
     * Per-download ids start above the foreground id 413 so they never replace it; each new
     * service instance restarts numbering at 414.
     */
    private static int nextNotificationId = 414;

    private static final int JOB_ID = 1;
    private static final int FOREGROUND_NOTIFICATION_ID = 413;

    private DownloadManager downloadManager;
    private ExoDownloadTracker downloadTracker;

    private DownloadNotificationHelper notificationHelper;

    private ILogger logger;

    public ExoDownloadService() {
        // The foreground notification, id 413, is refreshed every 1000 ms.
        super(FOREGROUND_NOTIFICATION_ID, 1000, CHANNEL_ID, R.string.download_notification_channel_name);
        nextNotificationId = 414;
    }

    private ExoDownloadTracker getDownloadTracker() {
        if (downloadTracker == null) {
            downloadTracker = ((MainApp) getApplication()).getExoDownloadHelper().getDownloadTracker();
        }

        return downloadTracker;
    }

    private DownloadNotificationHelper getNotificationHelper() {
        if (notificationHelper == null) {
            notificationHelper = new DownloadNotificationHelper(this, getDownloadManager(), CHANNEL_ID);
        }
        return notificationHelper;
    }

    @Override
    protected DownloadManager getDownloadManager() {
        if (downloadManager == null) {
            downloadManager = ((MainApp) getApplication()).getExoDownloadHelper().getDownloadManager();
        }
        return downloadManager;
    }

    @Override
    protected Notification getForegroundNotification(List<Download> downloads) {
        getDownloadTracker().reportProgress();

        StringBuilder contentString = new StringBuilder();
        List<Download> displayDownloads = new ArrayList<>();
        for (Download download : downloads) {
            // The request payload holds the display name; blank names are left out of both the
            // text and the progress list.
            String downloadName = Util.fromUtf8Bytes(download.request.data);

            if (!downloadName.trim().isEmpty()) {
                displayDownloads.add(download);
                contentString.append(downloadName).append('\n');
            }
        }

        String content = contentString.toString();
        return getNotificationHelper().buildProgressNotification(R.drawable.icon_white, null, content, displayDownloads);
    }

    @Override
    protected PlatformScheduler getScheduler() {
        // PlatformScheduler is built on JobScheduler, which exists from API 21; older devices get
        // no scheduler.
        return Util.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? new PlatformScheduler(this, JOB_ID) : null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        logger = AppLogger.getLogger(getApplicationContext());

        logger.Info("ExoDownloadService.onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        logger.Info("ExoDownloadService.onDestroy");

        // While downloads are paused, the progress notification is posted again under the
        // foreground id so it stays visible after the service stops.
        if (getDownloadManager().getDownloadsPaused()) {
            NotificationUtil.setNotification(this, FOREGROUND_NOTIFICATION_ID, getForegroundNotification(getDownloadManager().getCurrentDownloads()));
        }
    }

    @Override
    protected void onDownloadChanged(Download download) {
        // Only terminal downloads with a non-blank name get their own notification.
        if (!download.isTerminalState()) {
            return;
        }

        String downloadName = Util.fromUtf8Bytes(download.request.data);

        if (downloadName.trim().isEmpty()) {
            return;
        }

        Notification notification;

        if (download.state == Download.STATE_COMPLETED) {
            notification = getNotificationHelper().buildDownloadCompletedNotification(R.drawable.icon_white, null, downloadName);
        } else if (download.state == Download.STATE_FAILED) {
            notification = getNotificationHelper().buildDownloadFailedNotification(R.drawable.icon_white, null, downloadName);
        } else {
            return;
        }

        // Post-increment gives each notification its own id, so earlier ones are not replaced.
        NotificationUtil.setNotification(this, nextNotificationId++, notification);
    }
}
