/*
 * Launches MainActivity through AndroidHost and checks its WebView page and JavaScript bridges:
 * bridge registration, device answers, shortcuts, settings, remote-control keys, broadcast
 * scripts, outside links, permission requests and the certificate prompt. Helpers find views under
 * the content root and read registered bridges and the last evaluated script through the WebView
 * shadow. Two small recording classes capture what the code under test decides for SSL errors and
 * permission requests. Every test gets a fresh host through the rule, so settings, services and
 * singletons don't carry over between tests.
 */
package com.mb.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mb.android.sync.AppSettings;
import com.mb.android.sync.data.ExternalStorageInfoList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * A new AndroidHost per test: its constructor prepares the app before the test body and
     * after() resets singletons when the test ends.
     */
    @Rule
    public final AndroidHost host = new AndroidHost();

    static WebView findWebView(MainActivity activity) {
        // The content view's first child is expected to be a ViewGroup holding the WebView
        // directly; only its direct children are scanned.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof WebView) {
                return (WebView) root.getChildAt(i);
            }
        }
        throw new AssertionError("no WebView");
    }

    /**
     * The SurfaceView the video plays on, or null while no video shows.
     */
    static SurfaceView findVideoSurface(MainActivity activity) {
        // The search starts at the same root as findWebView but goes into nested groups.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return findSurface(root);
    }

    private static SurfaceView findSurface(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // A SurfaceView that isn't shown counts as no video, so the result is null while the
            // player is hidden.
            if (child instanceof SurfaceView && child.isShown()) {
                return (SurfaceView) child;
            }
            // Depth-first: the first shown SurfaceView found in any child group is returned,
            // before later siblings are looked at.
            if (child instanceof ViewGroup && findSurface((ViewGroup) child) != null) {
                return findSurface((ViewGroup) child);
            }
        }
        return null;
    }

    static Object bridge(WebView webView, String name) {
        // Returns the object registered under that JavaScript name, or null when none was added.
        return shadowOf(webView).getJavascriptInterface(name);
    }

    static String lastJavascript(WebView webView) {
        // Only the most recent script is kept, so each test asserts right after the action that
        // produced it.
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    @Test
    public void launchesThePageWithEveryBridge() {
        MainActivity activity = host.launch();
        WebView webView = findWebView(activity);
        assertEquals(MainActivity.START_URL, shadowOf(webView).getLastLoadedUrl());
        assertFalse(webView.getSettings().getAllowUniversalAccessFromFileURLs());
        for (String name : new String[]{"AndroidAppHost", "ShortcutHelper", "AndroidCredentialManager", "MediaPlayerBridge", "AndroidSync",
                "CameraRoll", "AndroidLocalDatabaseBridge", "AndroidFileRepository", "AppSettings", "AndroidChromecast", "ExoDownloadManager", "AndroidRemotePlayer"}) {
            assertNotNull(name, bridge(webView, name));
        }
        host.waitFor("media controller", 5000, () -> MediaControllerCompat.getMediaController(activity) != null);
    }

    @Test
    public void appHostAnswersAboutTheDevice() {
        Context app = AndroidHost.app();
        // Settings are written before launch so the bridge reads these values and not the host's
        // defaults.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        Settings.Global.putString(app.getContentResolver(), Settings.Global.DEVICE_NAME, "Living room");
        Settings.System.putString(app.getContentResolver(), "bluetooth_name", "Headset 2");
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        MainActivity activity = host.launch();
        AndroidAppHost appHost = (AndroidAppHost) bridge(findWebView(activity), "AndroidAppHost");

        assertEquals(AndroidAppHost.AppName, appHost.getAppName());
        assertEquals("1.0", appHost.getAppVersion());
        assertEquals("device-1", appHost.getDeviceId());
        assertEquals("Living room", appHost.getDeviceName());
        assertEquals(Build.VERSION.SDK_INT, appHost.getSDKVersion());
        assertTrue(appHost.hasCamera());
        assertTrue(appHost.supportsSync());
        // The default layout is null until the UI mode becomes television, after which it is "tv".
        assertNull(appHost.getDefaultLayout());
        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        assertEquals("tv", appHost.getDefaultLayout());

        ExternalStorageInfoList dirs = appHost.getWritableExternalStorageDirs();
        // The last of the writable storage entries carries the uuid "%publicdownloads%".
        assertEquals("%publicdownloads%", dirs.get(dirs.size() - 1).getUuid());

        // "dark" turns on the light-status-bar flag (dark icons) and "light" turns it off;
        // runMainThread runs before each check so posted UI work has been applied.
        appHost.setStatusBarForegroundColor("dark");
        host.runMainThread();
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
        appHost.setStatusBarForegroundColor("light");
        host.runMainThread();
        assertEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    @Test
    public void shortcutsAreSetFromJsonClearedAndOpenThePage() {
        MainActivity activity = host.launch();
        ShortcutHelper shortcuts = (ShortcutHelper) bridge(findWebView(activity), "ShortcutHelper");
        ShortcutManager manager = activity.getSystemService(ShortcutManager.class);

        // Two shortcuts, the second without an Icon; the dynamic shortcut order isn't relied on,
        // so the music one is picked by its id.
        shortcuts.setAppShortcuts("[{\"Id\":\"music\",\"Label\":\"Music\",\"LongLabel\":\"My music\",\"Icon\":\"x\"},{\"Id\":\"tv\",\"Label\":\"TV\",\"LongLabel\":\"Live TV\"}]");
        List<ShortcutInfo> set = manager.getDynamicShortcuts();
        assertEquals(2, set.size());
        ShortcutInfo music = set.get(0).getId().equals("music") ? set.get(0) : set.get(1);
        assertEquals("My music", music.getLongLabel().toString());
        Intent open = music.getIntent();
        assertEquals("ACTION_APPSHORTCUT", open.getAction());

        // Opening the shortcut's intent sends the page an "appshortcut" event whose detail is the
        // shortcut's id.
        activity.onNewIntent(open);
        host.runMainThread();
        assertTrue(lastJavascript(findWebView(activity)).contains("\"appshortcut\",{detail:\"music\"}"));

        shortcuts.clearAppShortcuts();
        assertTrue(manager.getDynamicShortcuts().isEmpty());
    }

    @Test
    public void settingsAreStoredAndReturned() {
        MainActivity activity = host.launch();
        AppSettings settings = (AppSettings) bridge(findWebView(activity), "AppSettings");

        settings.setSyncPath("uuid-1");
        settings.setSyncOnlyOnWifi(false);
        settings.setRefreshRateSwitchingEnabled(true);
        // A value set by its plain key is read back as the long 30000; after it is removed the
        // getter returns 10000, and the cleared sync path reads as null.
        settings.set("skipForwardLength", "30000");

        AppSettings read = new AppSettings(activity);
        assertEquals("uuid-1", read.getSyncPath());
        assertFalse(read.getSyncOnlyOnWifi());
        assertTrue(read.getRefreshRateSwitchingEnabled());
        assertEquals(30000L, read.getSkipForwardLength());
        settings.remove("skipForwardLength");
        settings.clearSyncPath();
        assertEquals(10000L, read.getSkipForwardLength());
        assertNull(read.getSyncPath());
    }

    @Test
    public void remoteControlKeysBecomePageCommands() {
        MainActivity activity = host.launch();
        WebView webView = findWebView(activity);

        // The key down is reported as handled; after the up event and a main-thread run, the page
        // gets a playpause command.
        assertTrue(webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        host.runMainThread();
        assertTrue(lastJavascript(webView).contains("{command:\"playpause\"}"));

        webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        host.runMainThread();
        assertTrue(lastJavascript(webView).contains("{command:\"select\"}"));
    }

    @Test
    public void javascriptFromNativeCodeReachesThePage() {
        MainActivity activity = host.launch();
        // The message extra is evaluated unchanged, so it is exactly the last script the WebView
        // ran.
        Intent message = new Intent("com.mb.android.ACTION_SEND_MESSAGE").putExtra("message", "window.answer = 42;");
        LocalBroadcastManager.getInstance(activity).sendBroadcast(message);
        host.runMainThread();
        assertEquals("window.answer = 42;", lastJavascript(findWebView(activity)));
    }

    @Test
    public void linksOpenOutsideTheApp() {
        MainActivity activity = host.launch();
        WebView webView = findWebView(activity);
        Uri link = Uri.parse("https://example.org/help");

        // True means the WebView doesn't load the link itself; an ACTION_VIEW activity is started
        // with the same Uri instead.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request(link)));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(link, opened.getData());
    }

    @Test
    public void onlyTheAppsOwnPageIsGrantedWhatItAsks() {
        WebView webView = findWebView(host.launch());
        RecordingPermission own = new RecordingPermission(Uri.parse("file:///"));
        shadowOf(webView).getWebChromeClient().onPermissionRequest(own);
        assertEquals(PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID, own.granted[0]);

        RecordingPermission framed = new RecordingPermission(Uri.parse("https://ads.example/"));
        shadowOf(webView).getWebChromeClient().onPermissionRequest(framed);
        assertTrue(framed.denied);
        assertNull(framed.granted);
    }

    @Test
    public void untrustedCertificateIsAskedOnceThenRemembered() throws Exception {
        MainActivity activity = host.launch();
        WebView webView = findWebView(activity);
        X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(getClass().getResourceAsStream("/untrusted.pem"));
        // An untrusted-authority error carrying a certificate read from the test resource
        // untrusted.pem.
        SslError error = new SslError(SslError.SSL_UNTRUSTED, new SslCertificate(certificate), "https://media.example:8920/");

        RecordingHandler first = new RecordingHandler();
        shadowOf(webView).getWebViewClient().onReceivedSslError(webView, first, error);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // While the dialog shows, the handler has no decision yet; the positive button makes it
        // proceed.
        assertEquals(0, first.decisions);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.runMainThread();
        assertTrue(first.proceeded);

        RecordingHandler second = new RecordingHandler();
        // The same certificate a second time proceeds at once, with exactly one decision and no
        // dialog needed.
        shadowOf(webView).getWebViewClient().onReceivedSslError(webView, second, error);
        assertTrue(second.proceeded);
        assertEquals(1, second.decisions);
    }

    /**
     * A main-frame GET made with a user gesture, not a redirect, and with null headers.
     */
    static WebResourceRequest request(Uri uri) {
        return new WebResourceRequest() {
            public Uri getUrl() { return uri; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    /**
     * decisions counts both proceed and cancel, so a test can check that exactly one decision was
     * made.
     */
    static class RecordingHandler extends SslErrorHandler {
        boolean proceeded;
        int decisions;

        @Override
        public void proceed() {
            proceeded = true;
            decisions++;
        }

        @Override
        public void cancel() {
            decisions++;
        }
    }

    /**
     * Always asks for protected media; granted stays null until grant is called, and denied
     * becomes true on deny.
     */
    static class RecordingPermission extends PermissionRequest {
        final Uri origin;
        String[] granted;
        boolean denied;

        RecordingPermission(Uri origin) {
            this.origin = origin;
        }

        @Override
        public Uri getOrigin() {
            return origin;
        }

        @Override
        public String[] getResources() {
            return new String[]{RESOURCE_PROTECTED_MEDIA_ID};
        }

        @Override
        public void grant(String[] resources) {
            granted = resources;
        }

        @Override
        public void deny() {
            denied = true;
        }
    }
}
