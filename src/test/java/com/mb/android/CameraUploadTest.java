/*
 * Drives camera upload end to end against a TestServer and the DeviceMediaStore provider. Each
 * test adds files to the media store, starts a pass through the page's AndroidSync bridge, and
 * waits until the server holds the uploads for this device. start() signs in, picks this server as
 * the upload target with every folder, and lets the main thread apply those settings. The tests
 * then change folders, servers, network or progress reporting through the same AppSettings bridge.
 * The media store's hold latches keep an upload or a scan running, so cancelling and rescheduling
 * can be seen in WorkManager and UploadService, and stop() opens them again.
 */
package com.mb.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.mb.android.sync.AndroidSync;
import com.mb.android.sync.AppSettings;
import com.mb.android.sync.CameraRoll;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.gotev.uploadservice.UploadService;

@RunWith(RobolectricTestRunner.class)
public class CameraUploadTest {

    @Rule
    public final AndroidHost host = new AndroidHost();
    private TestServer server;
    private DeviceMediaStore mediaStore;
    private MainActivity activity;
    private AppSettings settings;

    @Before
    public void start() throws Exception {
        server = new TestServer();
        mediaStore = DeviceMediaStore.install();
        activity = host.launch();
        server.signIn(AndroidHost.app());
        // The page's own AppSettings bridge object, so its set calls act as settings changes made
        // by the page.
        settings = (AppSettings) AppStartTest.bridge(AppStartTest.findWebView(activity), "AppSettings");
        settings.set("cameraUploadServers", server.server.getServerId());
        settings.set("cameraUploadAllFolders", "true");
        // Runs the queued main thread work so the new settings take effect before a test starts a
        // pass.
        host.runMainThread();
    }

    @After
    public void stop() {
        // Releasing first lets any upload or scan still waiting on a media store latch finish
        // before the server closes.
        mediaStore.release();
        server.close();
    }

    private Map<String, File> uploads() {
        // Maps file name to uploaded file, for the uploads the server recorded under this device's
        // id.
        return server.server.getUploads(AndroidAppHost.getDeviceId(activity));
    }

    private void startCameraUpload() {
        ((AndroidSync) AppStartTest.bridge(AppStartTest.findWebView(activity), "AndroidSync")).startCameraUpload();
    }

    /**
     * Under the German locale, a locale-dependent number format writes a decimal comma, but the
     * progress message asserted below must still carry a dot.
     */
    @Test
    @Config(qualifiers = "de-rDE")
    public void newPhotosAndVideosAreUploadedOnceWithProgressToThePage() throws Exception {
        mediaStore.add(false, "Camera", "IMG_1.jpg", "image/jpeg", "first photo".getBytes());
        startCameraUpload();
        host.waitFor("the first photo uploaded", 20000, () -> uploads().size() == 1);
        // The settings change above also reschedules the periodic work, which may upload it too.
        host.waitFor("the first pass done", 20000, () -> host.offMain(() -> WorkManager.getInstance(AndroidHost.app())
                .getWorkInfos(WorkQuery.Builder.fromStates(List.of(WorkInfo.State.RUNNING)).build()).get().isEmpty()));
        // POSTs to Devices/CameraUploads so far, counted after the first pass so the second pass
        // can be counted on its own.
        int posts = server.server.getRequests("POST", "Devices/CameraUploads").size();

        // Turned on before the second pass so that pass reports its progress to the page.
        settings.setCameraUploadProgressEnabled(true);
        // The page list keeps collecting messages sent to the page from here on, and the last wait
        // polls it.
        List<String> page = host.pageMessages();
        mediaStore.add(false, "Camera", "IMG_2.jpg", "image/jpeg", "second photo".getBytes());
        mediaStore.add(true, "Camera", "VID_1.mp4", "video/mp4", "a video".getBytes());
        startCameraUpload();
        host.waitFor("the new files uploaded", 20000, () -> uploads().size() == 3);

        assertArrayEquals("second photo".getBytes(), TestServer.read(uploads().get("IMG_2.jpg")));
        assertArrayEquals("a video".getBytes(), TestServer.read(uploads().get("VID_1.mp4")));
        // Exactly two more POSTs, one per new file, so the first photo is not sent again.
        assertEquals(posts + 2, server.server.getRequests("POST", "Devices/CameraUploads").size());
        // The counts in the message match the two files of this pass.
        host.waitFor("the progress", 5000, () -> page.contains("if(window.CameraUpload){window.CameraUpload.onProgress(2,2,100.000000);}"));
    }

    @Test
    public void onlyTheChosenFolderIsUploaded() throws Exception {
        mediaStore.add(false, "Camera", "IMG_1.jpg", "image/jpeg", "camera".getBytes());
        mediaStore.add(false, "Screenshots", "SHOT_1.png", "image/png", "screenshot".getBytes());
        mediaStore.add(true, "Screenshots", "REC_1.mp4", "video/mp4", "recording".getBytes());
        CameraRoll cameraRoll = (CameraRoll) AppStartTest.bridge(AppStartTest.findWebView(activity), "CameraRoll");

        // There are two buckets for three files, because bucket ids come from the bucket name
        // alone, so the Screenshots photo and video share one bucket.
        JsonArray buckets = JsonParser.parseString(cameraRoll.getMediaBuckets()).getAsJsonArray();
        assertEquals(2, buckets.size());
        String screenshots = null;
        for (int i = 0; i < buckets.size(); i++) {
            if (buckets.get(i).getAsJsonObject().get("Name").getAsString().equals("Screenshots")) {
                screenshots = buckets.get(i).getAsJsonObject().get("Id").getAsString();
            }
        }

        // Turns off all folders and names only the Screenshots bucket id; runMainThread applies
        // both settings before the pass.
        settings.set("cameraUploadAllFolders", "false");
        settings.set("cameraUploadFolders", screenshots);
        host.runMainThread();
        startCameraUpload();
        // Two uploads, and the check below shows they are the Screenshots files, not the Camera
        // photo.
        host.waitFor("the folder uploaded", 20000, () -> uploads().size() == 2);
        assertTrue(uploads().containsKey("SHOT_1.png") && uploads().containsKey("REC_1.mp4"));
    }

    @Test
    public void removingTheServerOrLeavingWifiCancelsUploads() throws Exception {
        // With the hold set, opening the photo blocks, so the upload task stays in UploadService's
        // list long enough to be cancelled.
        mediaStore.hold();
        mediaStore.add(false, "Camera", "IMG_1.jpg", "image/jpeg", "photo".getBytes());
        startCameraUpload();
        host.waitFor("the upload running", 20000, () -> UploadService.getTaskList().size() == 1);

        // An empty server list must cancel the running task.
        settings.set("cameraUploadServers", "");
        // Each poll opens the hold so the blocked read can return and the cancelled task can leave
        // the list.
        host.waitFor("the upload cancelled", 5000, () -> {
            mediaStore.release();
            return UploadService.getTaskList().isEmpty();
        });
        assertTrue(uploads().isEmpty());
        // The content trigger work stays enqueued after the cancel.
        List<WorkInfo> trigger = WorkManager.getInstance(activity).getWorkInfosForUniqueWork(CameraUploadWorker.TAG + "-content_trigger").get();
        assertEquals(WorkInfo.State.ENQUEUED, trigger.get(0).getState());

        // Restores the server and holds again, so a second upload stays running.
        settings.set("cameraUploadServers", server.server.getServerId());
        host.runMainThread();
        mediaStore.hold();
        startCameraUpload();
        host.waitFor("the upload running again", 20000, () -> UploadService.getTaskList().size() == 1);
        // Leaving wifi for mobile data must cancel that upload the same way.
        AndroidHost.joinMobileData();
        host.waitFor("the upload cancelled on mobile data", 5000, () -> {
            mediaStore.release();
            return UploadService.getTaskList().isEmpty();
        });
        assertTrue(uploads().isEmpty());
    }

    private WorkInfo periodicPass() {
        // Returns the first WorkInfo of the periodic unique work; the blocking get runs off the
        // main thread through host.offMain.
        return host.offMain(() -> WorkManager.getInstance(activity).getWorkInfosForUniqueWork(CameraUploadWorker.TAG + "-periodic").get().get(0));
    }

    @Test
    public void reopeningTheAppKeepsARunningPeriodicPass() throws Exception {
        mediaStore.add(false, "Camera", "IMG_1.jpg", "image/jpeg", "photo".getBytes());
        // holdScans makes the pass block while it lists media, so the pass stays RUNNING while the
        // app is launched again.
        mediaStore.holdScans();
        host.launch();
        host.waitFor("the periodic pass running", 20000, () -> periodicPass().getState() == WorkInfo.State.RUNNING);
        UUID pass = periodicPass().getId();

        host.launch();
        // The second launch keeps the running pass: its id stays the same instead of a new pass
        // replacing it.
        assertEquals(pass, periodicPass().getId());
        // Opening the scans lets that same pass go on and upload the photo.
        mediaStore.release();
        host.waitFor("the photo uploaded", 20000, () -> uploads().size() == 1);
    }
}
