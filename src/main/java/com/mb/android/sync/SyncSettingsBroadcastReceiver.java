/*
 * Turns app broadcasts into sync and camera-upload work, choosing the branch by intent action
 * compared without case. A playback-end broadcast calls setSyncActive(true) on a fresh
 * AppSettings. A new camera picture or video schedules one-time work named "EmbyCameraUpload". A
 * camera-upload change cancels that work and cancels uploads for each server id that left the
 * selection.
 */
package com.mb.android.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;

import com.mb.android.AppJobScheduler;
import com.mb.android.CameraUploadWorker;

public class SyncSettingsBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        AppSettings appSettings = new AppSettings(context);

        if (ACTION_PLAYBACK_END.equalsIgnoreCase(action)) {
            appSettings.setSyncActive(true);
        }
        else if (Camera.ACTION_NEW_PICTURE.equalsIgnoreCase(action) || Camera.ACTION_NEW_VIDEO.equalsIgnoreCase(action)) {
            AppJobScheduler.scheduleOneTimeWork(context, CameraUploadWorker.class, "EmbyCameraUpload", false, true);
        } else if (ACTION_CAMERA_UPLOAD_CHANGED.equalsIgnoreCase(action)) {
            // Both the one-time and the content-trigger work under the same name are cancelled, so
            // neither kind stays queued after the change.
            AppJobScheduler.cancelOneTimeWork(context, "EmbyCameraUpload");
            AppJobScheduler.cancelContentTriggerWork(context, "EmbyCameraUpload", true);

            String[] oldValues = intent.getStringArrayExtra("oldValue");
            String[] newValues = intent.getStringArrayExtra("newValue");

            // If either extra is missing, nothing is cancelled. For example, oldValue {A, B} and
            // newValue {B} cancel uploads for A only.
            if (oldValues != null && newValues != null) {
                for (String oldItem : oldValues) {
                    if (!containsServer(newValues, oldItem)) {
                        AndroidUploadManager.cancelUploadsForServer(oldItem);
                    }
                }
            }
        }
    }

    /**
     * Exact, case-sensitive match, unlike the action checks above; an empty array returns false.
     */
    private boolean containsServer(String[] values, String checkServerId) {

        for (String value : values){
            if (value.equals(checkServerId)){
                return true;
            }
        }

        return false;
    }

    public static final String ACTION_PLAYBACK_END = "com.mb.android.ACTION_PLAYBACK_END";
    public static final String ACTION_CAMERA_UPLOAD_CHANGED = "com.mb.android.ACTION_CAMERA_UPLOAD_CHANGED";
}
