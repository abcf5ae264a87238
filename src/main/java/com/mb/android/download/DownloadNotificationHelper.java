/*
 * Builds download notifications for an ExoPlayer DownloadManager and also receives the broadcasts
 * from their Pause and Resume buttons. The constructor creates two broadcast PendingIntents scoped
 * to this package and registers this object for both actions on the application context. A button
 * tap therefore comes back to onReceive, which forwards it to ExoDownloadService as a pause or
 * resume command. Progress notifications combine percentages and byte counts over the downloads
 * that are active, or queued while paused, and they offer Resume or Pause according to the
 * manager's paused flag. Completed and failed notifications get a fixed title, can be dismissed
 * and carry no action.
 */
package com.mb.android.download;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.app.NotificationCompat;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadService;
import com.mb.android.R;
import com.mb.android.download.exo.ExoDownloadService;
import com.mb.android.media.ResourceHelper;

import java.util.List;
import java.util.Locale;

public class DownloadNotificationHelper extends BroadcastReceiver {

    /**
     * Private action strings; onReceive matches on exactly these two values.
     */
    private static final String ACTION_PAUSE_DOWNLOADS =
            "com.google.android.exoplayer.downloadService.action.PAUSE_DOWNLOADS";
    private static final String ACTION_RESUME_DOWNLOADS =
            "com.google.android.exoplayer.downloadService.action.RESUME_DOWNLOADS";

    /**
     * Sentinel for no title, because 0 is never a valid resource ID; buildEndStateNotification
     * leaves the title null for it.
     */
    @StringRes
    private static final int NULL_STRING_ID = 0;
    /**
     * Both PendingIntents share this request code; they remain distinct only because their Intents
     * have different actions.
     */
    private static final int REQUEST_CODE = 111;

    private final Context context;
    private final String channelId;
    private final int mNotificationColor;

    private final DownloadManager downloadManager;

    private final PendingIntent resumeIntent;
    private final PendingIntent pauseIntent;

    public DownloadNotificationHelper(
            Context context, DownloadManager downloadManager, String channelId) {
        // The application context is kept so that the receiver registration and the notification
        // builders are not tied to a short-lived component.
        this.context = context.getApplicationContext();
        this.downloadManager = downloadManager;
        this.channelId = channelId;

        // Accent colour comes from the theme's colorPrimary, with dark gray as the fallback when
        // the attribute is missing.
        mNotificationColor = ResourceHelper.getThemeColor(this.context, R.attr.colorPrimary, Color.DKGRAY);

        String packageName = this.context.getPackageName();
        // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent for the same action, so a newly
        // built helper invalidates the buttons on notifications built by an earlier one;
        // setPackage limits delivery to this app.
        pauseIntent = PendingIntent.getBroadcast(
                this.context,
                REQUEST_CODE,
                new Intent(ACTION_PAUSE_DOWNLOADS).setPackage(packageName),
                PendingIntent.FLAG_CANCEL_CURRENT
        );
        resumeIntent = PendingIntent.getBroadcast(
                this.context,
                REQUEST_CODE,
                new Intent(ACTION_RESUME_DOWNLOADS).setPackage(packageName),
                PendingIntent.FLAG_CANCEL_CURRENT
        );

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_PAUSE_DOWNLOADS);
        filter.addAction(ACTION_RESUME_DOWNLOADS);
        // Registers on the application context, so the receiver stays active as long as that
        // context keeps the registration.
        this.context.registerReceiver(this, filter);
    }

    /**
     * Terminal-state notification: dismissible, timestamped, with no progress bar and no pause or
     * resume action.
     */
    private Notification buildEndStateNotification(
            @DrawableRes int iconResId,
            @Nullable PendingIntent contentIntent,
            @Nullable String message,
            @StringRes int titleStringId) {
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this.context, channelId);
        notificationBuilder.setSmallIcon(iconResId);
        notificationBuilder.setContentTitle(
                titleStringId == NULL_STRING_ID ? null : this.context.getResources().getString(titleStringId));
        notificationBuilder.setContentIntent(contentIntent);
        notificationBuilder.setColor(mNotificationColor);
        notificationBuilder.setContentText(message);
        notificationBuilder.setOngoing(false);
        notificationBuilder.setShowWhen(true);
        return notificationBuilder.build();
    }

    /**
     * The message appears only as BigTextStyle expanded text, not as content text; a null message
     * means no style at all.
     */
    private Notification buildNotification(
            @DrawableRes int iconResId,
            @Nullable PendingIntent contentIntent,
            @Nullable String message,
            @Nullable String title,
            int maxProgress,
            int currentProgress,
            boolean indeterminateProgress,
            boolean ongoing,
            boolean showWhen) {
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this.context, channelId);
        notificationBuilder.setSmallIcon(iconResId);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentIntent(contentIntent);
        notificationBuilder.setColor(mNotificationColor);
        notificationBuilder.setStyle(
                message == null ? null : new NotificationCompat.BigTextStyle().bigText(message));
        notificationBuilder.setProgress(maxProgress, currentProgress, indeterminateProgress);
        notificationBuilder.setOngoing(ongoing);
        notificationBuilder.setShowWhen(showWhen);

        // The action is chosen when the notification is built, so the notification must be rebuilt
        // for the button to flip after pause or resume.
        if(downloadManager.getDownloadsPaused()) {
            notificationBuilder.addAction(0, "Resume", resumeIntent);
        } else {
            notificationBuilder.addAction(0, "Pause", pauseIntent);
        }

        return notificationBuilder.build();
    }

    /** Returns a notification for a completed download. */
    public Notification buildDownloadCompletedNotification(
            @DrawableRes int iconResId,
            @Nullable PendingIntent contentIntent,
            @Nullable String message) {
        return buildEndStateNotification(
                iconResId,
                contentIntent,
                message,
                R.string.download_completed);
    }

    /** Returns a notification for a download that has failed. */
    public Notification buildDownloadFailedNotification(
            @DrawableRes int iconResId,
            @Nullable PendingIntent contentIntent,
            @Nullable String message) {
        return buildEndStateNotification(
                iconResId,
                contentIntent,
                message,
                R.string.download_failed);
    }

    /** Returns a notification for a download in progress, including progress percentage and total combined download size. */
    public Notification buildProgressNotification(
            @DrawableRes int iconResId,
            @Nullable PendingIntent contentIntent,
            @Nullable String message,
            List<Download> downloads) {
        String title = null;
        float totalPercentage = 0;
        int itemCount = 0;
        boolean allDownloadPercentagesUnknown = true;
        boolean haveDownloadedBytes = false;
        long totalContentLength = 0;
        long totalBytesDownloaded = 0;

        for (int i = 0; i < downloads.size(); i++) {
            Download download = downloads.get(i);
            // Removing downloads are not counted. Their title is overwritten later whenever at
            // least one active item is counted.
            if (download.state == Download.STATE_REMOVING) {
                title = "Removing Downloads";
                continue;
            }

            // Queued downloads count only while the manager is paused, so a paused queue still
            // shows up in the totals.
            boolean requirementProblem = downloadManager.getDownloadsPaused() && download.state == Download.STATE_QUEUED;
            if (download.state != Download.STATE_RESTARTING
                    && download.state != Download.STATE_DOWNLOADING
                    && !requirementProblem) {
                continue;
            }

            float downloadPercentage = download.getPercentDownloaded();
            // An unknown percentage is left out of the sum, yet the item still counts in the
            // divisor; two items at 50% and unknown give a progress of 25.
            if(downloadPercentage != C.PERCENTAGE_UNSET) {
                totalPercentage += downloadPercentage;
                allDownloadPercentagesUnknown = false;
            }

            // Unknown lengths are left out, so the total size can be smaller than the real
            // combined size.
            if(download.contentLength != C.LENGTH_UNSET) {
                totalContentLength += download.contentLength;
            }

            totalBytesDownloaded += download.getBytesDownloaded();
            itemCount++;

            // Checks the running total, so once any counted item has bytes this stays true.
            haveDownloadedBytes |= totalBytesDownloaded > 0;
        }

        int progress = 0;
        boolean indeterminate = true;
        if(itemCount > 0) {
            title = String.format(Locale.US, "Downloading %d %s", itemCount, itemCount > 1 ? "items" : "item");
            progress = (int)(totalPercentage/itemCount);
            // The bar is indeterminate only when no item reported a percentage but some bytes
            // arrived. With no counted items it stays indeterminate at 0, and the title is null
            // unless a removal set it.
            indeterminate = allDownloadPercentagesUnknown && haveDownloadedBytes;

            // No separator is added, so the message "Fetching " becomes "Fetching 37%"; a null
            // message becomes just "37%".
            message = (message == null ? "" : message) + progress + "%";
            // Uses decimal megabytes truncated toward zero; 1,234,567 of 10,000,000 bytes gives "
            // (1 MB/10 MB)".
            message += " (" + (int)(totalBytesDownloaded / 1E6) + " MB/" + (int)(totalContentLength / 1E6) + " MB)";
        }

        // Ongoing only while downloads run, so a paused progress notification can be swiped away.
        return buildNotification(
                iconResId,
                contentIntent,
                message,
                title,
                100,
                progress,
                indeterminate,
                /* ongoing= */ !downloadManager.getDownloadsPaused(),
                /* showWhen= */ false);
    }

    /**
     * Actions other than the two registered ones are ignored; each command asks the download
     * service to run in the foreground.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_PAUSE_DOWNLOADS.equals(action)) {
            DownloadService.sendPauseDownloads(context, ExoDownloadService.class, /* foreground= */ true);
        } else if (ACTION_RESUME_DOWNLOADS.equals(action)) {
            DownloadService.sendResumeDownloads(context, ExoDownloadService.class, /* foreground= */ true);
        }
    }
}
