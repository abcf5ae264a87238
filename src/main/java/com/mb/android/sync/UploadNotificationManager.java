/*
 * Shows camera-upload notifications for a running Service. Each progress call rebuilds one
 * notification from the current collection of uploads and passes it to startForeground under a
 * fixed id, so it replaces the previous one and keeps the service in the foreground. Each
 * completion call posts a separate, dismissible notification under a new id. On Android O and
 * later the notification channel is created only while building a progress notification, so
 * completion notifications there rely on a progress call having come first.
 */
package com.mb.android.sync;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.mb.android.R;
import com.mb.android.model.logging.ILogger;

import java.util.Collection;
import java.util.Locale;

import net.gotev.uploadservice.data.UploadInfo;

class UploadNotificationManager {

    static final String CHANNEL_ID = "com.emby.cameraUploadChannel";

    private static final int FOREGROUND_NOTIFICATION_ID = 4120;

    /**
     * Static, so ids keep rising across instances. Post-increment hands out 4121, then 4122, and
     * so on, so completion notifications do not replace each other or the foreground one at 4120.
     */
    private static int nextNotificationId = 4121;

    private final Service service;
    private final NotificationManager notificationManager;
    private final Context context;
    private final ILogger logger;

    UploadNotificationManager(Service service, ILogger logger) {

        this.service = service;
        this.logger = logger;

        context = service.getApplicationContext();
        notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    void showProgressNotification(Collection<UploadInfo> uploadInfos) {
        service.startForeground(FOREGROUND_NOTIFICATION_ID, buildProgressNotification(uploadInfos));
    }

    void showCompletedNotification(Collection<UploadInfo> uploadInfos) {
        int notificationId = nextNotificationId++;
        notificationManager.notify(notificationId, buildCompletedNotification(uploadInfos));
    }

    private Notification buildCompletedNotification(Collection<UploadInfo> uploadInfos) {

        int totalUploads = uploadInfos.size();
        String description = String.format(Locale.US, "Uploaded %d items successfully", totalUploads);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);

        builder.setSmallIcon(R.drawable.icon_white);
        builder.setContentTitle("Emby Camera Upload");
        builder.setContentText(description);
        builder.setOngoing(false);

        return builder.build();
    }

    private Notification buildProgressNotification(Collection<UploadInfo> uploadInfos) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        }

        int totalUploads = uploadInfos.size();

        long totalUploadedBytes = 0;
        long totalBytes = 0;
        int totalProgress = 0;

        int completedUploads = 0;

        for (UploadInfo uploadInfo : uploadInfos) {
            // The percentage is the plain mean of per-upload percents, not weighted by size:
            // uploads at 100 and 50 give 75% and a title of "1 of 2".
            totalProgress += uploadInfo.getProgressPercent();

            if (uploadInfo.getProgressPercent() >= 100){
                completedUploads++;
            }

            totalUploadedBytes += uploadInfo.getUploadedBytes();
            totalBytes += uploadInfo.getTotalBytes();
        }

        // The last upload can end in an error, which leaves no upload to count.
        int completionPercentage = totalUploads == 0 ? 0 : totalProgress / totalUploads;

        String statusTitle = String.format(Locale.US, "Emby Camera Upload %d of %d", completedUploads, totalUploads);

        String statusText = completionPercentage + "%"
                + " (" + (int)(totalUploadedBytes / 1000000d) + " MB/" + (int)(totalBytes/ 1000000d) + " MB)";

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);

        builder.setSmallIcon(R.drawable.icon_white);
        builder.setContentTitle(statusTitle);
        builder.setContentText(statusText);
        builder.setProgress(100, completionPercentage, false);
        // Ongoing keeps the notification from being swiped away until the mean reaches 100.
        builder.setOngoing(completionPercentage < 100);

        return builder.build();
    }


    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createNotificationChannel()
    {

        CharSequence name = "Emby Upload Notifications";

        // Created only when absent, so repeated progress updates reuse one channel; the null sound
        // makes it silent.
        if(notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel mChannel = new NotificationChannel(
                    CHANNEL_ID,
                    name,
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            mChannel.setSound(null, null);
            notificationManager.createNotificationChannel(mChannel);
        }
    }
}
