/*
 * Schedules and cancels WorkManager jobs as unique work. Each job name is the caller's tag plus a
 * suffix: -periodic, -onetime or -content_trigger, so each kind of job for one tag is either
 * replaced or kept according to its policy rather than duplicated. Every request gets its network
 * constraints from AppSettings, and the uploadPhotos flag decides whether the camera-upload or the
 * sync Wi-Fi-only setting applies. Each request also carries input-data flags that the worker
 * reads to learn how it was started, and every call logs what it scheduled or cancelled.
 */
package com.mb.android;

import android.content.Context;
import android.os.Build;
import android.provider.MediaStore;

import androidx.annotation.RequiresApi;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.mb.android.logging.AppLogger;
import com.mb.android.model.logging.ILogger;
import com.mb.android.sync.AppSettings;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public class AppJobScheduler {

    /**
     * Input-data keys; AppSyncWorker reads KEY_IS_PERIODIC to tell periodic runs from other runs.
     */
    public static final String KEY_IS_PERIODIC = "is_work_periodic";
    public static final String KEY_IS_CONTENT_URI_TRIGGER = "is_content_uri_trigger";

    /**
     * The class offers static helpers only and cannot be instantiated.
     */
    private AppJobScheduler() {
    }

    /**
     * When the flag is true, this schedules instead of cancelling: on API 24 and up it re-enqueues
     * the camera-upload content-trigger work with REPLACE, and below API 24 it does nothing. When
     * the flag is false, it cancels the unique work named workTagBase plus "-content_trigger".
     */
    public static void cancelContentTriggerWork(
            Context context,
            String workTagBase,
            boolean scheduleDefaultContentUriTriggerJob
    ) {
        if (scheduleDefaultContentUriTriggerJob) {
            // Content URI triggers require API 24
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                scheduleContentUriTriggerWork(context, CameraUploadWorker.class, "EmbyCameraUpload", true, ExistingWorkPolicy.REPLACE);
            }
        } else {
            // Must build the same name that scheduleContentUriTriggerWork uses; for example, tag
            // "X" gives "X-content_trigger".
            String workTag = workTagBase + "-content_trigger";
            WorkManager workManager = WorkManager.getInstance(context);
            ILogger logger = AppLogger.getLogger(context);

            workManager.cancelUniqueWork(workTag);
            logger.Info("Cancelling content trigger work '%s'", workTagBase);
        }
    }

    public static void cancelOneTimeWork(
            Context context,
            String workTagBase
    ) {
        // Must match the name that scheduleOneTimeWork enqueues under.
        String workTag = workTagBase + "-onetime";
        WorkManager workManager = WorkManager.getInstance(context);
        ILogger logger = AppLogger.getLogger(context);

        workManager.cancelUniqueWork(workTag);
        logger.Info("Cancelling one time work '%s'", workTagBase);
    }

    public static void createOrUpdatePeriodicWork(
            Context context,
            Class<? extends ListenableWorker> workerClass,
            String tagBase,
            Boolean uploadPhotos
    ) {
        String workTag = tagBase + "-periodic";
        WorkManager workManager = WorkManager.getInstance(context);
        ILogger logger = AppLogger.getLogger(context);

        // Repeats at WorkManager's minimum periodic interval of 15 minutes and marks itself
        // periodic in its input data.
        PeriodicWorkRequest jobWork = new PeriodicWorkRequest.Builder(
                workerClass,
                PeriodicWorkRequest.MIN_PERIODIC_INTERVAL_MILLIS,
                TimeUnit.MILLISECONDS
        ).setConstraints(getConstraints(context, uploadPhotos)).setInputData(
                new Data.Builder()
                        .putBoolean(KEY_IS_PERIODIC, true)
                        .build()
        ).build();

        ExistingPeriodicWorkPolicy workPolicy = ExistingPeriodicWorkPolicy.REPLACE;

        // If the work can't be read, the policy stays REPLACE.
        List<WorkInfo> workInfoList = null;
        try {
            // get() blocks the calling thread until WorkManager returns the list.
            workInfoList = workManager.getWorkInfosForUniqueWork(workTag).get();
        } catch (ExecutionException | InterruptedException e) {
            logger.ErrorException("Failed to read periodic work '%s'", e, tagBase);
        }

        // Don't replace work that is currently running
        if (workInfoList != null) {
            // If any instance is RUNNING, KEEP leaves the running job untouched. Otherwise REPLACE
            // swaps in the new request, so the constraints just read from settings take effect.
            for (WorkInfo workInfo : workInfoList) {
                if (workInfo.getState() == WorkInfo.State.RUNNING) {
                    workPolicy = ExistingPeriodicWorkPolicy.KEEP;
                    break;
                }
            }
        }

        workManager.enqueueUniquePeriodicWork(
                workTag,
                workPolicy,
                jobWork
        );
        logger.Info("Scheduled periodic work '%s' with id = '%s'", tagBase, jobWork.getId());
    }

    private static Constraints getConstraints(Context context, Boolean uploadPhotos) {

        return getConstraintsBuilder(context, uploadPhotos).build();
    }

    /**
     * Charging is never required. The network type is UNMETERED when the relevant Wi-Fi-only
     * setting is on and CONNECTED otherwise. A null uploadPhotos throws when it is unboxed in the
     * if.
     */
    private static Constraints.Builder getConstraintsBuilder(Context context, Boolean uploadPhotos) {

        AppSettings settings = new AppSettings(context);

        Constraints.Builder constraintsBuilder = new Constraints.Builder().setRequiresCharging(false);

        if (uploadPhotos) {
            NetworkType networkType = settings.getCameraUploadOnlyOnWifi() ? NetworkType.UNMETERED : NetworkType.CONNECTED;
            constraintsBuilder.setRequiredNetworkType(networkType);
        } else {
            NetworkType networkType = settings.getSyncOnlyOnWifi() ? NetworkType.UNMETERED : NetworkType.CONNECTED;
            constraintsBuilder.setRequiredNetworkType(networkType);
        }

        return constraintsBuilder;
    }

    /**
     * Builds one-time work whose constraints add content-URI triggers on internal and external
     * image and video media; the true flag also fires on changes to descendant URIs. The request
     * is flagged as non-periodic and as content-triggered.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    public static void scheduleContentUriTriggerWork(Context context, Class<? extends ListenableWorker> workerClass, String tagBase, Boolean uploadPhotos, ExistingWorkPolicy policy) {
        String workTag = tagBase + "-content_trigger";
        WorkManager workManager = WorkManager.getInstance(context);
        ILogger logger = AppLogger.getLogger(context);

        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(workerClass).setConstraints(
                getConstraintsBuilder(context, uploadPhotos)
                        .addContentUriTrigger(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true)
                        .addContentUriTrigger(MediaStore.Images.Media.INTERNAL_CONTENT_URI, true)
                        .addContentUriTrigger(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true)
                        .addContentUriTrigger(MediaStore.Video.Media.INTERNAL_CONTENT_URI, true)
                        .build()
        ).setInputData(
                new Data.Builder()
                        .putBoolean(KEY_IS_PERIODIC, false)
                        .putBoolean(KEY_IS_CONTENT_URI_TRIGGER, true)
                        .build()
        ).build();

        // The caller's policy decides whether an existing trigger job with this name is replaced
        // or kept.
        workManager.enqueueUniqueWork(
                workTag,
                policy,
                work
        );
        logger.Info("Scheduled content uri trigger work '%s' with id = '%s'", tagBase, work.getId());
    }

    public static void scheduleOneTimeWork(
            Context context,
            Class<? extends ListenableWorker> workerClass,
            String tagBase,
            Boolean checkProgressOnly,
            Boolean uploadPhotos
    ) {
        String workTag = tagBase + "-onetime";
        WorkManager workManager = WorkManager.getInstance(context);
        ILogger logger = AppLogger.getLogger(context);

        // Passes checkProgressOnly to the worker as syncCheckProgressOnly; a null value throws
        // when unboxed for putBoolean.
        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(
                workerClass
        ).setConstraints(
                getConstraints(context, uploadPhotos)
        ).setInputData(
                new Data.Builder()
                        .putBoolean(KEY_IS_PERIODIC, false)
                        .putBoolean("syncCheckProgressOnly", checkProgressOnly)
                        .build()
        ).build();

        // Under KEEP, if unfinished one-time work with this name already exists, the new request
        // is dropped.
        workManager.enqueueUniqueWork(
                workTag,
                ExistingWorkPolicy.KEEP, work
        );
        logger.Info("Scheduled one time work '%s' with id = '%s'", tagBase, work.getId());
    }
}
