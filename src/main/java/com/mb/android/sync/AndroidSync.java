/*
 * Gives JavaScript running in a WebView a small bridge for logging and for starting background
 * work. Log calls go to the injected ILogger at info or error level, and the upload and sync calls
 * queue one-time jobs through AppJobScheduler with the stored context.
 */
package com.mb.android.sync;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.mb.android.AppJobScheduler;
import com.mb.android.AppSyncWorker;
import com.mb.android.CameraUploadWorker;
import com.mb.android.model.logging.ILogger;

public class AndroidSync {
    private ILogger logger;
    private Context context;
    public AndroidSync(ILogger logger, Context context){
        this.logger = logger;
        this.context = context;
    }

    @JavascriptInterface
    public void log(String msg){
        logger.Info(msg);
    }

    @JavascriptInterface
    public void logerror(String msg){
        logger.Error(msg);
    }

    @JavascriptInterface
    public void onCompleted() {
        onCompletedInternal();
    }
    public void onCompletedInternal(){

    }


    @JavascriptInterface
    public void startCameraUpload() {
        AppJobScheduler.scheduleOneTimeWork(context, CameraUploadWorker.class, "EmbyCameraUpload", false, true);
    }

    @JavascriptInterface
    public void startSync() {
        // startSync queues the camera upload job before the app sync job, each under its own job
        // name. The last flag passed is true for the camera job and false for the sync job, as in
        // startCameraUpload.
        AppJobScheduler.scheduleOneTimeWork(context, CameraUploadWorker.class, "EmbyCameraUpload", false, true);
        AppJobScheduler.scheduleOneTimeWork(context, AppSyncWorker.class, "EmbyAppSync", false, false);
    }
}
