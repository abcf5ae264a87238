/*
 * Acts as a JUnit rule: the constructor prepares the Robolectric application (process name,
 * content providers, device id, Wi-Fi, a primary storage volume and the binding for MediaService),
 * and after() resets static singletons so the next test starts empty. Services are created lazily
 * and cached by class; runMainThread alternates between idling the main looper and delivering
 * queued start intents, and ends services that stopped themselves. waitFor and offMain are built
 * on runMainThread, so a test can wait for asynchronous work while main-thread messages keep being
 * processed. The network helpers change the shadow ConnectivityManager and tell its registered
 * callbacks.
 */
package com.mb.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.Settings;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media.MediaBrowserServiceCompat;
import androidx.mediarouter.media.MediaRouter;
import androidx.work.impl.WorkManagerImpl;

import com.google.android.gms.cast.framework.CastContext;
import com.google.firebase.FirebaseApp;
import com.mb.android.media.MediaService;
import com.mb.android.media.mpv.MPVInstance;

import is.xyz.mpv.MPVLib;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

/**
 * Plays the part of Android around the app under Robolectric: it launches the app as the
 * launcher does, creates services when the app starts or binds them, delivers their start
 * intents, and runs the main thread while the app works.
 */
public class AndroidHost extends ExternalResource {

    /**
     * One controller per service class, created at most once until endStoppedServices removes it,
     * so repeated starts or binds reach the same instance, as on a device.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Null until launch is called, so activity() returns null before then.
     */
    private ActivityController<MainActivity> activityController;

    /**
     * JUnit builds a new test instance, and with it this rule, for each test, so this setup runs
     * fresh before every test.
     */
    @SuppressWarnings("unchecked")
    public AndroidHost() {






        // The app runs in its main process, named after its package.
        ShadowApplication.setProcessName(app().getPackageName());
        // The name is set on both shadows and on ApplicationInfo so every API the app may read
        // reports the same process.
        ShadowProcess.setProcessName(app().getPackageName());
        app().getApplicationInfo().processName = app().getPackageName();
        // Android creates the manifest's content providers as the app starts.
        try {
            // GET_PROVIDERS is needed for the providers array to be filled; any failure while
            // loading or creating a provider aborts the test with IllegalStateException.
            for (ProviderInfo provider : app().getPackageManager().getPackageInfo(app().getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                Robolectric.setupContentProvider((Class<ContentProvider>) Class.forName(provider.name), provider.authority);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // A fixed device id keeps ids stable between runs; a test may overwrite it before
        // launching, as appHostAnswersAboutTheDevice does.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60789");
        joinWifi();
        // The phone's shared storage: one primary volume, holding <root>/Android/data/<package>.
        StorageManager storage = (StorageManager) app().getSystemService(Context.STORAGE_SERVICE);
        // Climbs three directory levels above the app's external files directory to take the
        // volume root.
        File storageRoot = app().getExternalFilesDir(null).getParentFile().getParentFile().getParentFile();
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("primary", storageRoot,
                "Internal storage", Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).build());
        // 16 GB, half of it free.
        ShadowStatFs.registerStats(storageRoot, 4 * 1024 * 1024, 2 * 1024 * 1024, 2 * 1024 * 1024);
        // MediaBrowserCompat binds MediaService; the host hands it the service's binder.
        MediaService mediaService = service(MediaService.class);
        // service() has just created MediaService, so a later bindService with this intent and
        // component returns this very instance's binder.
        Intent bind = new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setComponent(new ComponentName(app(), MediaService.class));
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), mediaService.onBind(bind));
        try {
            // The service's private mSession is read by reflection and kept in
            // SessionTransportControls.session for tests to use.
            SessionTransportControls.session = (MediaSessionCompat) field(mediaService, "mSession");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The test's process ends: the libraries' and the app's singletons start empty in the next.
     */
    @Override
    protected void after() {
        // WorkManager's two static instances are both cleared; the next test's application then
        // builds a new one.
        clearStatic(WorkManagerImpl.class.getName(), "sDelegatedInstance");
        clearStatic(WorkManagerImpl.class.getName(), "sDefaultInstance");
        clearStatic("androidx.startup.AppInitializer", "sInstance");
        clearStatic(LocalBroadcastManager.class.getName(), "mInstance");
        clearStatic("com.mb.android.sync.data.database.AppDatabase", "instance");
        clearStatic("com.google.android.exoplayer2.offline.DownloadService", "downloadManagerHelpers");
        clearStatic("net.gotev.uploadservice.UploadService", "tasks");
        // Native mpv is destroyed only when the flag says it was set up; the flag is reset either
        // way before the MPV statics are cleared.
        if (MPVInstance.IsInitialized) {
            MPVLib.destroy();
        }
        MPVInstance.IsInitialized = false;
        clearStatic(MPVInstance.class.getName(), "currentMediaType");
        clearStatic(MPVLib.class.getName(), "observers");
        clearStatic(MPVLib.class.getName(), "logObservers");
        clearStatic(CastContext.class.getName(), "sharedInstance");
        MediaRouter.resetGlobalRouter();
        FirebaseApp.clearInstancesForTest();
        PageScripts.scripts.clear();
    }

    /**
     * Maps and collections are emptied in place, so a final field keeps its object; any other
     * value is set to null. A missing class or field, or a field that can't be written, fails
     * teardown with IllegalStateException.
     */
    static void clearStatic(String type, String field) {
        try {
            Field declared = Class.forName(type).getDeclaredField(field);
            declared.setAccessible(true);
            if (declared.get(null) instanceof Map) {
                ((Map<?, ?>) declared.get(null)).clear();
            } else if (declared.get(null) instanceof Collection) {
                ((Collection<?>) declared.get(null)).clear();
            } else {
                declared.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The device is on a working Wi-Fi network.
     */
    public static void joinWifi() {
        // The only difference from joinMobileData is NOT_METERED, so Wi-Fi counts as unmetered and
        // mobile data as metered.
        joinNetwork(ConnectivityManager.TYPE_WIFI, NetworkCapabilities.TRANSPORT_WIFI, true);
    }

    /**
     * The device leaves Wi-Fi for metered mobile data.
     */
    public static void joinMobileData() {
        joinNetwork(ConnectivityManager.TYPE_MOBILE, NetworkCapabilities.TRANSPORT_CELLULAR, false);
    }

    /**
     * The device loses its network and has none.
     */
    public static void leaveNetwork() {
        // The active network is read before its info is cleared, so the callbacks get onLost for
        // the network they last saw.
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = connectivity.getActiveNetwork();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onLost(network);
        }
    }

    private static void joinNetwork(int type, int transport, boolean unmetered) {
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Connection info is set first, so getActiveNetwork below returns the network whose
        // capabilities are then set.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(transport);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        if (unmetered) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        }
        // Callbacks get onAvailable and then onCapabilitiesChanged, as listeners registered with
        // the system would.
        Network network = connectivity.getActiveNetwork();
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(network);
            callback.onCapabilitiesChanged(network, capabilities);
        }
    }

    /**
     * The cast fails if the Robolectric application isn't MainApp.
     */
    public static MainApp app() {
        return (MainApp) RuntimeEnvironment.getApplication();
    }

    public MainActivity launch() {
        // The intent the launcher sends: MAIN with the LAUNCHER category.
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    public MainActivity launch(Intent intent) {
        // setup() runs create, start, resume and makes the activity visible; runMainThread then
        // drains posted work and services started during startup before the activity is returned.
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
            // create() only runs onCreate; start intents reach the service later, through
            // runMainThread.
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
        // Each pass idles the main looper, takes at most one queued start intent, and ends
        // self-stopped services; the loop stops on the first pass that finds no start intent. For
        // example, if startup queues one service intent, pass one creates the service and calls
        // onStartCommand, pass two runs what it posted, finds no intent and returns.
        ShadowApplication application = shadowOf((Application) app());
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = application.getNextStartedService();
            busy = started != null;
            if (busy) {
                try {
                    // An intent naming no component goes to the service whose intent filter matches.
                    String name = started.getComponent() != null ? started.getComponent().getClassName()
                            : app().getPackageManager().resolveService(started, 0).serviceInfo.name;
                    Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
                    // Every delivery uses flags 0 and start id 1, so a service that checks its
                    // start id sees 1 each time.
                    service(type).onStartCommand(started, 0, 1);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            endStoppedServices();
        }
    }

    /**
     * A started service that stopped itself ends, unless the app is bound to it (MediaService).
     */
    private synchronized void endStoppedServices() {
        // The keys are copied, so entries can be removed while looping; MediaService is never
        // ended here because the constructor bound it.
        for (Class<?> type : new ArrayList<>(services.keySet())) {
            ServiceController<? extends Service> controller = services.get(type);
            if (type != MediaService.class && shadowOf(controller.get()).isStoppedBySelf()) {
                services.remove(type);
                controller.destroy();
            }
        }
    }

    /**
     * The metadata a media session shows.
     */
    static MediaMetadataCompat sessionMetadata(MediaSessionCompat session) {
        try {
            // Reads the compat library's private mImpl and then its mMetadata, so this depends on
            // those field names.
            return (MediaMetadataCompat) field(field(session, "mImpl"), "mMetadata");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static MediaSessionCompat.Callback sessionCallback(MediaSessionCompat session) {
        try {
            return (MediaSessionCompat.Callback) field(field(session, "mImpl"), "mCallback");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Declared fields aren't inherited, so each class up the hierarchy is tried until one declares
     * the name; NoSuchFieldException carries the name when none does.
     */
    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * The scripts native code sends the page from now on.
     */
    public List<String> pageMessages() {
        // Only broadcasts sent after this call are collected; the receiver is never unregistered,
        // so it keeps collecting until after() clears LocalBroadcastManager's instance.
        List<String> messages = Collections.synchronizedList(new ArrayList<>());
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without a message extra adds null.
                messages.add(intent.getStringExtra("message"));
            }
        }, new IntentFilter(MediaService.ACTION_SEND_MESSAGE));
        return messages;
    }

    /**
     * Runs a call on a worker thread, as the app's bridges and workers run (Room refuses the
     * main thread), while the main thread keeps running.
     */
    public <T> T offMain(Callable<T> call) {
        // The call runs on a new plain thread while waitFor keeps the main thread turning, so
        // main-thread work the call depends on can still run.
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        // isDone is also true when the call threw; task.get then throws, and the error is rethrown
        // as AssertionError, as is a timeout after 20 seconds.
        waitFor("a call off the main thread", 20000, task::isDone);
        try {
            return task.get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs the main thread until the condition holds; fails after the timeout.
     */
    public void waitFor(String what, long timeoutMs, BooleanSupplier condition) {
        // The condition is checked at least once, even with a timeout of 0, since the deadline is
        // tested only after the first check.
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
                // A real 20 ms pause lets worker threads progress between checks; with a 5000 ms
                // timeout this gives at most about 250 rounds.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // The device's clock moves on too.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }
}
