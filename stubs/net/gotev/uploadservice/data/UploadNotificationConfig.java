/*
 * Stand-in (upload service library, see UploadServiceConfig): the notification channel of an
 * upload.
 */
package net.gotev.uploadservice.data;

public class UploadNotificationConfig {

    private final String notificationChannelId;

    public UploadNotificationConfig(String notificationChannelId) {
        this.notificationChannelId = notificationChannelId;
    }

    public String getNotificationChannelId() {
        return notificationChannelId;
    }
}
