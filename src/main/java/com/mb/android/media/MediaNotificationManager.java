/*
 * Shows a foreground media notification for the MediaService's session and keeps it in step with
 * that session. startNotification reads the controller's playback state and metadata, registers
 * this object as a controller callback on the main looper, and puts the service in the foreground
 * with a freshly built notification. stopNotification undoes those steps. While the notification
 * is started, every playback-state or metadata change rebuilds the whole notification through
 * createNotification and reposts it under the same id, and a null, stopped or none state tears it
 * down. The started flag guards both entry points, so repeated start or stop calls do nothing.
 */
package com.mb.android.media;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationCompat;
import androidx.media.session.MediaButtonReceiver;

import com.mb.android.MainActivity;
import com.mb.android.R;
import com.mb.android.model.logging.ILogger;

/**
 * Keeps a media notification for the service's session while it plays, with previous,
 * play/pause, next and stop, and keeps the service in the foreground while it shows.
 */
public class MediaNotificationManager extends MediaControllerCompat.Callback {

    /**
     * Channel for the notification, created on first build on Android O and later.
     */
    private static final String CHANNEL_ID = "com.mb.android.media.playback";
    /**
     * One id shared by startForeground, notify and cancel, so each update replaces the same
     * notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 412;

    private final MediaService service;
    private final ILogger logger;
    /**
     * Built from the service's session token, so the service must already have its session token
     * when this class is constructed.
     */
    private final MediaControllerCompat controller;
    private final NotificationManager notificationManager;
    /**
     * True from a successful startNotification until stopNotification; the callbacks repost only
     * while it is set.
     */
    private boolean started;

    public MediaNotificationManager(MediaService service, ILogger logger) throws RemoteException {
        this.service = service;
        this.logger = logger;
        controller = new MediaControllerCompat(service, service.getSessionToken());
        notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Shows the notification while something plays or is paused; with force it shows at once.
     */
    public void startNotification(boolean force) {
        if (started) {
            return;
        }
        PlaybackStateCompat state = controller.getPlaybackState();
        // Buffering counts as active alongside playing and paused, so a track that is still
        // loading already gets the notification.
        boolean active = state != null && (state.getState() == PlaybackStateCompat.STATE_PLAYING
                || state.getState() == PlaybackStateCompat.STATE_PAUSED
                || state.getState() == PlaybackStateCompat.STATE_BUFFERING);
        // Without force, both an active state and metadata are needed; for example, playing with
        // no metadata yet returns without showing anything.
        if (!force && !(active && controller.getMetadata() != null)) {
            return;
        }
        // Callbacks arrive on the main thread, whichever thread publishes the state.
        controller.registerCallback(this, new Handler(Looper.getMainLooper()));
        // startForeground posts the notification and promotes the service in one call.
        service.startForeground(NOTIFICATION_ID, createNotification());
        started = true;
        logger.Info("MediaNotificationManager: notification started");
    }

    public void stopNotification() {
        if (!started) {
            return;
        }
        started = false;
        controller.unregisterCallback(this);
        // Passing true also removes the foreground notification; the cancel below targets the same
        // id directly.
        service.stopForeground(true);
        notificationManager.cancel(NOTIFICATION_ID);
    }

    @Override
    public void onPlaybackStateChanged(PlaybackStateCompat state) {
        // A null, stopped or none state ends the notification; if it was never started,
        // stopNotification returns at once.
        if (state == null || state.getState() == PlaybackStateCompat.STATE_STOPPED || state.getState() == PlaybackStateCompat.STATE_NONE) {
            stopNotification();
        } else if (started) {
            // Any other state reposts only when started, so a pause that comes before
            // startNotification shows nothing.
            notificationManager.notify(NOTIFICATION_ID, createNotification());
        }
    }

    @Override
    public void onMetadataChanged(MediaMetadataCompat metadata) {
        if (started) {
            notificationManager.notify(NOTIFICATION_ID, createNotification());
        }
    }

    private Notification createNotification() {
        // The channel is created only once; low importance keeps updates silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    service.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }

        PlaybackStateCompat state = controller.getPlaybackState();
        // Only STATE_PLAYING gets the pause button; paused, buffering and every other state get
        // play.
        boolean playing = state != null && state.getState() == PlaybackStateCompat.STATE_PLAYING;
        MediaMetadataCompat metadata = controller.getMetadata();
        MediaDescriptionCompat description = metadata == null ? null : metadata.getDescription();

        Intent openApp = new Intent(service, MainActivity.class);
        // Tapping the notification opens MainActivity; request code 0 with FLAG_UPDATE_CURRENT
        // reuses one pending intent and refreshes it.
        PendingIntent contentIntent = PendingIntent.getActivity(service, 0, openApp,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The actions sit at indices 0 previous, 1 play/pause, 2 next and 3 stop, so the compact
        // view's 0, 1, 2 leave stop to the expanded view. Dismissing the notification sends
        // ACTION_STOP through the delete intent.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(service, CHANNEL_ID)
                .setSmallIcon(R.drawable.icon_white)
                .setContentIntent(contentIntent)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true)
                .setDeleteIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(service, PlaybackStateCompat.ACTION_STOP))
                .addAction(android.R.drawable.ic_media_previous, "Previous",
                        MediaButtonReceiver.buildMediaButtonPendingIntent(service, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS))
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play, playing ? "Pause" : "Play",
                        MediaButtonReceiver.buildMediaButtonPendingIntent(service, PlaybackStateCompat.ACTION_PLAY_PAUSE))
                .addAction(android.R.drawable.ic_media_next, "Next",
                        MediaButtonReceiver.buildMediaButtonPendingIntent(service, PlaybackStateCompat.ACTION_SKIP_TO_NEXT))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Stop",
                        MediaButtonReceiver.buildMediaButtonPendingIntent(service, PlaybackStateCompat.ACTION_STOP))
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(service.getSessionToken())
                        .setShowActionsInCompactView(0, 1, 2));

        // Without metadata, the notification carries no title, text or large icon.
        if (description != null) {
            builder.setContentTitle(description.getTitle())
                    .setContentText(description.getSubtitle())
                    .setLargeIcon(description.getIconBitmap());
        }
        return builder.build();
    }
}
