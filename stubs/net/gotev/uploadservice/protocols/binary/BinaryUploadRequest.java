/*
 * Stand-in (upload service library, see UploadServiceConfig): an upload of one file's bytes as
 * the request body, run by UploadService.
 */
package net.gotev.uploadservice.protocols.binary;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import net.gotev.uploadservice.UploadService;
import net.gotev.uploadservice.data.UploadNotificationConfig;

import java.util.ArrayList;
import java.util.UUID;
import java.util.function.Function;

public class BinaryUploadRequest {

    private final Context context;
    private final String serverUrl;
    private String uploadId = UUID.randomUUID().toString();
    private String file;
    private final ArrayList<String> headers = new ArrayList<>();
    private Function<String, UploadNotificationConfig> notificationConfig;

    public BinaryUploadRequest(Context context, String serverUrl) {
        this.context = context;
        this.serverUrl = serverUrl;
    }

    public BinaryUploadRequest setUploadID(String uploadId) {
        this.uploadId = uploadId;
        return this;
    }

    /**
     * A content uri or a file path.
     */
    public BinaryUploadRequest setFileToUpload(String file) {
        this.file = file;
        return this;
    }

    public BinaryUploadRequest addHeader(String name, String value) {
        headers.add(name);
        headers.add(value);
        return this;
    }

    public BinaryUploadRequest setNotificationConfig(Function<String, UploadNotificationConfig> notificationConfig) {
        this.notificationConfig = notificationConfig;
        return this;
    }

    /**
     * The body is always streamed in chunks; a fixed length is not needed.
     */
    public BinaryUploadRequest setUsesFixedLengthStreamingMode(boolean fixedLength) {
        return this;
    }

    /**
     * Hands the upload to UploadService and returns its id.
     */
    public String startUpload() {
        Intent intent = new Intent(context, UploadService.class);
        intent.putExtra(UploadService.EXTRA_ID, uploadId);
        intent.putExtra(UploadService.EXTRA_URL, serverUrl);
        intent.putExtra(UploadService.EXTRA_FILE, file);
        intent.putExtra(UploadService.EXTRA_HEADERS, headers.toArray(new String[0]));
        if (notificationConfig != null) {
            intent.putExtra(UploadService.EXTRA_CHANNEL, notificationConfig.apply(uploadId).getNotificationChannelId());
        }
        ContextCompat.startForegroundService(context, intent);
        return uploadId;
    }
}
