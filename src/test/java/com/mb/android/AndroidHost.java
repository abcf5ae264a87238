package com.mb.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;

import androidx.media.MediaBrowserServiceCompat;

import com.mb.android.media.MediaService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the part of Android around the app under Robolectric: it launches the app as the
 * launcher does, creates services when the app starts or binds them, delivers their start
 * intents, and runs the main thread while the app works.
 */
public class AndroidHost {

    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private ActivityController<MainActivity> activityController;

    public AndroidHost() {
        // The phone's shared storage: one primary volume, holding <root>/Android/data/<package>.
        StorageManager storage = (StorageManager) app().getSystemService(Context.STORAGE_SERVICE);
        File storageRoot = app().getExternalFilesDir(null).getParentFile().getParentFile().getParentFile();
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("primary", storageRoot,
                "Internal storage", Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).build());
        // MediaBrowserCompat binds MediaService; the host hands it the service's binder.
        MediaService mediaService = service(MediaService.class);
        Intent bind = new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setComponent(new ComponentName(app(), MediaService.class));
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), mediaService.onBind(bind));
    }

    public static MainApp app() {
        return (MainApp) RuntimeEnvironment.getApplication();
    }

    public MainActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    public MainActivity launch(Intent intent) {
        activityController = Robolectric.buildActivity(MainActivity.class, intent).setup();
        runMainThread();
        return activityController.get();
    }

    public ActivityController<MainActivity> activity() {
        return activityController;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
        }
        return (T) controller.get();
    }

    /**
     * Runs what waits on the main thread and delivers started services' intents, until neither
     * has anything left.
     */
    @SuppressWarnings("unchecked")
    public void runMainThread() {
        ShadowApplication application = shadowOf((Application) app());
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = application.getNextStartedService();
            busy = started != null;
            if (busy) {
                try {
                    Class<? extends Service> type = (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
                    service(type).onStartCommand(started, 0, 1);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /**
     * Runs the main thread until the condition holds; fails after the timeout.
     */
    public void waitFor(String what, long timeoutMs, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            runMainThread();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
