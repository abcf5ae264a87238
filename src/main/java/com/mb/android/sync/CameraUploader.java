/*
 * Uploads local camera-roll photos and videos that the current server has not yet received.
 * uploadCameraRoll stores the callback and asks the ApiClient for a reachable server URL. It then
 * fetches this device's upload history from the CameraUploads endpoint, filters the local media
 * against that history, and hands each remaining file to the upload manager. cancelUploads sets
 * the isCancelled flag, which is checked after each asynchronous step so that a cancelled run
 * stops without further callbacks.
 */
package com.mb.android.sync;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import com.mb.android.AndroidAppHost;
import com.mb.android.apiinteraction.ApiClient;
import com.mb.android.apiinteraction.RequestHelper;
import com.mb.android.apiinteraction.Response;
import com.mb.android.apiinteraction.http.HttpRequest;
import com.mb.android.model.apiclient.ConnectionMode;
import com.mb.android.model.apiclient.ServerInfo;
import com.mb.android.model.devices.ContentUploadHistory;
import com.mb.android.model.devices.LocalFileInfo;
import com.mb.android.model.logging.ILogger;
import com.mb.android.model.serialization.IJsonSerializer;

import java.util.ArrayList;

public class CameraUploader {

    private final AndroidAppHost appHost;
    private final Context context;
    private final ILogger logger;
    private final ApiClient apiClient;
    private final AndroidUploadManager uploadManager;
    private final IJsonSerializer jsonSerializer;
    private final CameraRoll cameraRoll;

    public interface Callback {
        void onSuccess();

        void onFailure();
    }

    /**
     * Set only by cancelUploads and never reset, so once it is set, later uploadCameraRoll runs on
     * this instance also skip history processing and uploads.
     */
    private boolean isCancelled;
    private Callback callback;

    public CameraUploader(ApiClient apiClient,
                          AndroidUploadManager uploadManager,
                          AndroidAppHost appHost,
                          CameraRoll cameraRoll,
                          IJsonSerializer jsonSerializer,
                          Context context,
                          ILogger logger) {
        this.context = context;
        this.logger = logger;
        this.apiClient = apiClient;
        this.uploadManager = uploadManager;
        this.appHost = appHost;
        this.cameraRoll = cameraRoll;
        this.jsonSerializer = jsonSerializer;
    }

    /**
     * Cancels queued uploads for this client's server, then marks the run cancelled and reports
     * failure. Callbacks arriving afterwards see the flag and return without a second report.
     * Relies on uploadCameraRoll having stored a callback first.
     */
    public void cancelUploads() {

        AndroidUploadManager.cancelUploadsForServer(apiClient.getServerId());
        isCancelled = true;
        callback.onFailure();
    }

    public String getUploadServerId() {
        return apiClient.getServerId();
    }

    /**
     * Stores the callback in the field so later steps and cancelUploads report to the same object;
     * each call replaces the previous one.
     */
    public void uploadCameraRoll(final Callback callback) {

        this.callback = callback;

        apiClient.determineServerUrl(new ApiClient.ConnectionCallback() {

            @Override
            public void onServerConnectionFailed(ServerInfo serverInfo) {

                logger.Info("Failed to reach server '%s' for camera upload", serverInfo.getName());
                callback.onFailure();
            }

            @Override
            public void onUrlDetermined(ServerInfo serverInfo, String url, ConnectionMode mode) {

                onAfterServerUrlDetermined(serverInfo, url);
            }
        });
    }

    private void onAfterServerUrlDetermined(final ServerInfo serverInfo, final String serverUrl) {

        fetchCameraUploadHistory(serverUrl, serverInfo.getAccessToken(), new Response<String>() {

            @Override
            public void onError(Exception ex) {

                // As in onResponse, cancelUploads has already reported failure.
                if (isCancelled) {
                    return;
                }

                logger.Error("Failed to fetch camera upload history for server '%s' device '%s'", serverUrl, appHost.getDeviceId());
                callback.onFailure();
            }

            @Override
            public void onResponse(String response) {

                if (isCancelled) {
                    return;
                }

                final AppSettings settings = new AppSettings(context);
                // Passes a null folder list when the all-folders setting is on, otherwise the
                // configured folder list.
                final String[] cameraUploadFolders = settings.getCameraUploadAllFolders() ? null : settings.getCameraUploadFolders();

                ContentUploadHistory uploadHistory = jsonSerializer.DeserializeFromString(response, ContentUploadHistory.class);
                ArrayList<LocalFileInfo> localFiles = cameraRoll.getLocalPhotos(cameraUploadFolders);
                // Photos and videos are merged into one list so a single pass checks both against
                // the history.
                localFiles.addAll(cameraRoll.getLocalVideos(cameraUploadFolders));
                ArrayList<LocalFileInfo> uploadedFiles = uploadHistory.getFilesUploaded();
                ArrayList<LocalFileInfo> filesToUpload = getFilesToUpload(localFiles, uploadedFiles);

                logger.Info("Found %d images uploaded for server '%s' device '%s'", uploadedFiles.size(), serverUrl, appHost.getDeviceId());
                logger.Info("Found %d images to upload", filesToUpload.size());

                uploadFiles(serverInfo.getId(), filesToUpload, serverUrl, serverInfo.getAccessToken());
            }
        });
    }

    /**
     * Requests the history as a raw string for this device; the access token is applied through
     * the request headers, and the result or error goes to the given Response.
     */
    private void fetchCameraUploadHistory(final String serverUrl, final String accessToken, final Response<String> callback) {

        String deviceId = appHost.getDeviceId();

        String url = Uri.parse(serverUrl + "/emby/Devices/CameraUploads")
                .buildUpon()
                .appendQueryParameter("DeviceId", deviceId)
                .build()
                .toString();

        HttpRequest request = new HttpRequest();
        request.setUrl(url);
        request.setRequestContentType("application/json");

        ApiClient.setRequestHeaders(request, context, accessToken);

        RequestHelper.getString(context, request, logger, callback);
    }

    /**
     * Each file is queued with the upload manager, and success is reported once all are queued,
     * not when the transfers finish. Cancellation is checked only once, before the loop, and an
     * empty list still reports success.
     */
    private void uploadFiles(String serverId, ArrayList<LocalFileInfo> localFiles, String serverUrl, String accessToken) {

        String deviceId = appHost.getDeviceId();

        if (isCancelled) {
            return;
        }

        for (LocalFileInfo file : localFiles) {

            String filename = file.getName();

            // The Id is the encoded file URI, one of the two forms getFilesToUpload checks, so a
            // file sent under this Id is skipped once the history lists it. Here the token travels
            // as the api_key query parameter.
            String uploadUrl = Uri.parse(serverUrl + "/emby/Devices/CameraUploads")
                    .buildUpon()
                    .appendQueryParameter("DeviceId", deviceId)
                    .appendQueryParameter("Name", filename)
                    .appendQueryParameter("Album", "Camera Roll")
                    .appendQueryParameter("Id", getUploadId(file.getUri().toString()))
                    .appendQueryParameter("api_key", accessToken)
                    .build()
                    .toString();

            uploadManager.uploadFile(serverId, file, uploadUrl);
        }

        callback.onSuccess();
    }

    // Id sent to the server for a local file: Base64 of the value with a "1" suffix
    private String getUploadId(String id) {

        return Base64.encodeToString((id + "1").getBytes(), Base64.DEFAULT);
    }

    /**
     * Returns true if any history entry's id equals either encoded form. An empty list gives
     * false, and an entry with a null id fails to match instead of throwing.
     */
    private boolean fileListContainsId(ArrayList<LocalFileInfo> list, String idUploadId, String uriUploadId) {

        for (LocalFileInfo file : list) {
            if (idUploadId.equals(file.getId()) || uriUploadId.equals(file.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps only local files whose encoded id and encoded URI both miss the history, so a file
     * recorded under either form is skipped. Local order is preserved. Each local file scans the
     * whole history, so the cost grows with the product of the two list sizes.
     */
    private ArrayList<LocalFileInfo> getFilesToUpload(ArrayList<LocalFileInfo> localFiles, ArrayList<LocalFileInfo> uploadedFiles) {

        ArrayList<LocalFileInfo> returnList = new ArrayList<>();

        for (LocalFileInfo file : localFiles) {
            if (!fileListContainsId(uploadedFiles, getUploadId(file.getId()), getUploadId(file.getUri().toString()))) {
                returnList.add(file);
            }
        }

        return returnList;
    }
}
