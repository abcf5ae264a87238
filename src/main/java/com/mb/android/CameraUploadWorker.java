/*
 * Uploads the device camera roll to each configured server in the background and gives WorkManager
 * one result once every server has answered. startWork reads server ids from settings, keeps those
 * that have a client and credentials, and starts one CameraUploader per server. Each uploader's
 * callback bumps shared success and error counters, and the callback that brings their total up to
 * the server count finishes the work through onSuccess or onFailure. Both exits release the
 * optional wake lock and queue the next trigger for runs started by a content URI change. A
 * cancellation listener stops uploads for servers removed from settings, then takes the failure
 * path.
 */
package com.mb.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;
import com.mb.android.apiinteraction.ApiClient;
import com.mb.android.apiinteraction.android.ConnectionManager;
import com.mb.android.apiinteraction.android.GsonJsonSerializer;
import com.mb.android.logging.AppLogger;
import com.mb.android.model.logging.ILogger;
import com.mb.android.sync.AndroidUploadManager;
import com.mb.android.sync.AppSettings;
import com.mb.android.sync.CameraRoll;
import com.mb.android.sync.CameraUploader;

import java.util.ArrayList;
import java.util.List;

public class CameraUploadWorker extends ListenableWorker {

    public static final String TAG = "EmbyCameraUpload";

    @NonNull
    final Context context;

    /**
     * Taken from the application object, so every worker shares one connection manager and its
     * per-server clients.
     */
    private final ConnectionManager connectionManager;
    
	/**
	 * Set at the start of the future body, before any call to onComplete, onFailure or onSuccess,
	 * which all log through it.
	 */
	private ILogger logger;

    /**
     * Number of servers that passed the credentials check, which is also the number of callbacks
     * needed to finish the work.
     */
    int nServers;
    /**
     * Shared by all uploader callbacks; once errors plus successes reach nServers, the last
     * callback decides the outcome. With 3 servers answering success, success, failure, the third
     * callback sees 1 + 2 >= 3 and takes the failure path.
     */
    int nErrors;
    int nSuccesses;

    /**
     * Created unheld in the constructor and acquired only for one manufacturer from API 23 up;
     * onComplete releases it if still held.
     */
    private final PowerManager.WakeLock wakeLock;

    @SuppressLint("InvalidWakeLockTag")
    public CameraUploadWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        this.context = context;
        // The cast requires the app's Application class to be MainApp.
        this.connectionManager = ((MainApp)context.getApplicationContext()).getConnectionManager();
        this.wakeLock = ((PowerManager)context.getApplicationContext().getSystemService(Context.POWER_SERVICE)).newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "AudioMix");
    }

    /**
     * Input flag set by the scheduler when the run came from a content URI change; if absent it
     * reads as false.
     */
    private boolean isContentTriggerWork() {
        return getInputData().getBoolean(AppJobScheduler.KEY_IS_CONTENT_URI_TRIGGER, false);
    }

    /**
     * Periodic runs are skipped in startWork while syncing is turned off in settings.
     */
    private Boolean isPeriodic() {
        return getInputData().getBoolean(AppJobScheduler.KEY_IS_PERIODIC, false);
    }

    @Override
    public void onStopped() {
        super.onStopped();
    }
    
    /**
     * Called first by both exit paths, so the lock is dropped before the result is delivered; the
     * isHeld check covers runs that never took it or whose timeout already ran out.
     */
    private void onComplete() {
       	if (this.wakeLock.isHeld()) {
       		logger.Info("Releasing Huawei wakelock");
       		this.wakeLock.release();
       	}
    }

    /**
     * Content-triggered runs are rescheduled and reported as success, so the trigger chain goes
     * on; only other runs report failure to WorkManager.
     */
    final void onFailure(CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer) {
    	logger.Info("CameraUploadWorker: Exit FAILED");
    	onComplete();
        if (isContentTriggerWork()) {
            rescheduleContentTriggerWork();
            completer.set(ListenableWorker.Result.success());
        } else {
            completer.set(ListenableWorker.Result.failure());
        }
    }

    /**
     * Always sets success; a content-triggered run first queues its next trigger.
     */
    final void onSuccess(CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer) {
    	logger.Info("CameraUploadWorker: Exit SUCCESS");
    	onComplete();
    	if (isContentTriggerWork()) {
    		rescheduleContentTriggerWork();
    	}
        completer.set(ListenableWorker.Result.success());
    }

    private void rescheduleContentTriggerWork() {
        logger.Info("CameraUploadWorker: Job was triggered from content uri change, rescheduling...");
        // Below API 24 nothing is rescheduled; APPEND puts the new work after any pending work
        // under the same TAG.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            AppJobScheduler.scheduleContentUriTriggerWork(context, CameraUploadWorker.class, TAG, true, ExistingWorkPolicy.APPEND);
    }

    @NonNull
    @Override
    public ListenableFuture<ListenableWorker.Result> startWork() {
        // The string the lambda returns is only a debug label for the future; the real result goes
        // through completer, often later from an uploader callback.
        return CallbackToFutureAdapter.getFuture(completer -> {
            logger = AppLogger.getLogger(CameraUploadWorker.this.context);
            
            // Prevents from running a periodic job if the service has been disabled
            if (isPeriodic() && !new AppSettings(CameraUploadWorker.this.context).getSyncActive()) {
                // Returns before logging or taking the wake lock, so there is nothing to release.
                completer.set(ListenableWorker.Result.success());
                return "Camera Upload";
            }

            logger.Info("CameraUploadWorker: Start executing job.");
            
            // Acquire the Huawei wakelock if needed
            if(Build.MANUFACTURER.equals("Huawei") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            	logger.Info("Acquiring Huawei wakelock");
            	// The timeout lets the lock lapse by itself if no uploader callback ever finishes
            	// the work.
            	wakeLock.acquire(240000L); //4 minutes max
            }
            // Kept so the cancellation listener can reach each uploader.
            final List<CameraUploader> cameraUploaders = new ArrayList<>();
            List<ApiClient> apiClients = new ArrayList<>();

            // Find servers from settings
            String[] cameraUploadServers = new AppSettings(CameraUploadWorker.this.context).getCameraUploadServers();
            logger.Info("Found %d server(s) for camera upload", cameraUploadServers.length);
            // With no servers configured the run ends as success, which still reschedules a
            // content trigger.
            if (cameraUploadServers.length == 0) {
				onSuccess(completer);
                return "Camera Upload";
            }

            // Filled the list of the ApiClients to use for the file upload (one per server)
            for (String serverId : cameraUploadServers) {
                ApiClient apiClient = this.connectionManager.getApiClient(serverId);

                // Servers with no client or no saved credentials are dropped; for ids A, B, C
                // where only B lacks credentials, nServers becomes 2.
                if (apiClient != null && apiClient.getServerCredentials() != null) {
                    apiClients.add(apiClient);
                }
            }

            nServers = apiClients.size();
            if (nServers == 0) {
                logger.Info("Could not find credentials for camera upload servers");
				onSuccess(completer);
                return "Camera Upload";
            }

			// One upload manager, app host, camera roll and serializer are shared by all uploaders
			// created below.
			AndroidUploadManager uploadManager = new AndroidUploadManager(context, logger);		
			AndroidAppHost appHost = new AndroidAppHost(context, logger);
			CameraRoll cameraRoll = new CameraRoll(context);
			GsonJsonSerializer jsonSerializer = new GsonJsonSerializer();

            for (ApiClient apiClient : apiClients) {
                CameraUploader uploader = new CameraUploader(apiClient, uploadManager, appHost, cameraRoll, jsonSerializer, context, logger);

                cameraUploaders.add(uploader);
                // Callbacks may arrive after startWork has returned; the counters tie them back to
                // this one completer.
                uploader.uploadCameraRoll(new CameraUploader.Callback() {
                    @Override
                    public void onFailure() {
                        if (++nErrors + nSuccesses >= nServers) {
                            CameraUploadWorker.this.onFailure(completer);
                        }
                    }

                    @Override
                    public void onSuccess() {
                        if (++nSuccesses + nErrors >= nServers) {
                            CameraUploadWorker.this.onSuccess(completer);
                        }
                    }

                });
            }

            // Cancellation stops uploads only for servers no longer in settings; uploaders for
            // servers still configured keep running. Runnable::run runs the listener on the thread
            // that cancels the future.
            completer.addCancellationListener(new Runnable() {
                @Override
                public void run() {
                    logger.Info("CameraUploadWorker: Job was canceled. Stopping...");
                    String[] currentServers = new AppSettings(context).getCameraUploadServers();

                    for (CameraUploader cameraUploader : cameraUploaders) {
                        if (!containsServer(currentServers, cameraUploader.getUploadServerId())) {
                            cameraUploader.cancelUploads();
                        }
                    }
                    // Ends through the failure path, so a content-triggered run is still
                    // rescheduled and reported as success.
                    onFailure(completer);
                }

                // Linear search using equals; if settings now list no servers, every uploader is
                // cancelled.
                private boolean containsServer(String[] elements, String server) {
                    for (String element : elements) {
                        if (element.equals(server)) {
                            return true;
                        }
                    }
                    return false;
                }
			}, Runnable::run);
            return "Camera Upload"; 
        });
    }
}
