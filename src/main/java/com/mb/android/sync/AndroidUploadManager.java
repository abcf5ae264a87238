/*
 * Starts binary file uploads through the upload service library and tracks them to report combined
 * progress. The constructor registers a notification handler factory that builds an
 * UploadNotificationManager and returns this object, so the service's task callbacks arrive here.
 * uploadFile seeds activeUploads with an entry for each started upload. onProgress refreshes that
 * entry, onSuccess moves it to completedUploads, and onCompleted and onError drop it. After each
 * change, reportProgress sums bytes across both maps, can broadcast a JavaScript progress call,
 * and updates notifications. Once nothing is active, it shows a completion notice and clears the
 * completed set.
 */
package com.mb.android.sync;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mb.android.model.devices.LocalFileInfo;
import com.mb.android.model.logging.ILogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.gotev.uploadservice.UploadService;
import net.gotev.uploadservice.UploadServiceConfig;
import net.gotev.uploadservice.data.UploadInfo;
import net.gotev.uploadservice.data.UploadNotificationConfig;
import net.gotev.uploadservice.network.ServerResponse;
import net.gotev.uploadservice.observer.task.UploadTaskObserver;
import net.gotev.uploadservice.protocols.binary.BinaryUploadRequest;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AndroidUploadManager implements UploadTaskObserver {

    private final Context context;
    private final ILogger logger;

    /**
     * Set only when the upload service calls the factory registered in the constructor.
     * reportProgress and onStart use it without a null check.
     */
    private UploadNotificationManager notificationManager;

    /**
     * Both maps are keyed by upload ID. An entry moves from activeUploads to completedUploads on
     * success, and completedUploads is emptied once no upload is active, so each batch's counts
     * start again from zero.
     */
    private final HashMap<String, UploadInfo> activeUploads = new HashMap<>();
    private final HashMap<String, UploadInfo> completedUploads = new HashMap<>();

    public AndroidUploadManager(Context appContext, final ILogger logger) {
        this.context = appContext;
        this.logger = logger;

        // The factory stores the manager it builds in notificationManager and hands back this
        // instance as the task observer. That is how the callback methods below receive upload
        // events.
        UploadServiceConfig.setNotificationHandlerFactory(service -> {
            notificationManager = new UploadNotificationManager(service, logger);
            return this;
        });
    }

    public static void cancelAllUploads() {
        UploadService.stopAllUploads();
    }

    /**
     * uploadFile builds IDs as prefix, dash, path, so a plain prefix test selects a server's
     * tasks. For example, id "srv1" matches "srv1-P", and it would also match "srv10-P". A null or
     * empty id cancels nothing instead of matching every task. All matching IDs are gathered
     * before any is stopped.
     */
    public static void cancelUploadsForServer(String id) {
        if (id != null && !id.isEmpty()) {
            List<String> uploadIds = UploadService.getTaskList();
            ArrayList<String> uploadIdsToCancel = new ArrayList<>();
            for (String uploadId : uploadIds) {
                if (uploadId.startsWith(id)) {
                    uploadIdsToCancel.add(uploadId);
                }
            }
            for (String uploadId : uploadIdsToCancel) {
                UploadService.stopUpload(uploadId);
            }
        }
    }

    private ArrayList<UploadInfo> getAllUploads() {
        ArrayList<UploadInfo> allUploadInfo = new ArrayList<>();
        allUploadInfo.addAll(activeUploads.values());
        allUploadInfo.addAll(completedUploads.values());
        return allUploadInfo;
    }

    /**
     * Every upload gets a fresh config on the same fixed channel ID.
     */
    private UploadNotificationConfig getNotificationConfig(String uploadId) {
        return new UploadNotificationConfig("com.emby.cameraUploadChannel");
    }

    private void reportProgress() {
        ArrayList<UploadInfo> allUploadInfo = getAllUploads();

        // The setting is read from preferences on every call, so toggling it takes effect on the
        // next progress event. Notifications are updated either way.
        boolean progressEnabled = new AppSettings(context).getCameraUploadProgressEnabled();

        if (progressEnabled) {
            long totalBytes = 0;
            long uploadedBytes = 0;
            for (UploadInfo info : allUploadInfo) {
                totalBytes += info.getTotalBytes();
                uploadedBytes += info.getUploadedBytes();
            }

            int total = allUploadInfo.size();

            // A failed upload is removed from activeUploads without entering completedUploads, so
            // it drops out of both total and the byte sums.
            int completed = completedUploads.size();

            // The percentage is weighted by bytes across all tracked uploads. For example, 50 of
            // 200 bytes gives 25.0. Zero total bytes gives 0 instead of dividing by zero.
            double progressPercentage = totalBytes == 0 ? 0 : (uploadedBytes * 100d) / totalBytes;

            // Locale.US keeps the decimal separator a dot in the generated script whatever the
            // device locale. The window.CameraUpload check makes the script do nothing on pages
            // that lack that object.
            String cmd = String.format(Locale.US, "if(window.CameraUpload){window.CameraUpload.onProgress(%d,%d,%f);}", total, completed, progressPercentage);

            // The script text is delivered in-process as the "message" extra of a local broadcast
            // with this action.
            Intent intent = new Intent("com.mb.android.ACTION_SEND_MESSAGE");
            intent.putExtra("message", cmd);

            LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
        }

        notificationManager.showProgressNotification(allUploadInfo);

        // The completion notice appears only when the last active upload finishes and at least one
        // upload succeeded. Clearing completedUploads afterwards keeps the notice from repeating
        // and resets the counts for the next batch.
        if (activeUploads.isEmpty() && !completedUploads.isEmpty()) {
            notificationManager.showCompletedNotification(allUploadInfo);
            completedUploads.clear();
        }
    }

    @Override
    public void onCompleted(@NotNull UploadInfo info, int notificationId, @Nullable UploadNotificationConfig uploadNotificationConfig) {
        // If onSuccess already removed this entry, remove returns null and no second report is
        // made.
        if (activeUploads.remove(info.getUploadId()) != null) {
            reportProgress();
        }
    }

    @Override
    public void onError(@NotNull UploadInfo info, int notificationId, @Nullable UploadNotificationConfig uploadNotificationConfig, @NotNull Throwable throwable) {
        logger.ErrorException("Error uploading file", throwable);

        if (activeUploads.remove(info.getUploadId()) != null) {
            reportProgress();
        }
    }

    @Override
    public void onProgress(@NotNull UploadInfo info, int notificationId, @Nullable UploadNotificationConfig uploadNotificationConfig) {
        // put adds uploads not seen before and replaces a seeded entry with the latest byte counts
        // from the service.
        activeUploads.put(info.getUploadId(), info);
        reportProgress();
    }

    @Override
    public void onStart(@NotNull UploadInfo info, int notificationId, @Nullable UploadNotificationConfig uploadNotificationConfig) {
        reportProgress();
        notificationManager.showProgressNotification(getAllUploads());
    }

    @Override
    public void onSuccess(@NotNull UploadInfo info, int notificationId, @Nullable UploadNotificationConfig uploadNotificationConfig, @NotNull ServerResponse serverResponse) {
        // Keeps the final byte counts from info, so a finished upload still adds to the byte
        // totals until the batch is cleared.
        completedUploads.put(info.getUploadId(), info);
        activeUploads.remove(info.getUploadId());
        reportProgress();
    }

    public void uploadFile(String uploadPrefix, LocalFileInfo file, String serverUrl) {
        // Delegates with an empty header map, so only Content-Type is added.
        uploadFile(uploadPrefix, file, serverUrl, new HashMap<String, String>());
    }

    public void uploadFile(String uploadPrefix, LocalFileInfo file, String serverUrl, HashMap<String, String> headers) {

        logger.Info("AndroidUploadManager uploading file '%s' to url '%s'", file.getName(), serverUrl);

        // The URI string is both the file to upload and the suffix of the upload ID. For example,
        // prefix "srv1" and path P give ID "srv1-P".
        String filePath = file.getUri().toString();

        try {
            // Fixed-length streaming mode is switched off for this request.
            BinaryUploadRequest upload = (BinaryUploadRequest)
                    new BinaryUploadRequest(context, serverUrl)
                            .setUploadID(uploadPrefix + "-" + filePath)
                            .setFileToUpload(filePath)
                            .addHeader("Content-Type", file.getMimeType())
                            .setNotificationConfig(id -> getNotificationConfig(id))
                            .setUsesFixedLengthStreamingMode(false);

            for (Map.Entry<String, String> header : headers.entrySet()) {
                upload.addHeader(header.getKey(), header.getValue());
            }

            // The ID returned by startUpload, not the locally built one, keys the tracking entry.
            String uploadId = upload.startUpload();
            // Seeds an entry holding the file size, so the upload counts as active and adds to
            // totals before its first progress callback.
            activeUploads.put(uploadId, new UploadInfo(uploadId, 0L, 0L, file.getSize(), 0));

        } catch (Exception exc) {
            // A failure to build or start the request is logged and not rethrown. No tracking
            // entry is added, so the file never appears in progress totals.
            logger.ErrorException("AndroidUploadManager %s", exc, exc.getMessage());
        }
    }
}
